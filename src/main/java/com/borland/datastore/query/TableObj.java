/*
 * TableObj stands for one table a query reads: it holds the table's data set, an optional cache
 * data set, an open cursor and the column variables bound to it. The constructor registers it as
 * an access listener on the data set. An access change then marks it invalid and flags its owning
 * State as stale. Its nextTable and prevTable fields chain it into model-wide and per-State lists.
 * Rebinding rewrites every column's ordinal and key so that the columns follow a new position.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

/** Represents a table referenced by the query. */
public class TableObj extends ColumnSet implements AccessListener {
	// nextTable links the model's tables (DataStoreModel), prevTable the tables of a State.
	TableObj nextTable;
	/**
	 * State.addTable pushes each new table at the head, so following prevTable walks from the most
	 * recently added table back to the first.
	 */
	TableObj prevTable;
	String tableName;
	int mode;

	boolean invalidated;

	boolean readOnly;

	/**
	 * It is cleared once it has been marked stale, so a State is flagged at most once for each
	 * binding.
	 */
	State ownerState; // marked stale on invalidation

	DataStoreConnection connection;
	private StorageDataSet dataSet;
	private StorageDataSet cacheDataSet;

	Cursor cursor;
	InternedString key;

	ColumnVar extraColumn;

	Cursor openCursor(EvalContext env) {
		return cursor;
	}

	final TableObj getTable() {
		return this;
	}

	final StorageDataSet getDataSet() {
		return dataSet;
	}

	final StorageDataSet getCacheDataSet() {
		return cacheDataSet;
	}

	final void rebind(int ordinal, InternedString key) {
		super.index = ordinal;

		// Only the first column is checked, and the key is compared by reference; a match skips
		// the loop because all columns are rewritten together.
		if (super.columns.length > 0 && (super.columns[0].ordinal != ordinal
				|| ((ColumnNode) super.columns[0]).name != key)) {
			for (int i = 0; i < super.columns.length; i++) {
				ColumnVar tdCol = super.columns[i];
				tdCol.ordinal = ordinal;
				tdCol.type.typeWord = ordinal;

				((ColumnNode) tdCol).name = key;
			}
		}

		if (extraColumn != null
				&& (extraColumn.ordinal != ordinal || ((ColumnNode) extraColumn).name != key)) {
			extraColumn.ordinal = ordinal;
			extraColumn.type.typeWord = ordinal;
			((ColumnNode) extraColumn).name = key;
		}

	}

	final boolean needsRebind(int ordinal, InternedString key) {
		if (super.columns.length > 0 && (super.columns[0].ordinal != ordinal
				|| ((ColumnNode) super.columns[0]).name != key)) {
			return true;
		}
		if (extraColumn != null
				&& (extraColumn.ordinal != ordinal || ((ColumnNode) extraColumn).name != key)) {
			return true;
		}
		return false;
	}

	// used to invalidate cached table results
	public void accessChange(AccessEvent event) {
		// Any change with ID 2 invalidates the table. With no cache data set and reason 7, it is
		// also closed fully, and a DataSetException is ignored.
		if (event.getID() == 2) {
			markInvalid();
			if (cacheDataSet == null
					&& event.getReason() == 7) {
				try {
					close(true);
				} catch (DataSetException dx) {
					// ignore
				}
			}
		}
	}

	private final void markInvalid() {
		invalidated = true;
		if (ownerState != null) {
			ownerState.stale = true;
			ownerState = null;
		}
	}

	/**
	 * With parseOnly true, the cache data set and cursor are closed too. With false, the listener
	 * is only detached and the references dropped.
	 */
	final void close(boolean parseOnly) {
		try {
			if (dataSet != null) {
				dataSet.removeAccessListener(this);
			}

			if (cacheDataSet != null && parseOnly) {
				cacheDataSet.close();
			}
		} catch (IllegalArgumentException ix) {
			// ignore
		}
		if (cursor != null && parseOnly) {
			SqlHelp.close(connection, cursor, cacheDataSet);
		}
		cursor = null;
		cacheDataSet = null;
		dataSet = null;
		markInvalid();
	}

	//
	// cursor initialization
	//

	final int assignHeights(final int numColumns) {
		if (extraColumn != null) {
			// The offset is made negative from the ordinal, so ordinal 0 gives -1 and ordinal 3
			// gives -4.
			extraColumn.offset = -(extraColumn.ordinal + 1);
		}
		return super.assignHeights(numColumns);
	}

	final void addColumns(final TdList columnList) {
		super.addColumns(columnList);
		// Arity is reset to 0 by resetSlots, so an extra column that was not used since then is
		// left out.
		if (extraColumn != null && extraColumn.arity > 0) {
			columnList.add(extraColumn);
		}
	}

	final void resetSlots(int ordinal) {
		super.resetSlots(ordinal);
		if (extraColumn != null) {
			extraColumn.nextSibling = null;
			extraColumn.arity = 0;
			extraColumn.slot = ordinal;
			extraColumn.offset = extraColumn.columnIndex;
		}
	}

	final ColumnVar getExtraColumn() {
		if (extraColumn == null) {
			extraColumn = new ColumnVar(super.name, super.index);
		}
		return extraColumn;
	}

	//
	// debug
	//

	public String toString() {
		return key.toString();
	}

	//
	// constructor
	//

	TableObj(DataStoreConnection connection, InternedString name,
			InternedString key, Cursor cursor, StorageDataSet cacheDataSet,
			StorageDataSet dataSet, ColumnVar col[], int ordinal) {
		super(name, null, ordinal, col);

		this.key = key;

		this.cursor = cursor;
		this.cacheDataSet = cacheDataSet;
		this.dataSet = dataSet;
		this.connection = connection;
		// With no separate data set, the cache data set serves as both. At least one must be
		// non-null for the listener registration below.
		if (this.dataSet == null) {
			this.dataSet = cacheDataSet;
		}
		this.dataSet.addAccessListener(this);
	}
}
