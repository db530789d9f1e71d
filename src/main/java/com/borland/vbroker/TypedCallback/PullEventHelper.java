/*
 * Converts generic CORBA references to typed PullEvent references, marshals them to and from CDR
 * streams and Any values, and supplies the interface's repository id and TypeCode. Narrowing is
 * the hub: read, extract and the POA's _this all pass through it. A reference of another class is
 * wrapped by copying its delegate into a fresh _PullEventStub.
 */
package com.borland.vbroker.TypedCallback;

/**
 * PullEventHelper generated from IDL interface "PullEvent"
 *
 */

public final class PullEventHelper
{
    // narrow from an expected exact type
    public static PullEvent narrow(final org.omg.CORBA.Object obj) {
        return narrow(obj, false);
    }
    // narrow from an expected super type
    public static PullEvent unchecked_narrow(final org.omg.CORBA.Object obj) {
        return narrow(obj, true);
    }

    /**
     * Returns null for null and an existing PullEvent unchanged. Otherwise the checked form asks
     * the object via _is_a and throws BAD_PARAM on a no, while the unchecked form skips that round
     * trip. The new stub shares the source's delegate, so both route calls the same way.
     */
    private static PullEvent narrow(final org.omg.CORBA.Object obj, final boolean unchecked) {

        if (obj == null)
            return null;
        if (obj instanceof PullEvent)
            return (PullEvent) obj;
        if (!unchecked && !obj._is_a(PullEventHelper.id()))
            throw new org.omg.CORBA.BAD_PARAM();

        final org.omg.CORBA.portable.ObjectImpl objImpl = (org.omg.CORBA.portable.ObjectImpl)(obj);
        final _PullEventStub stub = new _PullEventStub();

        stub._set_delegate(objImpl._get_delegate());
        return stub;
    }

    public java.lang.Object read_Object(org.omg.CORBA.portable.InputStream in) {
        return read(in);
    }

    public void write_Object(org.omg.CORBA.portable.OutputStream out, java.lang.Object value) {
        // Because instanceof is false for null, this instance method rejects a null value with
        // BAD_PARAM, whereas the static write accepts null.
        if (!(value instanceof PullEvent))
            throw new org.omg.CORBA.BAD_PARAM();
        write(out, (PullEvent) value);
    }

    public java.lang.String get_id() {
        return id();
    }

    public org.omg.CORBA.TypeCode get_type() {
        return type();
    }

    public static org.omg.CORBA.TypeCode type() {
        // Builds the TypeCode once, locking on the TypeCode Class object; the inner null test
        // keeps a thread that waited on the lock from building a second one.
        if (_type == null) {
            final Class thisClass = typeCodeClass == null ? (typeCodeClass = loadClass("org.omg.CORBA.TypeCode")) : typeCodeClass;
            synchronized (thisClass) {
                if (_type == null)
                    _type = _orb().create_interface_tc(PullEventHelper.id(), "PullEvent");
            }
        }
        return _type;
    }

    public static String id() {
        return "IDL:borland.com/TypedCallback/PullEvent:1.0";
    }
    // initialize TypeCode lazily
    private static org.omg.CORBA.TypeCode _type;

    private static org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    private static boolean _initializing = false;

    public static PullEvent read(final org.omg.CORBA.portable.InputStream in) {

        // Narrows without an _is_a check, taking the stream's reference as a PullEvent; the stub
        // class is loaded on first use and cached in pullEventStubClass.
        final PullEvent result = narrow((in).read_Object(pullEventStubClass == null ? (pullEventStubClass = loadClass("com.borland.vbroker.TypedCallback._PullEventStub")) : pullEventStubClass), true);
        return result;
    }
    static Class pullEventStubClass;
    static Class typeCodeClass;

    public static void write(final org.omg.CORBA.portable.OutputStream out, final PullEvent value) {

        // Null passes through; any other value must be an ObjectImpl or BAD_PARAM is thrown.
        if (value != null && !(value instanceof org.omg.CORBA.portable.ObjectImpl))
            throw new org.omg.CORBA.BAD_PARAM();

        (out).write_Object(value);
    }

    public static void insert(final org.omg.CORBA.Any any, final PullEvent value) {

        any.insert_Object(value, type());
    }

    public static PullEvent extract(final org.omg.CORBA.Any any) {

        return narrow(any.extract_Object());
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
