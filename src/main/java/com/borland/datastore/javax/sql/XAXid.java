/*
 * Holds an XA transaction id (a format id, a branch qualifier and a global transaction id) and
 * converts it to and from a packed byte layout. The layout is a four-byte format id at offset 0, a
 * two-byte branch length at 4, the branch bytes from 6, a two-byte global-id length, and then the
 * global-id bytes. equals compares against any Xid implementation field by field. describe reduces
 * the packed form of an Xid to a short hex tag.
 */
package com.borland.datastore.javax.sql;

import com.borland.datastore.Packer;

import javax.transaction.xa.Xid;

public class XAXid
    implements Xid {
  byte[] globalTransactionId;
  int formatId;
  byte[] branchQualifier;

  public boolean equals(Object o) {
    if (o == this)
      return true;
    Xid xx = (Xid) o;
    if (formatId != xx.getFormatId())
      return false;
    if (!arraysEqual(branchQualifier, xx.getBranchQualifier()))
      return false;
    if (!arraysEqual(globalTransactionId, xx.getGlobalTransactionId()))
      return false;
    return true;
  }

  private final boolean arraysEqual(byte[] b1, byte[] b2) {
    // Both arrays must be non-null. A null array on either side makes the length read throw
    // NullPointerException.
    if (b1.length != b2.length)
      return false;
    int ii = b1.length;
    int jj = -1;
    while (++jj < ii)
      if (b1[jj] != b2[jj])
        return false;
    return true;
  }

  public byte[] getGlobalTransactionId() {
    return globalTransactionId;
  }

  public int getFormatId() {
    return formatId;
  }

  public byte[] getBranchQualifier() {
    return this.branchQualifier;
  }

  static final String describe(Xid xid) {
    StringBuffer xidtxt = new StringBuffer();
    byte[] aa = toByteArray(xid);
    int sum = 0;
    int hash = 0;
    for (int i = 0; i < aa.length; ++i) {
      int bb = aa[i] & 0xFF;
      sum += bb;
      hash ^= bb;
    }
    // Length, byte sum and byte xor are packed into one int. For example, 10 bytes with sum 500
    // (0x1F4) and xor 3 give 0x0A000000 | 0x1F400 | 0x3, which prints as "a01f403". The sum is not
    // masked, so a large sum can spill into the length bits.
    xidtxt.append(Integer.toHexString((aa.length << 24) | (sum << 8) | (hash)));
    return xidtxt.toString();
  }

  public static byte[] toByteArray(Xid xx) {
    byte[] branchqual = xx.getBranchQualifier();
    int frmt = xx.getFormatId();
    byte[] tranid = xx.getGlobalTransactionId();
    // The 8 header bytes are 4 for the format id plus 2 for each length short.
    byte[] aa = new byte[8 + branchqual.length + tranid.length];
    Packer.packInt(aa, 0, frmt);
    Packer.packShort(aa, 4, branchqual.length);
    System.arraycopy(branchqual, 0, aa, 6, branchqual.length);
    Packer.packShort(aa, 6 + branchqual.length, tranid.length);
    System.arraycopy(tranid, 0, aa, 8 + branchqual.length, tranid.length);
    return aa;
  }

  public XAXid(byte[] aa, int offset) {
    formatId = Packer.unpackInt(aa, offset);
    int ii = Packer.unpackShort(aa, offset + 4);
    branchQualifier = new byte[ii];
    System.arraycopy(aa, offset + 6, branchQualifier, 0, ii);
    // The global-id length short sits right after the branch bytes, so its offset depends on the
    // branch length just read.
    ii = Packer.unpackShort(aa, offset + 6 + ii);
    globalTransactionId = new byte[ii];
    System.arraycopy(aa, offset + 8 + branchQualifier.length, globalTransactionId, 0, ii);
  }

  public XAXid(int formatId,
                byte[] branchQualifier,
                byte[] globalTransactionId) {
    this.formatId = formatId;
    this.branchQualifier = branchQualifier;
    this.globalTransactionId = globalTransactionId;
  }

}
