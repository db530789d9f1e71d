/*
 * Holds a subscribe or publish descriptor and converts it to and from a byte array through CDR
 * streams. encode writes two magic octets, a byte-order flag, the direction flag, timestamp,
 * interface and delivery schemes, proxy reference, handler id, typed subject reference and a
 * length-prefixed object key. decode expects exactly this order and fills the fields back in.
 */
package com.borland.vbroker.notify;

import com.inprise.vbroker.PortableServerExt.SubjectDeliveryScheme;
import com.inprise.vbroker.PortableServerExt.SubjectDeliverySchemeHelper;
import com.inprise.vbroker.PortableServerExt.SubjectInterfaceScheme;
import com.inprise.vbroker.PortableServerExt.SubjectInterfaceSchemeHelper;

import org.omg.CORBA.ORB;

final public class SubjectConnectDesc
    implements PSAConstants
{
    public SubjectConnectDesc() {}

    public SubjectConnectDesc(
                             int visDescType, /* SUBSCRIBE_DESC or PUBLISH_DESC */
                             int timestamp,
                             SubjectInterfaceScheme interface_scheme,
                             SubjectDeliveryScheme delivery_scheme,
                             org.omg.CORBA.Object proxy
                             )
    {
        this.visDescType = visDescType;
        this.timestamp = timestamp;
        this.interface_scheme = interface_scheme;
        this.delivery_scheme = delivery_scheme;
        this.proxy = proxy;
    }

    /**
     * Neither constructor sets handler_id or typed_subject, so unless package code assigns them
     * they are written as 0 and null.
     */
    protected byte[] encode(ORB orb)
    {
        com.inprise.vbroker.orb.CDROutputStream out =
            (com.inprise.vbroker.orb.CDROutputStream)orb.create_output_stream();
        out.write_octet_array("VB".getBytes(), 0, 2); // magic
        out.write_boolean(false); // big-endian
        out.write_boolean(visDescType == PUBLISH_DESC);
        out.write_long(timestamp);
        SubjectInterfaceSchemeHelper.write(out, interface_scheme);
        SubjectDeliverySchemeHelper.write(out, delivery_scheme);
        out.write_Object(proxy);
        out.write_long(handler_id);
        out.write_Object(typed_subject);
        // A null key and an empty key both encode as length 0 with no octets after it.
        if (object_key == null || object_key.length == 0)
            out.write_long(0);
        else {
            out.write_long(object_key.length);
            out.write_octet_array(object_key, 0, object_key.length);
        }
        return out.toByteArray();
    }

    protected void decode(ORB orb, byte[] buf)
    {
        // Rejects buffers under 20 bytes or whose first two bytes differ from the constants
        // checked here for the magic slot; the ORB passed in must be an ORBSingleton for the cast
        // below.
        if (buf.length < 20 || buf[0] != 0x56 || buf[1] != 0x42)
            throw new org.omg.CORBA.BAD_PARAM();
        com.inprise.vbroker.orb.CDRInputStream in =
                (com.inprise.vbroker.orb.CDRInputStream)((com.inprise.vbroker.orb.ORBSingleton) orb).create_input_stream(buf);
        try {
            in.skip(2L);
            // The flag read here sets the stream's byte order for every later field.
            in.byteOrder(in.read_boolean());
            visDescType = in.read_boolean() ? PUBLISH_DESC : SUBSCRIBE_DESC;
            timestamp = in.read_long();
            interface_scheme = SubjectInterfaceSchemeHelper.read(in);
            delivery_scheme = SubjectDeliverySchemeHelper.read(in);
            proxy = in.read_Object();
            handler_id = in.read_long();
            typed_subject = in.read_Object();
            int key_len = in.read_long();
            // Bounding the length by the buffer size stops a corrupt value, say 5000 in a 200-byte
            // buffer, from allocating a large array; a zero or negative length leaves object_key
            // as it was.
            if (key_len > buf.length)
                throw new org.omg.CORBA.BAD_PARAM();
            if (key_len > 0) {
                object_key = new byte[key_len];
                in.read_octet_array(object_key, 0, key_len);
            }
        } catch (java.io.IOException ex) {
            if (((com.inprise.vbroker.orb.ORB) orb).debug)
                ex.printStackTrace();
            throw new org.omg.CORBA.BAD_PARAM(ex.toString());
        }
    }

    protected int visDescType; /* SUBSCRIBE_DESC or PUBLISH_DESC */
    protected int timestamp;
    protected SubjectInterfaceScheme interface_scheme;
    protected SubjectDeliveryScheme delivery_scheme;
    protected org.omg.CORBA.Object proxy;
    protected int handler_id;
    protected org.omg.CORBA.Object typed_subject;
    protected byte[] object_key;
}
