/*
 * Compile-time type of an expression: typeCode and subType give the value type and scale, category
 * groups related codes, and typeWord is a packed flag word. In typeWord, the low byte and the next
 * byte hold up to two table ordinals, bits 24 to 26 hold a table count, and the top four bits are
 * flags; AggregateExpr sets 0x20000000, which isDeferred tests. Static helpers check comparability
 * and assignability between codes, and mergeTypes combines the flag words of two operands.
 * Instance methods apply the same tests to this object's own fields.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class TypeInfo {
    private static final int TYPE_CODE_33 = 0x21;
    private static final int TYPE_CODE_32 = 0x20;
    private static final int TYPE_CODE_30 = 0x1e;
    private static final int TYPE_CODE_31 = 0x1f;

    int typeWord;
    int typeCode;

    int subType;
    int category;

    /**
     * A non-numeric first code wins outright; a 6 or 7 on either side gives 7; otherwise the
     * larger code wins, so maxType(3, 5) is 5.
     */
    static final int maxType(int code1, int code2) {
        if (!isNumericCode(code1)) {
            return code1;
        }
        if (code1 == 6 || code1 == 7 || code2 == 6 || code2 == 7) {
            return 7;
        } else {
            return Math.max(code1, code2);
        }
    }

    final String typeName() {
        return Variant.typeName(typeCode);
    }

    @Override
    public String toString() {
        return typeName();
    }

    /**
     * Codes 0 and 1, the null types, compare with anything, all codes up to 10 compare with each
     * other, and 12, 17 and 18 form a group of their own.
     */
    static final boolean isComparable(int code1, int code2) {
        if (code1 == code2) {
            return true;
        }
        if (code1 <= 1 || code2 <= 1) {
            return true;
        }
        if (code1 <= 10 && code2 <= 10) {
            return true;
        }
        if (code1 == 12 || code1 == 18 || code1 == 17) {
            return code2 == 12 || code2 == 18 || code2 == 17;
        } else {
            return false;
        }
    }

    /**
     * code1 is the source and code2 the target, as isAssignableFrom calls it; anything comparable
     * is assignable, and beyond that each target code lists the source codes it accepts.
     */
    static final boolean isAssignable(int code1, int code2) {
        if (isComparable(code1, code2)) {
            return true;
        }
        boolean flag = false;

        switch (code2) {
        case 11:
            flag = (code1 == 16 || isNumericCode(code1));
            break;
        case 15:
            flag = (code1 == 16 || code1 == 14 || code1 == 13);
            break;
        case 13:
        case 14:
            flag = (code1 == 16 || code1 == 15);
            break;
        case 16:
            flag = (code1 != 12 && code1 != 18 && code1 != 17);
            break;
        default:
            if (isNumericCode(code2)) {
                flag = (code1 == 16 || code1 == 11);
            }
            break;
        }
        return flag;
    }

    final boolean comparableTo(TypeInfo that) {
        return isComparable(typeCode, that.typeCode);
    }

    final boolean isAssignableFrom(TypeInfo that) {
        return isAssignable(that.typeCode, typeCode);
    }

    final void mergeInto(TypeInfo that) {
        typeWord = mergeTypes(typeWord, that.typeWord);
    }

    /**
     * Equal words are returned as is, and the top four flag bits are ORed; the rest is a table
     * set. For example, table 3 (0x1000003) merged with table 5 (0x1000005) gives 0x2000503, and
     * merging that with table 7 gives 0x4000000, a count above two with no ordinals kept.
     */
    static final int mergeTypes(int firstType, int secondType) {
        if (firstType == secondType) {
            return firstType;
        }
        int highBits = (firstType | secondType) & 0xf0000000;
        firstType &= 0xfffffff;
        secondType &= 0xfffffff;

        int type;
        if (firstType == 0) {
            type = secondType;
        } else if (secondType == 0 || secondType == firstType) {
            type = firstType;
        } else {
            int niceCount1 = firstType & 0x7000000;
            int niceCount2 = secondType & 0x7000000;
            // Ordinals are only tracked while each side names at most two tables.
            if (niceCount1 <= 0x2000000 && niceCount2 <= 0x2000000) {
                int nice1 = firstType & 0xff;
                int nice2 = -1;
                int nice3 = -1;
                if (niceCount1 == 0x2000000) {
                    nice2 = (firstType & 0xff00) >> 8;
                }
                nice3 = secondType & 0xff;
                int i = -1;
                if (niceCount2 == 0x2000000) {
                    i = (secondType & 0xff00) >> 8;
                }
                // Each ordinal of the second word that is not yet held raises the count by one and
                // takes the second ordinal position.
                if (nice3 != nice1 && nice3 != nice2) {
                    niceCount1 += 0x1000000;
                    nice2 = nice3;
                }
                if (i != nice1 && i != nice2 && i != -1) {
                    niceCount1 += 0x1000000;
                    nice2 = i;
                }
                // More than two distinct tables collapse to a count of 4 without ordinals.
                if (niceCount1 > 0x2000000) {
                    type = 0x4000000;
                } else {
                    type = niceCount1 | nice1 | nice2 << 8;
                }
            } else {
                type = 0x4000000;
            }
        }
        return highBits | type;
    }

    /**
     * Adds a table count of one, so withFlagBit(3) gives 0x1000003, a one-table word for table 3.
     */
    final static int withFlagBit(int type) {
        return 0x1000000 + type;
    }

    final void setFlagBit(int type) {
        typeWord = 0x1000000 + type;
    }

    final static int lowByte(int type) {
        return type & 0xff;
    }

    final int getLowByte() {
        return typeWord & 0xff;
    }

    final boolean isNullType() {
        return typeCode <= 1;
    }

    final static boolean hasTopBits(int type) {
        return (type & 0xc0000000) != 0;
    }

    final boolean hasTopBits() {
        return (typeWord & 0xc0000000) != 0;
    }

    final static boolean isNegative(int type) {
        return type < 0;
    }

    final boolean isNegative() {
        return typeWord < 0;
    }

    /**
     * True when the table count is 2 or more.
     */
    final static boolean isObjectCategory(int type) {
        return (type & 0x7000000) >= 0x2000000;
    }

    final boolean isObjectCategory() {
        return (typeWord & 0x7000000) >= 0x2000000;
    }

    /**
     * Tests the lowest bit of the table-count field, the bit that setFlagBit adds.
     */
    final static boolean hasNullFlag(int type) {
        return (type & 0x1000000) != 0;
    }

    /**
     * isZeroValue ignores only the sign bit, while isZeroData also ignores bit 30.
     */
    final static boolean isZeroValue(int type) {
        return (type & 0x7fffffff) == 0;
    }

    final static boolean isZeroData(int type) {
        return (type & 0x3fffffff) == 0;
    }

    final boolean hasNullFlag() {
        return (typeWord & 0x1000000) != 0;
    }

    final boolean isZeroData() {
        return (typeWord & 0x3fffffff) == 0;
    }

    final boolean isBlobType() {
        return typeCode == 14 || typeCode == 15;
    }

    final boolean isClobType() {
        return typeCode == 13 || typeCode == 15;
    }

    final boolean isIntegralType() {
        if (2 <= typeCode && typeCode <= 5) {
            return true;
        }
        if (typeCode == 10) {
            return true;
        }
        return false;
    }

    final boolean isExactIntegral() {
        if (2 <= typeCode && typeCode <= 5) {
            return true;
        }
        if (typeCode == 10) {
            return subType == 0;
        }
        return false;
    }

    final static boolean isTemporalCode(int code) {
        return code >= 13 && code <= 15;
    }

    final static boolean isNumericCode(int code) {
        return 2 <= code && code <= 10;
    }

    final boolean isNumeric() {
        return 2 <= typeCode && typeCode <= 10;
    }

    final boolean isNumericOrNull() {
        return typeCode <= 10;
    }

    final boolean isBoolean() {
        return typeCode == 16;
    }

    final boolean isNotSpecial() {
        return typeCode != 12 && typeCode != 17 && typeCode != 11;
    }

    final boolean isStringType() {
        return typeCode == 12;
    }

    /**
     * Null types match any code; codes -5, -4, -3 and -2 stand for the groups tested by
     * isTemporalCode, isNumeric, isIntegralType and isExactIntegral.
     */
    final boolean matchesTypeCode(int code) {
        if (typeCode <= 1) {
            return true;
        }

        switch (code) {
        case -5:
            return isTemporalCode(typeCode);
        case -4:
            return isNumeric();
        case -3:
            return isIntegralType();
        case -2:
            return isExactIntegral();
        default:
            return typeCode == code;
        }
    }

    void setTypeInfo(int code, int flags, int scale) {
        typeWord = flags;
        typeCode = code;
        subType = scale;
        category = categoryOf(code);
    }

    void setTypeCode(int code, int flagBit) {
        typeWord = flagBit;
        typeCode = code;
        subType = 0;
        category = categoryOf(code);
    }

    /**
     * Changes only the code and category, leaving typeWord and subType as they were.
     */
    void setType(int code) {
        typeCode = code;
        category = categoryOf(code);
    }

    final void copyFrom(TypeInfo src) {
        typeWord = src.typeWord;
        typeCode = src.typeCode;
        subType = src.subType;
        category = src.category;
    }

    /**
     * Codes 6 and 7 map to -4, codes 2 to 5 and 10 map to -3, codes 13 to 15 map to -5, and every
     * other code is its own category.
     */
    final int categoryOf(int code) {
        switch (code) {
        default:
            return code;
        case 6:
        case 7:
            return -4;
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
            return -3;
        case 13:
        case 14:
        case 15:
            return -5;
        }
    }

    /**
     * The table ordinal held in the low byte of a flag word.
     */
    final static int tableIndex(int type) {
        return type & 0xff;
    }

    /**
     * One table, and neither an outer reference nor a subquery.
     */
    final static boolean isPrimary(int type) {
        return (type & 0x7000000) == 0x1000000 && (type & 0x50000000) == 0;
    }

    /**
     * An outer reference or an aggregate, which can only be tested after the rows are joined.
     */
    final static boolean isDeferred(int type) {
        return (type & 0x60000000) != 0;
    }

    /**
     * One table and none of the top flag bits.
     */
    final static boolean isIndexable(int type) {
        return (type & 0x7000000) == 0x1000000 && (type & 0xf0000000) == 0;
    }

    TypeInfo(int flags, int code, int scale) {
        typeWord = flags;
        typeCode = code;
        // A scale is kept only for code 10, the one code isExactIntegral checks it for.
        subType = (code == 10) ? scale : 0;
        category = categoryOf(code);
    }

    TypeInfo() {
    }
}
