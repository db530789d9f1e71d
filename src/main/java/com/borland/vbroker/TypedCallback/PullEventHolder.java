/*
 * Streamable box for a PullEvent reference, used for out and inout parameters; _read replaces
 * value with PullEventHelper.read, and writing and the TypeCode also go through the helper.
 */
package com.borland.vbroker.TypedCallback;

/**
 * PullEventHolder generated from IDL interface "PullEvent"
 *
 */

final public class PullEventHolder
    implements org.omg.CORBA.portable.Streamable
{
    public PullEvent value;

    public
    PullEventHolder() {}

    public
    PullEventHolder(final PullEvent value) {
        this.value = value;
    }

    public void _read(final org.omg.CORBA.portable.InputStream in) {
        this.value = PullEventHelper.read(in);
    }

    public void _write(final org.omg.CORBA.portable.OutputStream out) {
        PullEventHelper.write(out, this.value);
    }

    public org.omg.CORBA.TypeCode _type() {
        return PullEventHelper.type();
    }
}
