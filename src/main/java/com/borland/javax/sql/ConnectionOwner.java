package com.borland.javax.sql;

import java.sql.SQLException;

/**
 * The pool side of a DelegateConnection: told when its user closes the connection.
 */
interface ConnectionOwner
{
    /**
     * Can throw, so returning the connection to its owner may fail.
     */
    void connectionClosed() throws SQLException;
}
