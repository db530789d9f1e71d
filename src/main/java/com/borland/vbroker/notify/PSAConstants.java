/*
 * Integer codes for the notify package: handler kinds, the subscribe and publish directions
 * SubjectConnectDesc encodes, and event shapes, one of which Init writes into dispatcher keys.
 */
package com.borland.vbroker.notify;

interface PSAConstants
    extends com.inprise.vbroker.orb.Constants
{
    public static final int TYPED_CONSUMER_HANDLER = 0;
    public static final int TYPED_SUPPLIER_HANDLER = 1;
    public static final int EVENT_DISPATCHER = 2;

    public static final int SUBSCRIBE_DESC = 0;
    public static final int PUBLISH_DESC = 1;

    public static final int VCT_ANY_EVENT = 0;
    public static final int VCT_STRUCTURED_EVENT = 1;
    public static final int VCT_SEQUENCE_EVENT = 2;
}
