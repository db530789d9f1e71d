package com.borland.security.csiv2;

import com.inprise.vbroker.util.StringFunctions;

import java.util.Properties;

/**
This class provides implementation of the value
type ServerQoPConfig.

This class also provides an additional constructor,
which accepts a java Properties object and configures
a new instance of ServerQoPConfig based off of those
properties.
*/
public class ServerQoPConfigImpl extends ServerQoPConfig
{

   /**
   * Default constructor
   */
   public ServerQoPConfigImpl() { }

   /**
   * Creates a new instance of value type ServerQoPConfig.
   * Identity assertion can be switched off with the system property
   * "vbroker.security.supportIdentityAssertion".
   */
   public ServerQoPConfigImpl( boolean disable,
                               short transport,
                               boolean trustInClient,
                               AccessPolicyManager access_manager )
   {
       // A true trustInClient maps to requiredIdentityType 3 (UP_OR_PK), false to 0; the delegate
       // then derives trustInClient back from that value, so the two stay consistent.
       this( disable, transport, trustInClient? (short) 3 : (short) 0,
             true, null, access_manager);

       // The system property can only switch identity assertion off; any value other than "false"
       // (ignoring case and surrounding blanks) keeps the default of true.
       try {
           String tmpStr = System.getProperty( "vbroker.security.supportIdentityAssertion" );
           if (tmpStr != null && tmpStr.trim().equalsIgnoreCase("false")){
               supportIdentityAssertion = false;
           }
       }
       catch (SecurityException e) {
           // system property not readable, keep the default
       }
   }

   /**
   * Creates a new instance of value type ServerQoPConfig.
   */
   public ServerQoPConfigImpl( boolean disable,
                               short transport,
                               short requiredIdentityType,
                               boolean supportIdentityAssertion,
                               String [] realms,
                               AccessPolicyManager access_manager )
   {
     super();
     this.disable = disable;
     this.transport = transport;
     this.requiredIdentityType = requiredIdentityType;
     // trustInClient is never passed in here: it is true exactly when some identity type is
     // required, so a nonzero type always implies trust.
     this.trustInClient = ( requiredIdentityType != 0 );
     this.supportIdentityAssertion = supportIdentityAssertion;
     this.realms = realms;
     this.access_manager = access_manager;
   }

   /**
   Constructor that accepts a Properties object.  This
   constructor is intended to configure a new instance
   of ServerQoPConfig based on a user established set of
   desired ORB properties.  For the purposes of this
   constructor (and the document), properties names are
   assumed to be prefixed with "ejb.security" for ORB.

   The settable properties are:

   transportType - Optional: the transport type supported
       on this particular object.
       Possible values are:  "CLEAR_ONLY", "SECURE_ONLY", and "ALL".
       the default value is "SECURE_ONLY".

   disable - Optional: whether access policy manager should be disabled.
       This property is a boolean, possible values are:  "true" or "false".
       The default here is "false".

   authenticationType - Optional: the authentication type of the user.
       Possible values are: "UP" for the user/password type, "PK" for
       the public key type, "UP_OR_PK" and "UP_AND_PK".  By default
       no client identity is required.

   supportIdentityAssertion - Optional: A boolean property that determines if the ORB
       should support identity assertion.  The default is true.  The
       possible values are: "true" or "false".

   trustInClient - Optional: A boolean property that determines if the ORB
       should trust the remote ORB or not.  The default is false.
       The possible values are: "true" or "false".  This value is
       ignored if authenticationType is set.

   realms - Optional: zero or more realms.  The default is no realms.
       Realms define the set of authentication domains from which this
       server is willing to accept incoming client requests.  The format of
       realms are implementation specific.
       This property is a list of Strings delimited by whitespace or commas,
       "none" stands for an empty list.

   * @param props Properties object with security props to create new object
   */
   public ServerQoPConfigImpl (Properties props)
   {
     // Defaults are SECURE_ONLY transport, no required identity, identity assertion on, no realms
     // and no access manager; a null props leaves these unchanged.
     this (false, ServerQoPPolicyOperations.SECURE_ONLY, (short) 0,        //default values;
                                                         true, null, null);
     // 'this' has default values above

     if (props == null) return;

     Object tmpobj = null;

     // Anything other than "true" (ignoring case), including a malformed value, yields false.
     disable = (new Boolean( props.getProperty ("ejb.security.disable", "false")))
                .booleanValue ();

     String tmpVal = props.getProperty ("ejb.security.transportType");
     // An unrecognised transport name is ignored silently and the SECURE_ONLY default stays.
     if (tmpVal != null)
     {
       if (tmpVal.equalsIgnoreCase("CLEAR_ONLY")){
           transport = ServerQoPPolicyOperations.CLEAR_ONLY;
       }
       else if (tmpVal.equalsIgnoreCase("SECURE_ONLY")){
           transport = ServerQoPPolicyOperations.SECURE_ONLY;
       }
       else if (tmpVal.equalsIgnoreCase("ALL")){
           transport = ServerQoPPolicyOperations.ALL;
       }
     }

     String authType = props.getProperty("ejb.security.authenticationType");
     // Names match ignoring case; an unrecognised value leaves requiredIdentityType at 0, so the
     // trustInClient property below is consulted instead.
     if(authType != null){

       if (authType.equalsIgnoreCase("UP") ) {
           requiredIdentityType = 1;
       }
       else if (authType.equalsIgnoreCase("PK") ) {
           requiredIdentityType = 2;
       }
       else if (authType.equalsIgnoreCase("UP_OR_PK") ) {
           requiredIdentityType = 3;
       }
       else if (authType.equalsIgnoreCase("UP_AND_PK") ) {
           requiredIdentityType = 4;
       }
     }
     // An explicit authentication type wins over the trustInClient property, which is read only
     // when no type was recognised.
     if (requiredIdentityType > 0){
          trustInClient = true;
     }
     else {
         //Check to see if they old flag was set
         trustInClient = (new Boolean( props.getProperty ("ejb.security.trustInClient", "false")))
                            .booleanValue ();

         // The legacy flag alone maps to 3, the same value as UP_OR_PK, keeping the rule that
         // trust implies a nonzero identity type.
         if (trustInClient ){
           //Assume they meant AnyIdentityType
           requiredIdentityType = 3;
         }
     }

     String tmpSIA = props.getProperty( "ejb.security.supportIdentityAssertion");
     // Unlike the system property, the value is not trimmed here, so " false" leaves assertion
     // enabled.
     if (tmpSIA != null && tmpSIA.equalsIgnoreCase("false") ) {
         supportIdentityAssertion = false;
     }

     String realmsVal = props.getProperty ("ejb.security.realms");

     if (realmsVal != null)
     {
       // A blank value keeps realms null, which differs from "none": that gives an empty array.
       if( realmsVal.trim().length() == 0 ) {
           return;
       }
       else if (realmsVal.trim().equalsIgnoreCase("none")){
           realms = new String [0];
       }
       else {
           // Newline, tab, space and comma all separate realms, so "a, b" yields two entries.
           realms = StringFunctions.toStringArray( realmsVal.trim(), "\n\t ," );
       }
     }
   }
}
