/*
 * Delegate that captures a single request rather than sending it: a stub using it marshals its
 * arguments into the CDR stream given to the constructor, while the operation name and oneway flag
 * are recorded.
 */
package com.borland.vbroker.notify;

final public class RequestHolder
    extends com.inprise.vbroker.orb.DelegateImpl
{
    RequestHolder(com.inprise.vbroker.orb.ORB orb,
                 String rep_id,
                 com.inprise.vbroker.orb.CDROutputStream output) {
        super(true);
        _rep_id = rep_id;
        _output = output;
        _orb = orb;
        _invoked = false;
    }

    boolean invoked() { return _invoked; }
    String  operation() { return _operation; }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object obj,
                                                       String operation,
                                                       boolean responseExpected) {
        // Once invoke has run, any further request throws, so each holder serves one call.
        if(_invoked)
            throw new org.omg.CORBA.BAD_INV_ORDER();
        if(PSAImpl.debug)
            System.out.println("request(" + operation + ", " + responseExpected + ") on request holder");
        _operation = operation;
        _oneway = !responseExpected;
        return _output;
    }

    /**
     * The os argument is not read; the marshalled data stays in the constructor's stream. Oneway
     * calls get null, and two-way calls get an input stream over a static buffer shared by all
     * holders.
     */
    public org.omg.CORBA.portable.InputStream invoke(org.omg.CORBA.Object obj,
                                      org.omg.CORBA.portable.OutputStream os) {
        _invoked = true;
        if(_oneway)
            return null;
        if(PSAImpl.debug)
            System.out.println("invoke on request holder");
        org.omg.CORBA.portable.InputStream is = _orb.create_input_stream(_buf);
        return is;
    }

    public boolean is_a(org.omg.CORBA.Object proxy, String repId) {
        if(PSAImpl.debug)
            System.out.println("is_a(" + repId + ") on request holder");
        // Answers only for the repository id given at construction, without any remote call.
        return repId.equals(_rep_id);
    }

    public boolean is_local(org.omg.CORBA.Object obj) {
        if(PSAImpl.debug)
            System.out.println("is_local() on request holder");
        // Always false, so stubs take the marshalling path that goes through request and invoke.
        return false;
    }

    private com.inprise.vbroker.orb.CDROutputStream _output;
    private com.inprise.vbroker.orb.ORB _orb;
    private String _operation;
    private String _rep_id;
    private boolean _invoked;
    private boolean _oneway;

    private static byte[] _buf = new byte[8]; // make all zeros
}
