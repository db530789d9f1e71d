/*
 * Keeps a registry of SQL-callable method names, each bound to the public static Java methods of
 * one class and stored as NAME and class.method rows in the /SYS/METHODS table. methodsByKey holds
 * two kinds of entry: the name maps to a Vector of signature strings kept in ascending order, and
 * each signature string maps to its Method. ensureTable loads the table into memory on first use.
 * register and unregister change both the table and the map, and lookupMethod turns caller
 * parameter types into a signature, resolves it to an overload and writes back the chosen types,
 * return type and flags.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

class MethodRegistry {
	/**
	 * Class objects filled by loadClass on first use and then reused by every later lookup.
	 */
	static Class ByteClass;
	static Class ShortClass;
	static Class IntegerClass;
	static Class LongClass;
	static Class BigDecimalClass;
	static Class InputStreamClass;
	static Class SqlDateClass;
	static Class SqlTimeClass;
	static Class SqlTimestampClass;
	static Class ByteArrayClass;
	static Class StringClass;
	static Class ByteObjectArrayClass;
	static Class ShortArrayClass;
	static Class ShortObjectArrayClass;
	static Class IntArrayClass;
	static Class IntegerObjectArrayClass;
	static Class LongArrayClass;
	static Class LongObjectArrayClass;
	static Class BigDecimalArrayClass;
	static Class FloatArrayClass;
	static Class FloatObjectArrayClass;
	static Class DoubleArrayClass;
	static Class DoubleObjectArrayClass;
	static Class BooleanArrayClass;
	static Class BooleanObjectArrayClass;
	static Class InputStreamArrayClass;
	static Class SqlDateArrayClass;
	static Class SqlTimeArrayClass;
	static Class SqlTimestampArrayClass;
	static Class StringArrayClass;

	static Class ObjectArrayClass;
	static Class ByteArray2DClass;
	static Class ConnectionClass;
	static Class ObjectClass;
	static Class FloatClass;
	static Class DoubleClass;
	static Class BooleanClass;
	private DataStore store;
	/**
	 * Returned by findMethod for names with no entry; initDefaultMethod sets it to this class's
	 * public toString.
	 */
	private Method defaultMethod;
	/**
	 * Null until loadEntries first fills it from the table, which is how loadEntries knows it has
	 * already run.
	 */
	private transient Hashtable methodsByKey;
	/**
	 * Maps a class name to its type code and is built on the first getTypeCode call; scalars get
	 * uppercase codes and arrays lowercase ones, with a primitive and its wrapper sharing one
	 * code.
	 */
	private transient Hashtable typeCodes;
	/**
	 * Non-null only between openTable and closeTable, which each table operation pairs in
	 * try/finally.
	 */
	private transient StorageDataSet methodTable;
	/**
	 * ensureTable treats a null index as the sign that the stream must be opened and the entries
	 * loaded.
	 */
	private transient StreamHandle index;
	private transient StreamRequest indexDef;

	/**
	 * Turns a missing class into NoClassDefFoundError, so callers never handle a checked
	 * exception.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe
					.getMessage());
		}
	}

	// Signature key: name@<arity><type classes>@<exact type codes>
	private final String buildSignature(String name, byte[] paramTypes) {
		// paramTypes holds one code per parameter followed by two slots, return type and flags,
		// which findMethod fills; arity is therefore the length minus 2. For one parameter with
		// code 4 the result is f@AH@E: 'A' is arity 1, 'H' is the class char because codes up to
		// 10 fold to 7, and 'E' is the exact code.
		int arity = paramTypes.length - 2;
		int capacity = name.length() + 2;

		if (paramTypes != null) {
			capacity += 2 * arity + 1;
		}
		StringBuffer sig = new StringBuffer(capacity);
		sig.append(name);
		sig.append('@');
		sig.append((char) (64 + arity));

		if (paramTypes != null) {
			for (int i = 0; i < arity; i++) {
				byte type = paramTypes[i];
				// Class chars: 18 folds to 12, codes 0, 1 and 17 to 0 ('A'), any other code up to
				// 10 to 7 ('H'), and the rest stay as they are.
				switch (type) {
				case 18:
					type = 12;
					break;
				case 0:
				case 1:
				case 17:
					type = 0;
					break;
				default:
					if (type <= 10) {
						type = 7;
					}
				}
				sig.append((char) (65 + type));
			}
			sig.append('@');

			// Exact codes: 6 through 10 rotate to 7, 8, 9, 10 and 6, 17 becomes 0, and the rest
			// are kept.
			for (int i = 0; i < arity; i++) {
				int type = paramTypes[i];
				if ((type >= 6) && (type <= 10)) {
					type = 6 + type % 5;
				}
				if (type == 17) {
					type = 0;
				}
				sig.append((char) (65 + type));
			}
		}
		return sig.toString();
	}

	/**
	 * Builds the same form of signature from a reflected method; a leading java.sql.Connection
	 * parameter is left out of the arity and of both type strings.
	 */
	private final String buildSignatureFromMethod(String name, Method method) {
		Class[] types = method.getParameterTypes();
		boolean stdToS = (types.length > 0)
				&& (types[0].getName().equals((ConnectionClass == null) ? (ConnectionClass = loadClass("java.sql.Connection"))
						.getName()
						: ConnectionClass.getName()));
		int cursorIndex = (stdToS ? 1 : 0);

		int capacity = name.length() + 2;

		if (types != null) {
			capacity += 2 * (types.length - cursorIndex) + 1;
		}
		StringBuffer sig = new StringBuffer(capacity);
		sig.append(name);
		sig.append('@');
		sig.append((char) (64 + types.length - cursorIndex));

		if (types != null) {
			for (int i = cursorIndex; i < types.length; i++) {
				sig.append(getTypeChar(types[i], false));
			}
			sig.append('@');

			for (int i = cursorIndex; i < types.length; i++) {
				sig.append(getTypeCode(types[i], false));
			}
		}
		return sig.toString();
	}

	private final char getTypeChar(Class c, boolean typesOnly) {
		String code = getTypeCode(c, typesOnly);
		int index = code.charAt(0) & 0xFFFFFFDF;
		if (index <= 73) {
			index = 72;
		}
		if (index == 83) {
			index = 77;
		}
		return (char) index;
	}

	/**
	 * Unknown classes give "A"; with typesOnly, which is used for return types, any InputStream
	 * subtype gives "M" and void gives "B".
	 */
	private final String getTypeCode(Class c, boolean typesOnly) {
		if (typeCodes == null) {
			initTypeCodes();
		}
		Object obj = typeCodes.get(c.getName());
		if (obj != null) {
			return obj.toString();
		}
		if (typesOnly) {
			if ((InputStreamClass == null ? (InputStreamClass = loadClass("java.io.InputStream"))
					: InputStreamClass).isAssignableFrom(c)) {
				return "M";
			}
			if (c.getName().equals(Void.TYPE.getName())) {
				return "B";
			}
		}
		return "A";
	}

	/**
	 * Turns a signature char into a type number: lowercase array codes come back negated, and 'G',
	 * 'A', 'H' and 'I' become 10, 17, 6 and 7, so 'G' gives 10 and 'e' gives -4.
	 */
	private final byte decodeTypeChar(char type) {
		int lowerType = type - 'A';
		boolean unique = (lowerType & 31) != lowerType;
		lowerType &= 31;
		switch (lowerType) {
		case 6:
			lowerType = 10;
			break;
		case 0:
			lowerType = 17;
			break;
		case 7:
			lowerType = 6;
			break;
		case 8:
			lowerType = 7;
		}
		return (byte) (unique ? -lowerType : lowerType);
	}

	private final void initTypeCodes() {
		typeCodes = new Hashtable();

		typeCodes.put(Byte.TYPE.getName(), "C");
		typeCodes.put((ByteClass == null ? (ByteClass = loadClass("java.lang.Byte"))
				: ByteClass).getName(), "C");

		typeCodes.put(Short.TYPE.getName(), "D");
		typeCodes.put((ShortClass == null ? (ShortClass = loadClass("java.lang.Short"))
				: ShortClass).getName(), "D");

		typeCodes.put(Integer.TYPE.getName(), "E");
		typeCodes.put((IntegerClass == null ? (IntegerClass = loadClass("java.lang.Integer"))
				: IntegerClass).getName(), "E");

		typeCodes.put(Long.TYPE.getName(), "F");
		typeCodes.put((LongClass == null ? (LongClass = loadClass("java.lang.Long"))
				: LongClass).getName(), "F");

		typeCodes
				.put(
						(BigDecimalClass == null ? (BigDecimalClass = loadClass("java.math.BigDecimal"))
								: BigDecimalClass).getName(), "G");

		typeCodes.put(Float.TYPE.getName(), "H");
		typeCodes.put((FloatClass == null ? (FloatClass = loadClass("java.lang.Float"))
				: FloatClass).getName(), "H");

		typeCodes.put(Double.TYPE.getName(), "I");
		typeCodes.put((DoubleClass == null ? (DoubleClass = loadClass("java.lang.Double"))
				: DoubleClass).getName(), "I");

		typeCodes.put(Boolean.TYPE.getName(), "L");
		typeCodes.put((BooleanClass == null ? (BooleanClass = loadClass("java.lang.Boolean"))
				: BooleanClass).getName(), "L");

		typeCodes
				.put(
						(InputStreamClass == null ? (InputStreamClass = loadClass("java.io.InputStream"))
								: InputStreamClass).getName(), "M");

		typeCodes
				.put(
						(SqlDateClass == null ? (SqlDateClass = loadClass("java.sql.Date"))
								: SqlDateClass).getName(), "N");
		typeCodes
				.put(
						(SqlTimeClass == null ? (SqlTimeClass = loadClass("java.sql.Time"))
								: SqlTimeClass).getName(), "O");
		typeCodes
				.put(
						(SqlTimestampClass == null ? (SqlTimestampClass = loadClass("java.sql.Timestamp"))
								: SqlTimestampClass).getName(), "P");

		typeCodes
				.put(
						(StringClass == null ? (StringClass = loadClass("java.lang.String"))
								: StringClass).getName(), "Q");

		typeCodes
				.put(
						(ByteArrayClass == null ? (ByteArrayClass = loadClass("[B"))
								: ByteArrayClass).getName(), "S");

		typeCodes
				.put(
						(ByteObjectArrayClass == null ? (ByteObjectArrayClass = loadClass("[Ljava.lang.Byte;"))
								: ByteObjectArrayClass).getName(), "c");
		typeCodes.put((ShortArrayClass == null ? (ShortArrayClass = loadClass("[S"))
				: ShortArrayClass).getName(), "d");
		typeCodes
				.put(
						(ShortObjectArrayClass == null ? (ShortObjectArrayClass = loadClass("[Ljava.lang.Short;"))
								: ShortObjectArrayClass).getName(), "d");
		typeCodes.put((IntArrayClass == null ? (IntArrayClass = loadClass("[I"))
				: IntArrayClass).getName(), "e");
		typeCodes
				.put(
						(IntegerObjectArrayClass == null ? (IntegerObjectArrayClass = loadClass("[Ljava.lang.Integer;"))
								: IntegerObjectArrayClass).getName(), "e");
		typeCodes.put((LongArrayClass == null ? (LongArrayClass = loadClass("[J"))
				: LongArrayClass).getName(), "f");
		typeCodes
				.put(
						(LongObjectArrayClass == null ? (LongObjectArrayClass = loadClass("[Ljava.lang.Long;"))
								: LongObjectArrayClass).getName(), "f");
		typeCodes
				.put(
						(BigDecimalArrayClass == null ? (BigDecimalArrayClass = loadClass("[Ljava.math.BigDecimal;"))
								: BigDecimalArrayClass).getName(), "g");

		typeCodes.put((FloatArrayClass == null ? (FloatArrayClass = loadClass("[F"))
				: FloatArrayClass).getName(), "h");
		typeCodes
				.put(
						(FloatObjectArrayClass == null ? (FloatObjectArrayClass = loadClass("[Ljava.lang.Float;"))
								: FloatObjectArrayClass).getName(), "h");
		typeCodes
				.put(
						(DoubleArrayClass == null ? (DoubleArrayClass = loadClass("[D"))
								: DoubleArrayClass).getName(), "i");
		typeCodes
				.put(
						(DoubleObjectArrayClass == null ? (DoubleObjectArrayClass = loadClass("[Ljava.lang.Double;"))
								: DoubleObjectArrayClass).getName(), "i");

		typeCodes
				.put(
						(BooleanArrayClass == null ? (BooleanArrayClass = loadClass("[Z"))
								: BooleanArrayClass).getName(), "l");
		typeCodes
				.put(
						(BooleanObjectArrayClass == null ? (BooleanObjectArrayClass = loadClass("[Ljava.lang.Boolean;"))
								: BooleanObjectArrayClass).getName(), "l");
		typeCodes
				.put(
						(InputStreamArrayClass == null ? (InputStreamArrayClass = loadClass("[Ljava.io.InputStream;"))
								: InputStreamArrayClass).getName(), "m");

		typeCodes
				.put(
						(SqlDateArrayClass == null ? (SqlDateArrayClass = loadClass("[Ljava.sql.Date;"))
								: SqlDateArrayClass).getName(), "n");
		typeCodes
				.put(
						(SqlTimeArrayClass == null ? (SqlTimeArrayClass = loadClass("[Ljava.sql.Time;"))
								: SqlTimeArrayClass).getName(), "o");
		typeCodes
				.put(
						(SqlTimestampArrayClass == null ? (SqlTimestampArrayClass = loadClass("[Ljava.sql.Timestamp;"))
								: SqlTimestampArrayClass).getName(), "p");

		typeCodes
				.put(
						(StringArrayClass == null ? (StringArrayClass = loadClass("[Ljava.lang.String;"))
								: StringArrayClass).getName(), "q");

		typeCodes
				.put(
						(ObjectArrayClass == null ? (ObjectArrayClass = loadClass("[Ljava.lang.Object;"))
								: ObjectArrayClass).getName(), "r");
		typeCodes
				.put(
						(ByteArray2DClass == null ? (ByteArray2DClass = loadClass("[[B"))
								: ByteArray2DClass).getName(), "s");
	}

	/**
	 * The vector is sorted, and signatures sharing everything up to the last '@' (which also fixes
	 * their length) sort together, so only the neighbours at index and index-1 are compared.
	 */
	private final void checkOverload(String name, String signature,
			Method method, Vector overloads, int index) {
		int finalColon = signature.lastIndexOf('@');
		String testSig = null;
		if (index < overloads.size()) {
			testSig = overloads.elementAt(index).toString();
		}
		if ((testSig == null) || (signature.length() != testSig.length())
				|| (!signature.regionMatches(0, testSig, 0, finalColon))) {
			testSig = null;
			if (index > 0) {
				testSig = overloads.elementAt(index - 1).toString();
			}
			if ((testSig == null) || (signature.length() != testSig.length())
					|| (!signature.regionMatches(0, testSig, 0, finalColon))) {
				return;
			}
		}
		Method existingMethod = (Method) methodsByKey.get(testSig);
		// Overloads with the same name, arity and class chars must agree on the return class char;
		// on a conflict every entry for the name is dropped before the exception.
		if (getTypeChar(method.getReturnType(), true) != getTypeChar(
				existingMethod.getReturnType(), true)) {
			removeEntries(name);
			DataStoreException.throwConflictingMethodDef(name, method,
					existingMethod);
		}

		// Each exact code is then checked: a lowercase array code must match exactly, and an
		// uppercase code conflicts with a lowercase one, so E against F passes but e against f
		// fails.
		for (int iPos = finalColon + 1; iPos < signature.length(); iPos++) {
			char iChar = signature.charAt(iPos);
			char eChar = testSig.charAt(iPos);
			boolean conflicting = iChar >= 'a' ? iChar != eChar
					: eChar >= 'a';
			if (conflicting) {
				removeEntries(name);
				DataStoreException.throwConflictingMethodDef(name, method,
						existingMethod);
			}
		}
	}

	/**
	 * dotSpec is split at its last dot into class and method names; with no dot the whole string
	 * is the method name and java.lang.Object the class. Returns null and adds nothing if the
	 * class cannot be loaded.
	 */
	private final Vector loadOverloads(String name, String className) {
		int finalDot = className.lastIndexOf('.');
		String classOnly = finalDot < 0 ? (ObjectClass == null ? (ObjectClass = loadClass("java.lang.Object"))
				: ObjectClass).getName()
				: className.substring(0, finalDot);

		String methodOnly = finalDot < 0 ? className : className.substring(
				finalDot + 1, className.length());

		ClassLoader cl = getClass().getClassLoader();

		Class declClass = null;
		try {
			declClass = cl == null ? Class.forName(classOnly) : cl
					.loadClass(classOnly);
		} catch (ClassNotFoundException e) {
			return null;
		}
		Vector overloads = new Vector();
		// The name is mapped before scanning so that removeEntries can undo a partly built set if
		// checkOverload throws.
		methodsByKey.put(name, overloads);

		Method[] publicMethods = declClass.getMethods();
		for (int i = 0; i < publicMethods.length; i++) {
			Method m = publicMethods[i];
			// only public static methods qualify
			if ((methodOnly.equals(m.getName()))
					&& ((m.getModifiers() & 0x9) == 9)) {
				String oSig = buildSignatureFromMethod(name, m);
				int insAt = 0;
				if (overloads.size() > 0) {
					insAt = findInsertIndex(oSig, overloads);
					checkOverload(name, oSig, m, overloads, insAt);
				}
				overloads.insertElementAt(oSig, insAt);
				methodsByKey.put(oSig, m);
			}
		}
		return overloads;
	}

	/**
	 * Binary search for an index that keeps the vector in ascending String order: with [a, c], b
	 * gives 1, d gives 2, and an empty vector gives 0.
	 */
	private final int findInsertIndex(String oSig, Vector overloads) {
		int start = 0;
		int end = overloads.size();

		while (end - start > 1) {
			int mid = end + start >> 1;

			String midSig = overloads.elementAt(mid).toString();
			if (oSig.compareTo(midSig) < 0) {
				end = mid;
			} else {
				start = mid + 1;
			}
		}

		if (start < overloads.size()) {
			int compare = oSig.compareTo(overloads.elementAt(start)
					.toString());
			if (compare <= 0) {
				end = start;
			}
		}
		return end;
	}

	private final Method findMethod(String name, String testSig,
			boolean allowNull, byte[] paramTypes) {
		Method m;
		Object m1 = methodsByKey.get(testSig);
		if (m1 != null) {
			m = (Method) m1;
			// The return type goes in the second-to-last slot. Flag 1 means the method takes one
			// parameter more than the signature counts, the leading Connection, and flag 2 means
			// the name has several overloads or no overload vector.
			paramTypes[paramTypes.length - 2] = decodeTypeChar(getTypeCode(
					m.getReturnType(), true).charAt(0));
			int flags = 0;
			if (m.getParameterTypes().length == paramTypes.length - 1) {
				flags |= 0x1;
			}
			Vector overloads = (Vector) methodsByKey.get(name);
			if ((overloads == null) || (overloads.size() > 1)) {
				flags |= 0x2;
			}
			paramTypes[paramTypes.length - 1] = (byte) flags;
			return m;
		}
		m1 = methodsByKey.get(name);
		if (m1 == null) {
			return defaultMethod;
		}

		Vector overloads = (Vector) m1;
		// The scan starts at the insert position, moves only forward and stops at the first
		// signature of a different length, so only overloads sorting at or after testSig are
		// tried.
		int index = findInsertIndex(testSig, overloads);

		if (index >= overloads.size()) {
			return null;
		}

		int nameStart = name.length() + 2;
		int sigStart = testSig.lastIndexOf('@') + 1;
		int len = paramTypes.length - 2;
		String ov = overloads.elementAt(index).toString();
		String oSig = null;

		while (testSig.length() == ov.length()) {
			boolean match = true;

			for (int i = 0; i < len; i++) {
				char tChar = testSig.charAt(nameStart + i);
				char paChar = testSig.charAt(sigStart + i);
				char oChar = ov.charAt(nameStart + i);
				char opChar = ov.charAt(sigStart + i);
				// A parameter fits when its class char matches and its requested code is neither
				// above the candidate's code nor equal to that code's lowercase form; a requested
				// class char 'A' fits any candidate.
				if (((tChar != oChar) || (paChar > opChar) || (paChar == (opChar | ' ')))
						&& (tChar != 'A')) {
					match = false;
					break;
				}
			}
			if (match) {
				oSig = ov;
				break;
			}
			index++;
			if (index >= overloads.size()) {
				return null;
			}

			ov = overloads.elementAt(index).toString();
		}
		if (oSig == null) {
			return null;
		}
		m = (Method) methodsByKey.get(oSig);
		// On a match, paramTypes is overwritten with the chosen overload's decoded codes, then the
		// return slot and flags are set as for an exact hit.
		for (int i = 0; i < paramTypes.length - 2; i++) {
			paramTypes[i] = decodeTypeChar(oSig.charAt(sigStart + i));
		}
		paramTypes[paramTypes.length - 2] = decodeTypeChar(getTypeCode(
				m.getReturnType(), true).charAt(0));
		int flags = 0;
		if (m.getParameterTypes().length == paramTypes.length - 1) {
			flags |= 0x1;
		}
		if (overloads.size() > 1) {
			flags |= 0x2;
		}
		paramTypes[paramTypes.length - 1] = (byte) flags;
		return m;
	}

	/**
	 * Removes each signature listed under name and then the name itself; unknown names are left
	 * alone.
	 */
	private final void removeEntries(String name) {
		Object obj = methodsByKey.get(name);
		if (obj != null) {
			Vector v = (Vector) obj;
			for (int i = 0; i < v.size(); i++) {
				methodsByKey.remove(v.elementAt(i).toString());
			}
			methodsByKey.remove(name);
		}
	}

	private final void initDefaultMethod() {
		try {
			defaultMethod = getClass().getMethod(
					"toString",
					null);
		} catch (NoSuchMethodException nsme) {
		}
	}

	/**
	 * Deletes the table row whose NAME equals name, if locate finds one.
	 */
	private final void deleteEntry(DataStoreConnection cx, String name) {
		try {
			openTable(cx);
			ReadWriteRow row = new DataRow(methodTable, new String[] { "NAME" });

			row.setString("NAME", name);

			if (methodTable.locate(row, 32)) {
				methodTable.deleteRow();
			}
		} finally {
			closeTable();
		}
	}

	/**
	 * Column 0 holds the name and column 1 the dotSpec, in the order getMethodTableColumns defines
	 * them.
	 */
	private final synchronized void insertEntry(DataStoreConnection cx, String name,
			String dotSpec) {
		try {
			openTable(cx);
			methodTable.insertRow(false);
			methodTable.setString(0, name);
			methodTable.setString(1, dotSpec);
			methodTable.post();
		} finally {
			closeTable();
		}
	}

	/**
	 * Runs only while methodsByKey is null; rows whose class cannot be loaded get no in-memory
	 * entry.
	 */
	private final synchronized void loadEntries(DataStoreConnection cx) {
		if (methodsByKey == null) {
			methodsByKey = new Hashtable();
			try {
				openTable(cx);
				for (; methodTable.inBounds(); methodTable.next()) {
					loadOverloads(methodTable.getString(0), methodTable
							.getString(1));
				}
			} finally {
				closeTable();
			}
		}
	}

	private final void closeTable() {
		if (methodTable != null) {
			methodTable.close();
		}
		methodTable = null;
	}

	/**
	 * Opens a fresh, non-resolvable StorageDataSet on /SYS/METHODS with the method table columns.
	 */
	private final void openTable(DataStoreConnection cx) {
		methodTable = new StorageDataSet();
		methodTable.setStore(cx);
		methodTable.setStoreName("/SYS/METHODS");
		methodTable.setResolvable(false);
		methodTable.setColumns(DataStore.getMethodTableColumns());

		methodTable.open();
	}

	/**
	 * Returns one array per overload in vector order, holding the parameter codes decoded from the
	 * signature and then the return code. The arity char after name@ gives the count, so 'B' means
	 * 2 parameters.
	 */
	final byte[][] getParamTypes(DataStoreConnection cx, String methodName) {
		ensureTable(cx, true);
		Object obj = methodsByKey.get(methodName);
		if (obj == null) {
			return null;
		}
		Vector v = (Vector) obj;
		byte[][] paramTypes = new byte[v.size()][];
		for (int i = 0; i < v.size(); i++) {
			String oSig = v.elementAt(i).toString();

			int len = oSig.charAt(methodName.length() + 1) - 64;
			byte[] pt = new byte[len + 1];
			int sigStart = oSig.lastIndexOf('@') + 1;
			for (int j = 0; j < pt.length - 1; j++) {
				pt[j] = decodeTypeChar(oSig.charAt(sigStart + j));
			}
			Method m = (Method) methodsByKey.get(oSig);
			pt[(pt.length - 1)] = decodeTypeChar(getTypeCode(
					m.getReturnType(), true).charAt(0));
			paramTypes[i] = pt;
		}
		return paramTypes;
	}

	/**
	 * paramTypes is read as the request and rewritten in place by findMethod; the result is null
	 * when no overload fits.
	 */
	final Method lookupMethod(DataStoreConnection cx, String name,
			boolean allowEmpty, byte[] paramTypes) {
		ensureTable(cx, true);
		return findMethod(name, buildSignature(name, paramTypes), allowEmpty,
				paramTypes);
	}

	/**
	 * The table row is deleted first, then the in-memory entries.
	 */
	final synchronized void unregister(DataStoreConnection cx, String name) {
		ensureTable(cx, false);
		if (methodsByKey.get(name) == null) {
			DataStoreException.throwDropMethodNonexistent(name);
		}
		deleteEntry(cx, name);
		removeEntries(name);
	}

	/**
	 * Names already mapped are rejected. If loading or inserting fails, finally removes what
	 * loadOverloads added, so the map never holds a name the table lacks.
	 */
	final synchronized void register(DataStoreConnection cx, String name,
			String dotSpec) {
		ensureTable(cx, false);
		if (methodsByKey.get(name) != null) {
			DataStoreException.throwCreateMethodExists(name);
		}
		boolean success = false;
		Vector overloads = loadOverloads(name, dotSpec);
		try {
			if (overloads == null) {
				DataStoreException.throwMethodClassMissing(name, dotSpec);
			}

			if (overloads.size() == 0) {
				DataStoreException.throwMethodNameMissing(name, dotSpec);
			}

			insertEntry(cx, name, dotSpec);
			success = true;
		} finally {
			if (!success)
				removeEntries(name);
		}
	}

	/**
	 * user picks one of two flag values for the index. The first call creates or opens the NAME
	 * index stream and loads every entry, and later calls reuse that stream.
	 */
	private final void ensureTable(DataStoreConnection cx, boolean user) {
		int flags = user ? 84231493 : 572670016;

		int ndfF = 0;
		if (index == null) {
			indexDef = new StreamRequest("NAME", 1);

			index = cx
					.getOrCreateStream("NAME", indexDef, 1, 84231493, 0);

			ndfF = indexDef.flags;
			loadEntries(cx);
		} else {
			ndfF = indexDef.flags;
		}

		// reopen only when the requested high flag bits are not yet set
		if (((flags | ndfF) & 0xFFFF0000) != (ndfF & 0xFFFF0000)) {
			index.updateFlags(cx, indexDef, user ? 84231493
					: 572670016, true);
		}
	}
}
