/*
 * Keeps, for one connection, a map from subject identity to CSIV2MessageToken, along with the
 * client authentication token those contexts belong to and a counter for client context ids.
 * Subjects are wrapped in SubjectKey, which compares them by the principal and privileges taken
 * from the subject's identity adapter, so distinct Subject objects with the same identity share
 * one entry. Swapping in a different authentication token discards all stored contexts.
 */
package com.borland.security.csiv2;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.spi.IdentityAdapter;
import com.borland.security.spi.Privileges;
import com.inprise.vbroker.orb.ORB;

import java.security.Principal;
import java.util.HashMap;

import javax.security.auth.Subject;

/**
 * This class encapsulates the CSIV2 MessageInContext
 * based information for a connection.
 *
 */

public class ClientConnectionContext
{
    /**
     * Lookup key derived from a subject; the Subject itself is kept but takes no part in hashCode
     * or equals.
     */
    class SubjectKey
    {
        public SubjectKey(Subject s)
        {
            subject = s;
            if (subject == null)
            {
                principal = null;
                privileges = null;
            }
            else
            {
                AuthenticationContext ac = AuthenticationContext.get(subject);
                IdentityAdapter ia = ac.getAdapter();
                // Falls back to the authentication mechanism when no adapter is set. If both are
                // null, principal and privileges stay null as they do for a null subject, so all
                // such keys are equal.
                if (ia == null)
                    ia = ac.getAuthenticationMechanism();
                if (ia != null)
                {
                    principal = ia.getPrincipal(subject);
                    privileges = ia.getPrivileges(subject);
                }
            }
        }

        public int hashCode()
        {
            // Uses only the principal, which stays consistent with equals because equal keys
            // always have equal principals.
            if (principal == null)
                return 0;
            else
                return principal.hashCode();
        }

        public boolean equals(Object o)
        {
            if (o == this)
                return true;

            if (o == null || !(o instanceof SubjectKey))
                return false;
            SubjectKey other = (SubjectKey)o;

            boolean pequals = (other.principal == principal) || (other.principal == null ? (principal == null) : other.principal.equals(principal));
            if (!pequals)
                return false;

            if (other.privileges == privileges)
                return true;
            if (other.privileges == null || privileges == null)
                return false;

            // Privileges count as equal when the subject name, the attributes and the DN
            // attributes are all equal.
            if (other.privileges.getSubjectName().equals(privileges.getSubjectName()) &&
                other.privileges.getAttributes().equals(privileges.getAttributes()) &&
                other.privileges.getDNAttributes().equals(privileges.getDNAttributes()))
                return true;
            return false;
        }

        public Subject subject;

        private Principal principal;
        private Privileges privileges;
    }

    public ClientConnectionContext(ORB orb, Object client_token)
    {
        _orb   = orb;
        _authenticator = client_token;
    }

    /**
     * Ids come from the clock, but each call returns a value greater than the previous one.
     */
    public synchronized long getNextClientContextId()
    {
        // Example: with last id 1000 and the clock still at 1000, the result is 1001, so ids
        // strictly increase even within one millisecond or if the clock steps back.
        long id = System.currentTimeMillis();
        if (id <= _lastClientContextId)
            id = _lastClientContextId + 1;
        _lastClientContextId = id;
        return id;
    }

    public synchronized void addMessageInContext(Subject subject, CSIV2MessageToken token)
    {
        _messageInContexts.put(new SubjectKey(subject), token);
    }

    public synchronized void removeMessageInContext(Subject subject)
    {
        _messageInContexts.remove(new SubjectKey(subject));
    }

    /**
     * Like add and remove, this read is synchronized.
     */
    public synchronized CSIV2MessageToken getContext(Subject subject)
    {
        return (CSIV2MessageToken)_messageInContexts.get(new SubjectKey(subject));
    }

    public void setClientAuthnToken( Object client_token)
    {
        // Compares by reference: passing the same token object keeps the stored contexts, while
        // any other object, even an equal one, starts an empty map.
        if (_authenticator == client_token)
            return;
        _authenticator = client_token;
        _messageInContexts = new HashMap();
    }

    private HashMap _messageInContexts = new java.util.HashMap();
    private ORB _orb;
    private long _lastClientContextId;

    private Object _authenticator;
}
