package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A byte field of at most maxInline bytes, in the long form: 0x10 and a two-byte length, then the
 * bytes; a longer value of a table's row goes to the table's blobs, and the row keeps its blob
 * header. It keeps BINARY and INPUTSTREAM values, and OBJECT values in their serialized form.
 */
class BinaryElement extends BlobKeyElement {
  private final int dataType;
  private int maxInline;

  BinaryElement(int dataType, int maxInline) {
    super(maxInline);
    this.dataType = dataType;
    this.maxInline = maxInline;
  }

  int getValueSize() {
    // The room a value takes in the row: a code byte, two length bytes and maxInline bytes.
    return maxInline + 3;
  }

  void setMaxInline(int maxInline) {
    this.maxInline = maxInline;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    byte[] value;
    int length;
    // A type-17 value is stored in its Java-serialized form. The length of that form decides
    // between inline and blob.
    if (dataType == 17) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        ObjectOutputStream o = new ObjectOutputStream(out);
        o.writeObject(variant.getObject());
        o.close();
      }
      catch (IOException ex) {
        DataStoreException.throwWriteBlockError(ex.getMessage());
      }
      value = out.toByteArray();
      length = value.length;
    }
    else {
      value = variant.getByteArray();
      length = variant.getArrayLength();
    }
    // Only a value longer than maxInline goes to a blob, and only when the cursor has a blob
    // store.
    BlobHolder blobs = length > maxInline ? blobs() : null;
    if (blobs != null)
      return storeBlob(blobs, index, value, length);
    byte[] b = cursor.buffer;
    b[index] = 16;
    // The length is two bytes, so an inline value holds at most 65535 bytes.
    Packer.packShort(b, index + 1, length);
    System.arraycopy(value, 0, b, index + 3, length);
    return length + 3;
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    byte[] value;
    int length;
    if (isBlob(bytes, pos)) {
      value = readBlob(bytes, pos);
      length = value.length;
    }
    else {
      length = Packer.unpackUnsignedShort(bytes, pos);
      value = new byte[length];
      System.arraycopy(bytes, pos + 3, value, 0, length);
    }
    if (dataType == 17) {
      try {
        variant.setObject(new ObjectInputStream(new ByteArrayInputStream(value)).readObject());
      }
      catch (IOException | ClassNotFoundException ex) {
        DataStoreException.throwReadBlockError(ex.getMessage());
      }
    }
    else
      variant.setByteArray(dataType == 12 ? 12 : 18, value, length);
    // Returns the bytes consumed in the row: the blob header's length, or 3 + length for an inline
    // value.
    return isBlob(bytes, pos) ? Packer.getBlobHeaderLength(bytes, pos) : length + 3;
  }
}
