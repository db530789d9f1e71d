package com.borland.javax.sql;

import java.sql.SQLException;

/**
 * The statement cache of a DelegateConnection. Statements are kept by key (the SQL text, or the
 * result set type, concurrency and holdability) and handed out again for the same key.
 */
class DelegateBase
{
    /**
     * The transaction isolation the connection was handed out with.
     */
    int isolation;
    private DelegateStatement statements;

    DelegateBase(int isolation)
    {
        this.isolation = isolation;
    }

    static int hashKey(String key)
    {
        // findStatement compares this hash first, so String.equals runs only on a hash match.
        return key.hashCode();
    }

    DelegateStatement findStatement(String key, int hash) throws SQLException
    {
        // Newest first, since cacheStatement pushes onto the head; with a repeated key the latest
        // entry wins.
        for (DelegateStatement s = statements; s != null; s = s.next)
        {
            if (s.hash == hash && s.key.equals(key))
            {
                return s;
            }
        }
        return null;
    }

    void cacheStatement(DelegateStatement statement)
    {
        // No duplicate check: the same key can be cached more than once.
        statement.next = statements;
        statements = statement;
    }

    /**
     * Ends the work of every cached statement; the driver statements stay open and cached for
     * the next user of the connection.
     */
    void releaseStatements() throws SQLException
    {
        for (DelegateStatement s = statements; s != null; s = s.next)
        {
            // A failure stops the loop, leaving later statements as they were.
            s.close();
        }
    }

    /**
     * Closes the driver statements and empties the cache.
     */
    void closeStatements() throws SQLException
    {
        DelegateStatement s = statements;
        // Emptied before closing, so the cache ends up empty even if a close fails.
        statements = null;
        SQLException error = null;
        for (; s != null; s = s.next)
        {
            try
            {
                s.closeDelegate();
            }
            catch (SQLException e)
            {
                // Keeps closing the rest; only the last failure is thrown.
                error = e;
            }
        }
        if (error != null)
        {
            throw error;
        }
    }
}
