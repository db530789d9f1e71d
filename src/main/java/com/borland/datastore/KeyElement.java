/*
 * Encodes, decodes and measures one key or field value held in a byte buffer, with subclasses
 * supplying the type-specific getValueSize, storeValue and decodeValue. Every encoded value starts
 * with a header byte: bit 0x80 marks null (0xC0 assigned, 0x80 unassigned), bit 0x20 marks a short
 * form whose low five bits hold the length minus one, and bit 0x10 marks a long form with a
 * two-byte length after it. attach must run before any method that reads dataBlock. Many
 * non-abstract methods here are no-op or constant defaults for subclasses to override.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

abstract class KeyElement implements Cloneable {
	boolean open;
	int offset;
	int slot;
	int count;
	int flags;
	/**
	 * Starts at -99, outside every STATE_ value, until setState assigns one.
	 */
	int state = -99;
	int type;
	int end;
	int start;
	byte[] buffer;
	int valueIndex;
	Cursor cursor;
	/**
	 * Taken from the cursor in attach; readValue, copyValue, getValueLength and setValueIndex all
	 * read through it, so each of them needs attach first.
	 */
	DataBlock dataBlock;
	int lengthBits;
	int header;
	int fieldIndex;
	static final int STATE_COUNT = 6;
	static final int STATE_AFTER = 2;
	static final int STATE_BEFORE = 1;
	static final int STATE_NONE = 0;
	static final int STATE_FIRST = 3;
	static final int STATE_LAST = 4;
	static final int FLAG_INVERT = 2;
	static final int FLAG_DESCENDING = 1;
	/** A string key of a case-insensitive sort: StringElement.foldCase folds its value. */
	static final int FLAG_CASE = 8;

	abstract int getValueSize();

	abstract int storeValue(int index, Variant variant);

	abstract int decodeValue(byte[] bytes, int pos,
			Variant variant);

	boolean isOpen() {
		return open;
	}

	void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * Copies length bytes starting at dataBlock.offset into bytes at pos; the caller supplies the
	 * length, for example from getValueLength.
	 */
	void copyValue(byte[] bytes, int pos, int length) {
		System.arraycopy(dataBlock.bytes, dataBlock.offset, bytes,
				pos, length);
	}

	int getValueLength() {
		return getEncodedLength(dataBlock.bytes, dataBlock.offset);
	}

	// Rewrites the value at pos inverted and right-aligned to the full value size.
	final int packRun(byte[] bytes, int pos, int length) {
		byte first = bytes[pos];
		if ((first & 0x80) == 128) {
			bytes[(pos + 1)] = ((byte) (bytes[pos] ^ 0xFFFFFFFF));
			bytes[pos] = 33;
			return 2;
		}
		// The long form has a three-byte header and the short form a one-byte header, so
		// headerLength decides where the body begins.
		boolean longHeader = (first & 0x10) != 0;
		int size = getValueSize();
		// Example: with size 8 and a four-byte short value, the three body bytes land inverted at
		// pos+5..pos+7, the header becomes 0x27, and pos+1..pos+4 become 0xFF; this needs length
		// no larger than size and room for size bytes from pos.
		int shift = size - length;
		int headerLength = longHeader ? 3 : 1;
		int remaining = length - headerLength + 1;

		int src = pos + length;
		// Copies the body backwards from its last byte, moving each byte shift places right; going
		// backwards keeps unread bytes from being overwritten when shift is smaller than the body.
		while (--remaining > 0) {
			src--;
			bytes[(src + shift)] = ((byte) (bytes[src] ^ 0xFFFFFFFF));
		}
		// src now points where the moved body begins, which bounds the 0xFF fill below.
		src += shift;

		int out = pos;
		if (size > 32) {
			int storedLength = size - 3;
			bytes[out] = 16;
			// Sets 0x40 only when the old header lacked it, so that bit flips along with the
			// inverted body.
			if ((first & 0x40) == 0) {
				bytes[out] |= 0x40;
			}
			out++;
			bytes[out] = ((byte) (storedLength >> 8));
			out++;
			bytes[out] = ((byte) (storedLength & 0xFF));
		} else {
			bytes[out] = ((byte) (0x20 | size - 1));
			if ((first & 0x40) == 0) {
				bytes[out] |= 0x40;
			}
		}

		while (++out < src) {
			bytes[out] = -1;
		}
		return size;
	}

	static final void invertBytes(byte[] bytes, int pos,
			int length) {
		int limit = pos + length;
		for (int j = pos; j < limit; j++)
			bytes[j] = ((byte) (bytes[j] ^ 0xFFFFFFFF));
	}

	void setPending(boolean pending) {
	}

	/**
	 * Sets the width of a variable-width element; fixed-size elements keep theirs.
	 */
	void setMaxInline(int maxInline) {
	}

	boolean isVariable() {
		return false;
	}

	final int writeNull(byte[] bytes, int pos,
			Variant variant) {
		if (variant.isAssignedNull())
			bytes[pos] = -64;
		else {
			bytes[pos] = -128;
		}
		// With both FLAG_DESCENDING and FLAG_INVERT set, the null byte is inverted into pos+1 and
		// pos gets 33, a short header whose length works out to (33 & 0x1F) + 1 = 2, matching the
		// return value.
		if ((flags & 0x3) == 3) {
			bytes[(pos + 1)] = ((byte) (bytes[pos] ^ 0xFFFFFFFF));
			bytes[pos] = 33;
			return 2;
		}
		return 1;
	}

	final void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns false and sets the variant to assigned or unassigned null when header bit 0x80 is
	 * set; otherwise it decodes from dataBlock.base + index. lengthBits keeps the header's low
	 * five bits in both cases.
	 */
	final boolean readValue(int index, Variant variant) {
		header = dataBlock.getHeader(index);
		lengthBits = (header & 0x1F);
		if ((header & 0x80) != 0) {
			if ((header & 0xC0) == 192)
				variant.setAssignedNull();
			else {
				variant.setUnassignedNull();
			}
			return false;
		}
		decodeValue(dataBlock.bytes, dataBlock.base + index, variant);
		return true;
	}

	Locale getLocale() {
		return null;
	}

	BlobStream openBlob(byte[] bytes, int pos,
			boolean create, int mode) {
		return null;
	}

	void resetBlob(byte[] bytes, int pos) {
	}

	/**
	 * readLength runs only for its effect on lengthBits; the base readLength changes nothing, so
	 * here the result is whatever readValue last stored.
	 */
	final int getFieldLength(int index) {
		readLength(index, null);
		return lengthBits;
	}

	int readLength(int index, Variant variant) {
		return -1;
	}

	int copyTo(KeyElement target, byte[] source,
			int sourcePos, boolean invert, byte[] dest,
			int destPos) {
		return 0;
	}

	int writeLong(byte[] bytes, int pos, long value) {
		return 0;
	}

	long getLongValue(int index) {
		return 0L;
	}

	/**
	 * KeyElement implements Cloneable, so super.clone does not throw here; the copy is shallow and
	 * shares buffer, cursor and dataBlock with the original.
	 */
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	int getHeaderByte(byte[] bytes, int pos) {
		return bytes[pos];
	}

	/**
	 * Counts the bytes the value at pos takes, header included: 1 for null, the low five bits plus
	 * one for the short form (0x25 gives 6), the two length bytes plus three for the long form,
	 * and the blob header length from Packer otherwise.
	 */
	int getEncodedLength(byte[] bytes, int pos) {
		byte b = bytes[pos];
		if ((b & 0x80) != 0)
			return 1;
		if ((b & 0x20) == 32)
			return (b & 0x1F) + 1;
		if ((b & 0x10) == 16)
			return ((bytes[(pos + 1)] & 0xFF) << 8
					| bytes[(pos + 2)] & 0xFF) + 3;
		return Packer.getBlobHeaderLength(bytes, pos);
	}

	boolean isEmptyAt(byte[] bytes, int pos) {
		return false;
	}

	/**
	 * Records the index, seeks dataBlock there and returns the encoded length of the value at the
	 * resulting offset.
	 */
	int setValueIndex(int valueIndex) {
		this.valueIndex = valueIndex;
		dataBlock.seek(valueIndex, 14);
		return getEncodedLength(dataBlock.bytes, dataBlock.offset);
	}

	boolean isLargeValue() {
		return false;
	}

	boolean isStale() {
		return false;
	}

	boolean isPacked() {
		return false;
	}

	/**
	 * (type & 0x30) == 16 selects the long form only when 0x20 is clear; start points past the
	 * header, and end holds the body length, not an index.
	 */
	void readHeader(byte[] bytes, int pos, int length) {
		type = bytes[pos];
		if ((type & 0x30) == 16) {
			start = (pos + 3);
			end = (length - 3);
		} else {
			start = (pos + 1);
			end = (length - 1);
		}
	}

	int readAndDecode(byte[] bytes, int pos,
			Variant variant) {
		// Keeps the source array so later reads can use the same bytes that start and end refer
		// to.
		buffer = bytes;
		int length = decodeValue(bytes, pos, variant);
		readHeader(bytes, pos, length);
		return length;
	}

	void setFieldCount(int fieldCount) {
	}

	final void attach(Cursor cursor) {
		this.cursor = cursor;
		dataBlock = cursor.getDataBlock();
	}

	int getFieldLength() {
		return getValueSize();
	}

	/**
	 * flags starts at 4, which has none of FLAG_DESCENDING, FLAG_INVERT or FLAG_CASE set, and
	 * offset starts at -1.
	 */
	KeyElement() {
		flags = 4;

		offset = -1;
	}

	boolean isReadOnly() {
		return false;
	}

	// SQL cursor part: QUERY

	/** While set, the field reads as null (the null side of an outer join). */
	boolean nulled;
	/** The generation of the row the value was computed for. */
	int size;

	void setNull(boolean nulled) {
		this.nulled = nulled;
	}

	int getMaxWidth() {
		return getValueSize();
	}

	int bufferSize() {
		return getValueSize();
	}

	int fieldLength(byte[] bytes, int pos) {
		return getEncodedLength(bytes, pos);
	}
}
