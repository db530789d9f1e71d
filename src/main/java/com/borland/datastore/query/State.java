package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.jdbc.SqlState;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This represents the executable state of a query. It manages the AST, the
 * batch list (if it is being used for batching updates), the slots used for
 * indexes, the tables referenced by the query and the cached temp cursors.
 */
public class State {
	/**
	 * Searched by findTable when a key is not in this state's own table list, so tables of
	 * enclosing queries resolve without being added here.
	 */
	public State callingState; // enclosing state, searched when a table is not found here
	private IndexBlock[] slots;
	private int slotCount;
	public boolean mkUpdateable;
	public int fieldLimit; // limit the number of fields
	public int rowLimit; // limit the number of rows

	public boolean prepared;
	public Exception paramEx;
	private Vector batch;
	boolean stale; // set when a referenced table has changed

	Object owner;

	private TableObj lockedHead;
	private TableObj[] lockedTables;
	private int tableCount;
	private TableObj tableHead; // list of table objs
	public DataStoreModel model; // temp bind to connection/model
	private String[] columnNames; // names of columns for current cache row
	private DataRow cachedRow; // present if insert or update prepared
	ExprCursor reader;
	public int updateCount;
	public Cursor resultCursor; // non-null is a query result
	public String sql;
	public QueryNode ast;
	public InputStream blob;

	private boolean inTempResult; // to avoid nested temp result recursion
	private Cursor cachedCursor; // cached temp cursor
	public Cursor genKeyCursor; // cached Cursor for generated keys

	static int instanceCount;
	int stateId;

	/**
	 * Keeps the slots in use packed in slots[0..slotCount) with depth equal to the index. The
	 * released slot swaps with the last one in use. For example, with slotCount 3, releasing depth
	 * 0 moves the slot from index 2 to index 0 (depth 0) and parks the released one at index 2.
	 */
	final void releaseSlot(final IndexBlock spec) {
		if (spec != null) {
			spec.reset();

			// move this slot to the end if
			// it is not already there
			if (spec.depth != --slotCount) {
				slots[spec.depth] = slots[slotCount];
				slots[slotCount] = spec;
				slots[spec.depth].depth = spec.depth;
			}
		}
	}

	/**
	 * Needs a prior ensureSlotCapacity call that left room. Parked IndexBlock objects are reused
	 * rather than reallocated.
	 */
	final IndexBlock acquireSlot() {
		IndexBlock slot = slots[slotCount];
		if (slot == null) {
			slots[slotCount] = slot = new IndexBlock();
		} else {
			slot.reset(); // reset to defaults
		}

		slot.depth = slotCount++;
		return slot;
	}

	// This just makes sure there is enough room to add
	// that many more slots.
	final void ensureSlotCapacity(final int numSlots) {
		// Zero or negative requests do nothing. Growth leaves five spare entries, e.g. length 8,
		// slotCount 6, numSlots 2 grows to 13. With <=, at least one free entry stays after the
		// requested ones.
		if (numSlots > 0) {
			if (slots == null) {
				slots = new IndexBlock[numSlots + 5];
			} else if (slots.length <= slotCount + numSlots) {
				final IndexBlock newSlots[] = new IndexBlock[slotCount + numSlots
						+ 5];
				for (int i = 0; i < slots.length; i++) {
					newSlots[i] = slots[i];
				}
				slots = newSlots;
			}
		}
	}

	/**
	 * Returns null both when nothing is parsed and when the statement has no parameters.
	 */
	public PData getParameterInfo() {
		if (ast == null) {
			return null;
		}
		Expr parameters[] = ast.getArgs();
		if (parameters == null || parameters.length == 0) {
			return null;
		}

		PData pdata = new PData(parameters.length);
		for (int i = 0; i < parameters.length; i++) {
			parameters[i].getValueHolder().fillPData(i, pdata);
		}
		return pdata;
	}

	public void delete(long row) {
		StorageDataSet dataSet = ast.getStatementInfo().source.getTable().getCacheDataSet();

		lockTables(true);
		try {
			MatrixData.deleteRow(dataSet, row);
		} finally {
			lockTables(false);
		}
	}

	public void insert(Variant newVals[]) {
		// applyDefaults must run before bindRow. It writes default values into newVals, and its
		// count sizes the name array that bindRow fills.
		String[] columns = new String[applyDefaults(newVals)];
		DataSet dataSet = tableHead.getCacheDataSet();

		DataRow row = bindRow(newVals, columns, null);

		lockTables(true);
		try {
			model.sqlHelp.lock(tableHead.getDataSet(), 162);
			dataSet.addRow(row);
		} finally {
			lockTables(false);
		}
	}

	public void update(Variant newVals[]) {
		final int numCols = countAssigned(newVals);
		String[] columns = new String[numCols];
		Column[] columnInfo = new Column[numCols];
		StorageDataSet dataSet = tableHead.getCacheDataSet();
		DataRow row = bindRow(newVals, columns, columnInfo);

		// The last element holds the row id, not a column value.
		long rowID = newVals[newVals.length - 1].getLong();

		lockTables(true);
		try {
			MatrixData.updateRow(dataSet, rowID, row, columnInfo);
		} finally {
			lockTables(false);
		}
	}

	// Fills in column defaults for unassigned values and returns the
	// number of columns that will be set (the last value is the row id).
	private final int applyDefaults(Variant values[]) {
		// Read once so every now/today default in the row gets the same instant.
		long now = System.currentTimeMillis();
		ColumnVar columns[] = ast.getStatementInfo().source.getDescriptor().columns;
		TableObj tobj = tableHead;

		int numCols = 0;
		// The final element is the row id and is never a column.
		for (int i = 0, cols = values.length - 1; i < cols; i++) {
			// Only apply defaults to unassigned columns
			if (values[i].isUnassignedNull()) {
				if (columns[i].hasDefault()) {
					String value = columns[i].column.getDefault();
					Variant val = columns[i].column.getDefaultValue();
					int dt = columns[i].type.typeCode;
					// A default with no string form is not counted and the value stays unassigned.
					if (value != null) {
						numCols++;
						// "now" and "today" mean the current time only for TIME, DATE and
						// TIMESTAMP columns. Other types receive the literal text.
						if ((value.equals("now") || value.equals("today"))
								&& (dt == Variant.TIME || dt == Variant.DATE || dt == Variant.TIMESTAMP)) {
							switch (dt) {
							case Variant.TIME:
								values[i].setTime(now);
								break;
							case Variant.DATE:
								values[i].setDate(now);
								break;
							case Variant.TIMESTAMP:
								values[i].setTimestamp(now);
								break;
							}
						} else {
							// The typed default value wins over its string form.
							if (val != null) {
								values[i].setVariant(val);
							} else {
								values[i].setString(value);
							}
						}
					}
				}
			} else {
				numCols++;
			}
		}
		return numCols;
	}

	// rowValues: row set values (row id goes last)
	// columnNames: receives the names of columns that have values assigned
	private final DataRow bindRow(Variant rowValues[], String columnNames[],
			Column columnInfo[]) {
		ColumnVar columns[] = ast.getStatementInfo().source.getDescriptor().columns;
		TableObj tobj = this.tableHead;

		// Step 1: get column names of defined columns
		// and convert rowValues to the column datatype/scale
		int pos = -1;
		// Both passes skip unassigned values in the same way, so position pos refers to the same
		// column in both. columnNames must have exactly one entry per assigned value.
		for (int i = 0, cols = rowValues.length - 1; i < cols; i++) {
			if (rowValues[i].isUnassignedNull()) {
				continue;
			}

			Column column = columns[i].column;
			columnNames[++pos] = column.getColumnName(); // set name
			if (columnInfo != null) {
				columnInfo[pos] = column;
			}

			// can't modify a readonly column
			if ((columns[i].computeFlags(true) & 1) != 0) {
				QueryError.throwReadonlyColumn(((ColumnNode) columns[i]).alias);
			}

			ConvertVariant.convertVariant(rowValues[i], column.getDataType(),
					column.getScale(), 0);
		}

		// Step 2: get a DataRow from cache table
		DataRow row = getCachedRow(tobj.getCacheDataSet(), columnNames);

		// Step 3: set the row cells
		pos = -1;
		for (int i = 0, cols = rowValues.length - 1; i < cols; i++) {
			if (rowValues[i].isUnassignedNull()) {
				continue;
			}
			row.setVariant(++pos, rowValues[i]);
		}

		return row;
	}

	private final int countAssigned(Variant rowValues[]) {
		int numCols = 0;
		for (int i = 0, cols = rowValues.length - 1; i < cols; i++) {
			if (!rowValues[i].isUnassignedNull()) {
				numCols++;
			}
		}
		return numCols;
	}

	public boolean isUpdateable() {
		return mkUpdateable && ast.isCorrelated();
	}

	public final int[] executeBatch(QueryEngine qe) throws BatchUpdateException {
		// Runs under the engine's lock, as addBatch does, so the batch list and the parameter
		// values are not changed mid-run.
		synchronized (qe) {
			try {
				// close any previous result
				if (resultCursor != null) {
					resultCursor.close();
				}
				resultCursor = null;

				boolean parseFailed = false;
				Exception exception = null;
				int rowsAffected = 0, len = batch == null ? 0 : batch.size();
				int[] results = new int[len];

				for (int i = 0; i < len; i++) {
					// Prepared batches hold parameter arrays that are replayed into the one parsed
					// statement. Otherwise each entry is SQL text parsed afresh.
					if (prepared) {
						Variant[] vals = (Variant[]) batch.elementAt(i);
						for (int j = 0; j < vals.length; ++j) {
							qe.getParameterValue(ast, j).setVariant(vals[j]);
						}
					} else {
						// Cleared first so a failed parse leaves ast null and the execute step is
						// skipped for that entry.
						ast = null;
						sql = batch.elementAt(i).toString();
						try {
							qe.parse(this);
						} catch (Exception ex) {
							results[i] = Statement.EXECUTE_FAILED;
							parseFailed = true;
							if (exception == null) {
								exception = ex;
							}
						}
					}
					if (ast != null) {
						try {
							qe.execute(this);

							// selects are not allowed
							if (resultCursor != null) {
								resultCursor.close();
								resultCursor = null;
								updateCount = Statement.EXECUTE_FAILED;
								throw new SQLException("select not allowed");
							}
							// Statements that report no count are recorded as SUCCESS_NO_INFO.
							if (updateCount < 0) {
								updateCount = Statement.SUCCESS_NO_INFO;
							}

							// Counts successful statements, not rows. One success is enough to
							// commit; otherwise everything is rolled back.
							rowsAffected++;
							results[i] = updateCount;
						} catch (Exception ex) {
							results[i] = Statement.EXECUTE_FAILED;
							if (exception == null) {
								exception = ex;
							}
						}
					}
				}

				if (rowsAffected > 0) {
					qe.autoCommit();
				} else {
					qe.autoRollback();
				}

				// Only the first exception is reported. It is classed as a syntax error whenever
				// any entry failed to parse. The per-entry results travel with the
				// BatchUpdateException.
				if (exception != null) {
					// Generates SQLException with the corresponding message
					try {
						if (parseFailed) {
							SqlState.syntaxError(exception);
						} else {
							SqlState.runtimeError(exception);
						}
					} catch (SQLException ex) {
						throw new BatchUpdateException(ex.getMessage(), ex
								.getSQLState(), ex.getErrorCode(), results);
					}
				}

				return results;
			} finally {
				// The batch is emptied whether the run succeeded or threw.
				batchList().clear();
			}
		}

	}

	public final void addBatch(QueryEngine qe) throws BatchUpdateException {
		synchronized (qe) {
			// Stores the current parameter values as one entry for the prepared branch of
			// executeBatch.
			batchList()
					.addElement(QueryEngine.copyParameterValues(this));
		}
	}

	//
	// batch handling
	//
	public void clearBatch() throws SQLException {
		batchList().clear();
	}

	public void addBatch(String query) throws SQLException {
		batchList().addElement(query);
	}

	private final Vector batchList() {
		if (batch == null) {
			batch = new Vector();
		}
		return batch;
	}

	final void clearLockedTables() {
		lockedTables = null;
		lockedHead = null;
	}

	final DataRow getCachedRow(StorageDataSet table, String columns[]) {
		// The DataRow is rebuilt only when the column list changes, so repeated inserts or updates
		// of the same columns reuse it.
		if (cachedRow == null || !sameColumnNames(table, cachedRow, columns)) {
			cachedRow = new DataRow(table, columns);
			columnNames = columns;
		}
		return cachedRow;
	}

	private final boolean sameColumnNames(StorageDataSet table, DataRow row,
			String columns[]) {
		// first do cheap pass, so only have to catch up afterwards
		if (columnNames == columns) {
			return true;
		}
		if (columnNames == null) {
			return false;
		}

		if (columnNames.length != columns.length) {
			return false;
		}
		for (int i = 0; i < columns.length; i++) {
			if (!columns[i].equals(columnNames[i])) {
				return false;
			}
		}

		// Adopting the new array lets the next call with it succeed on the cheap identity check.
		columnNames = columns; // now has same contents
		return true;
	}

	/**
	 * Acts only on a state change: lock when unlocked, unlock when locked. Nested lock or unlock
	 * calls are no-ops. Unlocking uses the snapshot taken at lock time, not the current table
	 * list.
	 */
	final void lockTables(boolean flag) {
		// avoid unnecessary work if connection
		// won't use lock (read-only).
		if (model.con.isReadOnly()) {
			return;
		}
		if (tableHead != null) {
			if (((lockedHead == null) && (flag == true))
					|| ((flag == false) && (lockedHead != null))) {

				if (flag) {
					snapshotTables();
				}

				// will only have a single table if any
				if ((lockedHead != null) && (lockedTables == null)) {
					StorageDataSet table = lockedHead.getDataSet();
					model.sqlHelp.cs(table, flag);
				}
				if (lockedTables != null) {
					for (int i = 0; i < lockedTables.length; i++) {
						StorageDataSet table = lockedTables[i].getDataSet();
						model.sqlHelp.cs(table, flag);
					}
				}

				if (!flag) {
					clearLockedTables();
				}
			}
		}
	}

	private void snapshotTables() {
		lockedHead = tableHead; // likely common case
		// Only with more than one table is an array built. Sorting by store name gives every state
		// the same lock order over the same tables.
		if (tableCount > 1) {
			lockedTables = new TableObj[tableCount];
			int i = -1;
			for (TableObj tobj = tableHead; tobj != null; tobj = tobj.prevTable) {
				lockedTables[++i] = tobj;
			}
			sortByStoreName(lockedTables);
		}
	}

	static void sortByStoreName(TableObj tables[]) {
		// insertion sort; tableCount tends to be small
		for (int i = 1; i < tables.length; i++) {
			int j = i;
			while (j > 0 && (tables[j].getDataSet().getStoreName()).compareTo(
					(tables[j - 1].getDataSet()).getStoreName()) < 0) {
				// swap j <=> j-1
				TableObj storeObj = tables[j];
				tables[j] = tables[j - 1];
				tables[j - 1] = storeObj;
				j--;
			}
		}
	}

	TableObj findTable(InternedString key) {
		for (TableObj tobj = tableHead; tobj != null; tobj = tobj.prevTable) {
			// Keys are compared by offset, not by text.
			if (tobj.key.offset == key.offset) {
				return tobj;
			}
		}
		return callingState != null ? callingState.findTable(key) : null;
	}

	void addTable(TableObj tobj) {
		// Dup entries are possible
		if (findTable(tobj.key) == null) {
			tobj.prevTable = tableHead;
			tableHead = tobj;
			tableCount++;
		}
	}

	/**
	 * Method for returning a cursor that should contain
	 * the last generated keys for this query state.
	 */
	public final Cursor getGeneratedKeysCursor(final DataStoreConnection con) {
		final boolean needCache = genKeyCursor == null || !genKeyCursor.isCached();

		Cursor genKeys = SqlHelp.getGeneratedKeysCursor(con, genKeyCursor,
				ast.getCardinality());
		// Only the first cursor is cached and kept. Later calls return that same cursor.
		if (needCache && genKeyCursor == null) {
			genKeys.cache();
			genKeyCursor = genKeys;
		}

		return genKeyCursor;
	}

	public DataStoreConnection getCon() {
		return model.con;
	}

	//
	// cached disk cursors: used for temp tables, and other
	// similar uses.
	//

	final Cursor openTempResult(EvalContext ctx, Cursor cursor, boolean sort,
			boolean uncache) {
		// Row and field limits apply only when the result is uncached.
		int fieldLimit = uncache ? this.fieldLimit : 0;
		int rowLimit = uncache ? this.rowLimit : 0;

		// weak recursion check to make sure no nested temp
		// results, as is the case for some binary temps
		if (inTempResult) {
			return ctx.sqlHelp.makeTempTable(cursor, sort, true, false,
					rowLimit, fieldLimit);
		}

		Cursor tempCursor;
		try {
			inTempResult = true;

			// reuse the cached temp cursor if it has the same shape
			if (cachedCursor != null && cachedCursor.canReuse()) {
				if (sameShape(cursor)) {

					cachedCursor.emptyBlob();

					tempCursor = cachedCursor;
					boolean copiedDone = false;
					try {
						int ords[] = cursor.getOrdinals(true, cursor
								.getColumns().length);
						ctx.sqlHelp.copyTemp(cursor, tempCursor, ords, sort,
								true, rowLimit, fieldLimit);
						tempCursor.original = cursor;
						copiedDone = true;
					} finally {
						// A failed copy closes the reused cursor. The source cursor is closed
						// either way.
						if (!copiedDone) {
							tempCursor.close();
						}
						cursor.close();
					}
					// The reused cursor now belongs to the caller and is no longer held as the
					// cache.
					releaseCachedCursor();
					return tempCursor;
				} else {
					releaseCachedCursor();
					// drop into make new temp table
				}
			}

			tempCursor = ctx.sqlHelp.makeTempTable(cursor, sort, true, false,
					rowLimit, fieldLimit);
			tempCursor.original = cursor;
			return tempCursor;
		} finally {
			inTempResult = false;
		}
	}

	private final boolean sameShape(Cursor cursor) {
		// A cursor from the same source always matches. Otherwise name, data type, scale and
		// precision must agree column by column.
		if (cursor == cachedCursor.original) {
			return true;
		}
		Column columns1[] = cachedCursor.getColumns();
		Column columns2[] = cursor.getColumns();
		if (columns1.length == columns2.length) {
			for (int i = 0; i < columns2.length; i++) {
				Column col2 = columns2[i];
				Column col1 = columns1[i];
				if (!col2.getColumnName().equals(col1.getColumnName())) {
					return false;
				}
				if (col2.getDataType() != col1.getDataType()) {
					return false;
				}
				if (col2.getScale() != col1.getScale()) {
					return false;
				}
				// the table's columns describe the reused result (ResultSetMetaData)
				if (col2.getPrecision() != col1.getPrecision()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	final void setCachedCursor(Cursor cursor) {
		if (cursor != cachedCursor) {
			releaseCachedCursor();
			cachedCursor = cursor;
			cachedCursor.cache();
		}
	}

	//
	// query execution
	//

	// store result returned from the executed statement
	final void recordResult(EvalContext ctx) {
		// The result of the run before is finished now (re-executing closes its result set).
		Cursor previous = resultCursor;
		resultCursor = ast.openSubCursor();
		if (previous != null && previous != resultCursor) {
			previous.close();
		}
		updateCount = ast.getKind();
		Cursor cursor = ast.openCursor();

		// store/handle blob field input streams
		ctx.sqlHelp.setBlobOwner(cursor);

		// A temp cursor opened by the statement becomes the cached cursor. Any different cached
		// cursor is released first.
		if (cursor != cachedCursor) {
			releaseCachedCursor();
			if (cursor != null && cursor.isTemp()) {
				cachedCursor = cursor;
				cachedCursor.cache();
			}
		}
	}

	final void resetResult() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
		if (resultCursor != null) {
			resultCursor.close();
			resultCursor = null;
		}

		cachedRow = null;
	}

	final void clearTables() {
		tableHead = null;
		tableCount = 0;
	}

	public final void resetState() {
		ast = null;
		slotCount = 0;
		resetResult();
		clearTables();
	}

	// called when connection closes
	public void closeState() {
		// Detaching every table stops later invalidations from marking this closed state stale.
		// The loop leaves tableHead null.
		for (; tableHead != null; tableHead = tableHead.prevTable) {
			tableHead.ownerState = null;
		}

		tableCount = 0;
		releaseCachedCursor();

		resetState();

		if (genKeyCursor != null) {
			genKeyCursor.uncache();
			genKeyCursor.close();
			genKeyCursor = null;
		}

		ast = null;

		// need to clean up open result-set cursors
		if (resultCursor != null) {
			resultCursor.close();
		}
		resultCursor = null;
	}

	private void releaseCachedCursor() {
		if (cachedCursor != null) {
			cachedCursor.uncache();
			cachedCursor = null;
		}
	}

	public void init(DataStoreModel model) {
		this.model = model;
		stateId = ++instanceCount;
	}
}
