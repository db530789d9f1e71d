/*
 * Maps each distinct character sequence to one shared instance. All text lives in one static char
 * pool, and an instance records only its offset and length; a 16384-bucket hash table chains
 * instances through next. intern upper-cases a token into a scratch buffer before looking it up,
 * while fromString adds text exactly as given, and both hold LOCK. Because text is stored once,
 * the offset alone identifies an instance for equals and hashCode.
 */
package com.borland.datastore.query;

class InternedString {

		/**
		 * The static block fills these through fromString, so a later lookup of the same
		 * upper-case text returns these exact instances.
		 */
		static final InternedString SUBTABLE_MARKER;
		static final InternedString INTERNAL_ROW_MARKER;
		static final InternedString JAVA_METHOD;
		static final InternedString CONVERT;
		static final InternedString DAYOFMONTH;
		static final InternedString NOW;
		static final InternedString CURTIME;
		static final InternedString CURDATE;
		static final InternedString CONCAT;
		static final InternedString LOCATE;
		static final InternedString RTRIM;
		static final InternedString LTRIM;
		static final InternedString LENGTH;
		static final InternedString UCASE;
		static final InternedString LCASE;
		static final InternedString ABS;
		static final InternedString TS;
		static final InternedString T;
		static final InternedString D;
		static final InternedString FN;
		static final InternedString INTERNALROW;
		static final InternedString CASEINSENSITIVE;
		static final InternedString OBJECT;
		static final InternedString STRING;
		static final InternedString INPUTSTREAM;
		static final InternedString LONGVARCHAR;
		static final InternedString LONGVARBINARY;
		static final InternedString VARBINARY;
		static final InternedString BINARY;
		static final InternedString BIGDECIMAL;
		static final InternedString BIGINT;
		static final InternedString TINYINT;
		static final InternedString LONGINT;
		static final InternedString LONG;
		static final InternedString SHORT;
		static final InternedString BYTE;
		static final InternedString BOOLEAN;

		/**
		 * Monitor for chars, usedChars, buckets and upperBuffer; it must exist before the first
		 * fromString, which locks it.
		 */
		static final InternedString LOCK;

        private static final int INITIAL_CHARS = 65536;

        /**
         * Pool of all interned characters; when full it is replaced by a doubled copy, and
         * instances keep only offsets into it.
         */
        static char[] chars = new char[INITIAL_CHARS];
        private static int usedChars;

        /**
         * One less than a power of two, so hash & mask is an index from 0 to 16383 even for a
         * negative hash.
         */
        private static final int BUCKET_MASK = 16383;
        private static final int BUCKET_COUNT = BUCKET_MASK + 1;
        private static InternedString[] buckets;

		/**
		 * Offsets are enough because lookup never stores the same text twice and gives every
		 * entry, even an empty one, its own start position.
		 */
		public boolean equals(Object o) {
				if (o != null && o instanceof InternedString) {
						return offset == ((InternedString)o).offset;
				}
				return false;
		}

		public int hashCode() {
				return offset;
		}

        /**
         * Lazily built copy of the pooled text; fromString sets it to the caller's string.
         */
        String text;
		InternedString next;
        int length;
        int offset;

		public String toString() {
				if (text == null )
						text = new String(chars,offset,length);
				return text;
		}

		void appendTo(StringBuffer to) {
			to.append(chars,offset,length);
		}

		final char[] toChars() {
			char[] result = new char[length];
			System.arraycopy(chars,offset,result,0,length);
			return result;
		}

		final void copyTo(char[] dest, int toIndex) {
			System.arraycopy(chars,offset,dest,toIndex,length);
		}

		static char upperBuffer[] = new char[20];

		/**
		 * Upper-cases a region into upperBuffer and returns how many chars were written, which can
		 * exceed len because ß becomes SS: "straße" (6) gives "STRASSE" (7). The buffer is sized
		 * for 2*len, the worst case. With turkish set, i becomes İ and ı becomes I.
		 */
		private static int toUpperInto(char[] from, int offset, int len, boolean turkish) {

				if (len+len > upperBuffer.length)
						upperBuffer = new char[len+len];

				// j is the last index written, so writes pre-increment and the count is j + 1.
				int j = -1;
				char ch;
				int end = offset + len;
				int ikill = offset - 1;

				if (turkish) {
						while (++ikill < end) {
								ch = from[ikill];
								if (turkish && ch == 'i')
										upperBuffer[++j] = '\u0130';
								else if (turkish && ch == 'ı')
										upperBuffer[++j] = 'I';
								else if (ch == 'ß') {
										upperBuffer[++j] = 'S';
										upperBuffer[++j] = 'S';
								} else {
										upperBuffer[++j] = Character.toUpperCase(ch);
								}
						}
				} else {
						while (++ikill < end) {
								ch = from[ikill];
								if (ch == 'ß') {
										upperBuffer[++j] = 'S';
										upperBuffer[++j] = 'S';
								} else {
										upperBuffer[++j] = Character.toUpperCase(ch);
								}
						}
				}
				return j + 1;
		}

		/**
		 * does this intern string represent any valid non-function SQL keyword?
		 */
		public boolean isNonFunctionKeyword() {
				return KeywordTable.isNonFunctionKeyword(this);
		}

		/**
		 * does this intern string represent any valid SQL function?
		 */
		public boolean isFunction() {
				return KeywordTable.isFunction(this);
		}

		/**
		 * Is this a token which is a  SQL comparison, as opposed to
		 * logical or arithmetic?
		 */
		public boolean isComparison() {
				return KeywordTable.isComparison(this);
		}

		/**
		 * Upper-casing and lookup run under one lock so no other thread overwrites the shared
		 * upperBuffer between them. With locked false an unknown token yields null instead of
		 * being added.
		 */
		static InternedString intern(char[] chars, int off, int len, boolean turkish, boolean locked) {
				InternedString result;

				synchronized (LOCK) {
						len = toUpperInto(chars, off, len, turkish);
						result = lookup(upperBuffer,0,len, locked);
				}
				return result;
		}

        /**
         * Adds s with its case unchanged and caches s as the text.
         */
        public static InternedString fromString(String s) {
				InternedString i = internChars(s.toCharArray());
				i.text = s;
				return i;
		}
		private static InternedString internChars(char[] chars) {
				InternedString result = lookup(chars,0,chars.length, true);
				return result;
		}
        /**
         * Walks the bucket chain for a matching region; if none and locked is true, it links a new
         * entry at the chain head and appends the chars to the pool, otherwise it returns null.
         */
        static InternedString lookup(char[] ch, int ioff, int len, boolean locked) {
				synchronized (LOCK) {
						int bNum = hashOf(ch,ioff,len) & BUCKET_MASK;

						InternedString i;
						for(i = buckets[bNum]; i != null; i = i.next)
								if ( i.length == len
								&& regionEquals(i.offset,ch,ioff,len)) break;

						if (i == null && locked) {
								i = new InternedString();
								i.offset = usedChars;
								i.length = len;

								i.next = buckets[bNum];
								buckets[bNum] = i;

								// Doubles the pool until the new text fits; one long string may
								// need several doublings.
								while (usedChars + len > chars.length) {
										char[] newChars = new char[chars.length*2];
										System.arraycopy(chars,0,newChars,0,chars.length);
										chars = newChars;
								}

								System.arraycopy(ch,ioff,chars,usedChars,len);

								usedChars += len;
								if (len == 0) usedChars++; // so that zero-length InternedStrings will unambiguously be unique  after intern
						}
						return i;
				}
		}

        private static boolean regionEquals(int off1, char[] ch, int off2, int len) {
                int i = 0;
                while(i < len && chars[off1+i] == ch[off2+i]) i++;
                return i == len;
        }

        /**
         * Multiplies by 1664525 and adds each char, letting int overflow wrap: "AB" gives 65 *
         * 1664525 + 66.
         */
        private static int hashOf(char[] ch, int ioff, int len) {
				int h = 0, i = 0;
				while(i < len) {
						h = h * 1664525 + ch[ioff+i];
						i++;
				}
				return h;
		}

        private int hash() {
				return hashOf(chars,offset,length);
		}

		static {
			// buckets and LOCK are set first because every fromString below locks LOCK and indexes
			// buckets.
			buckets = new InternedString[BUCKET_COUNT];
			LOCK = new InternedString();
			BOOLEAN = fromString("BOOLEAN");
			BYTE = fromString("BYTE");
			SHORT = fromString("SHORT");
			LONG = fromString("LONG");
			LONGINT = fromString("LONGINT");
			TINYINT = fromString("TINYINT");
			BIGINT = fromString("BIGINT");
			BIGDECIMAL = fromString("BIGDECIMAL");
			BINARY = fromString("BINARY");
			VARBINARY = fromString("VARBINARY");
			LONGVARBINARY = fromString("LONGVARBINARY");
			LONGVARCHAR = fromString("LONGVARCHAR");
			INPUTSTREAM = fromString("INPUTSTREAM");
			STRING = fromString("STRING");
			OBJECT = fromString("OBJECT");
			CASEINSENSITIVE = fromString("CASEINSENSITIVE");
			INTERNALROW = fromString("INTERNALROW");
			FN = fromString("FN");
			D = fromString("D");
			T = fromString("T");
			TS = fromString("TS");
			ABS = fromString("ABS");
			LCASE = fromString("LCASE");
			UCASE = fromString("UCASE");
			LENGTH = fromString("LENGTH");
			LTRIM = fromString("LTRIM");
			RTRIM = fromString("RTRIM");
			LOCATE = fromString("LOCATE");
			CONCAT = fromString("CONCAT");
			CURDATE = fromString("CURDATE");
			CURTIME = fromString("CURTIME");
			NOW = fromString("NOW");
			DAYOFMONTH = fromString("DAYOFMONTH");
			CONVERT = fromString("CONVERT");
			JAVA_METHOD = fromString("JAVA_METHOD");
			// These markers contain lower-case letters, so no token passed through intern's
			// upper-casing can match them.
			INTERNAL_ROW_MARKER = fromString("#iNtErNaLrOw#@$!");
			SUBTABLE_MARKER = fromString("#sOmEtAbLe#@$!");
			COLUMN_MARKER = fromString("#tHaTcOlUmN#");
		}

        static final InternedString COLUMN_MARKER;
}
