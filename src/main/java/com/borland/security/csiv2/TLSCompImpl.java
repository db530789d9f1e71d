package com.borland.security.csiv2;

import com.inprise.vbroker.CORBA.portable.InputStream;
import com.inprise.vbroker.CORBA.portable.OutputStream;
import com.inprise.vbroker.IOP.ComponentValue;
import com.inprise.vbroker.IOP.EntityRegistry;
import com.inprise.vbroker.IOP.TaggedComponent;
import com.inprise.vbroker.orb.ORB;

import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;

/**
 * The TLSCompImpl class represents the TLS_SEC_TRANS IOR
 * component value.
 */
public class TLSCompImpl
    extends MechanismImpl
    implements TLSComponentValue
{

    private ORB _orb;
    private TransportAddress[] _addresses;

    /**
     * Constructor with target supports, requires, and addresses
     */
    public TLSCompImpl(ORB orb,
                       short target_supports,
                       short target_requires,
                       TransportAddress[] addresses)
    {
        super(target_supports, target_requires);
        _addresses = addresses;
        _orb = orb;
    }

    /**
     * Decodes the value from a TLS_SEC_TRANS tagged component
     */
    public TLSCompImpl(ORB orb, EntityRegistry reg, TaggedComponent comp)
    {
        super((short)0,(short)0);
        _orb = orb;

        // The tag is checked before any decoding so a foreign component never reaches the
        // TLS_SEC_TRANS reader.
        if (comp.tag != tag())
            throw new BAD_PARAM("Component is not a TLS_SEC_TRANS component");

        InputStream in =
            (InputStream) orb.create_input_stream(comp.component_data);
        // The first encoded boolean selects the byte order of the rest of the encapsulation;
        // toTaggedComponent writes false here.
        in.byteOrder(in.read_boolean());

        TLS_SEC_TRANS tlstrans = TLS_SEC_TRANSHelper.read(in);
        target_supports(tlstrans.target_supports);
        target_requires(tlstrans.target_requires);
        in.destroy();
        // The stream is destroyed before the addresses are stored; the decoded array is kept
        // without copying.
        _addresses = tlstrans.addresses;
    }

    public String[] _truncatable_ids()
    {
        return new String[]{"IDL:borland.com/csiv2/ASMechValue:1.0"};
    }

    /**
     * Return the addresses set in the IOR component
     */
    public TransportAddress[] addresses()
    {
        return _addresses;
    }

    /**
     * Return the tag in an IOR component wrapped in value type
     */
    public int tag()
    {
        // Both the decoding constructor and matchesTemplate compare against this tag.
        return 36;
    }

    /**
     * Provide human readable string of the content of this mechanism
     */
    public String prettyPrint()
    {
        StringBuffer buf = new StringBuffer();

        buf.append( "TAG_TLS_SEC_TRANS {" );
        buf.append( " Supports = " + target_supports());
        buf.append( " Requires = " + target_requires());
        buf.append( "\n Addresses = {\n" );

        for( int c = 0; c < _addresses.length; c++ )
        {

            // Ports are printed through fix so values above 32767 appear as positive numbers.
            buf.append( "   " + _addresses[c].host_name +
                        ":" + fix( _addresses[c].port) +
                        " \n" );
        }

        buf.append( "}\n" );

        return buf.toString();
    }

    /**
     * Return the IOR component in form suitable for a IOR profile.
     * Based on the values set through the constructor, or one
     * of the accessors.
     */
    public TaggedComponent toTaggedComponent()
    {
        OutputStream out =
            (OutputStream) _orb.create_cdr_output_stream();
        // Leading byte-order flag of the encapsulation; false is big-endian, matching what the
        // decoding constructor reads first.
        out.write_boolean( false );

        TLS_SEC_TRANSHelper.write( out, new TLS_SEC_TRANS( target_supports(),
                                                           target_requires(),
                                                           _addresses ) );
        try
            {
                TaggedComponent comp = new TaggedComponent( tag(), out.toByteArray());
                return comp;
            }
        finally
            {
                // The stream is released even if building the component throws; the byte array has
                // already been copied out.
                out.destroy();
            }
    }

    public ComponentValue copy()
    {
        // Returns this same instance, not a new one, so changes to the shared addresses array are
        // seen through both.
        return (ComponentValue) this;
    }

    public boolean matchesTemplate(ComponentValue comp)
    {
        if (comp.tag() != tag())
            return false;
        if (!(comp instanceof TLSCompImpl))
            return false;

        // Two components match only when their encoded bytes are identical, so address order and
        // every field matter.
        return Arrays.equals(toTaggedComponent().component_data,
                             ((TLSCompImpl)comp).toTaggedComponent().component_data);
    }


    public int hashCode()
    {
        // XOR of the encoded bytes, consistent with equals since equal encodings give equal codes;
        // every call re-encodes the component.
        int code = 0;
        TaggedComponent comp = toTaggedComponent();
        for (int i = 0; i < comp.component_data.length; i++)
            code ^= comp.component_data[i];
        return code;
    }

    public boolean equals( Object other )
    {
        if( other != null )
        {
            if( this == other )
                return true;
            if( other instanceof TLSCompImpl )
                return Arrays.equals( toTaggedComponent().component_data,
                                      ((TLSCompImpl)other).toTaggedComponent().component_data );
        }
        return false;
    }

    /**
     * Check to see if the host and port matches
     * any in the TLS addresses list
     */
    public boolean contains (String host, int port)
    {
        // Host names compare exactly and case-sensitively; the port is widened so a wire value of
        // -1 matches 65535.
        for ( int i = 0;i < _addresses.length; i++){

            if (_addresses[i].host_name.equals( host ) &&
                port == fix(_addresses[i].port))
                return true;
        }
        return false;
    }

    // ports are unsigned shorts on the wire
    private static int fix(short x) {return (x < 0 ? x + 65536: x);}

}
