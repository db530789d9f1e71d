package com.borland.vbroker.TypedCallback;

import org.omg.CORBA.portable.IDLEntity;

/**
 * PullEvent generated from IDL interface "PullEvent"
 *
 */

public interface PullEvent
    extends org.omg.CORBA.Object, PullEventOperations, IDLEntity
{
}
