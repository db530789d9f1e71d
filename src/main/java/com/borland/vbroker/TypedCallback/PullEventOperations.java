package com.borland.vbroker.TypedCallback;

/**
 * PullEventOperations generated from IDL interface "PullEvent"
 *
 */

public interface PullEventOperations
{
    /**
     * The_data travels as an object reference; data_is_any is passed through to the servant
     * unchanged.
     */
    void pull_typed_event(
        org.omg.CORBA.Object the_data,
        boolean data_is_any
    );
}
