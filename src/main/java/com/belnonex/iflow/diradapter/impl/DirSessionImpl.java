/*
 * Answers the directory adapter's remote calls by reading an LDAP directory through JNDI. Each
 * public query opens its own anonymous context with open, runs one or two subtree searches through
 * search, and closes the context in a finally block, so no connection is kept between calls.
 * Naming failures are logged and wrapped by failed into DirOperationFailed with code 10123. The
 * static authenticate checks a password by binding as the user, and the DMS adapter's login relies
 * on it.
 */
package com.belnonex.iflow.diradapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DirOperationFailed;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The directory session, read through JNDI from the LDAP directory at DIRAdapterURL (its path is
 * the base DN): users are uid entries under ou=People, roles are groupOfUniqueNames entries under
 * ou=Groups whose uniqueMember values are user DNs, and a user's profile is the attributes of
 * the user's entry.
 */
public class DirSessionImpl implements DirSession {

    private static DebugLog dLog = new DebugLog("DirSessionImpl");

    /**
     * Opens a context on the directory: anonymous when principal is null, else bound as the
     * principal.
     */
    public static DirContext open(String principal, String password) throws NamingException {
        // Each call builds a new environment, so every context reads the current DIRAdapterURL.
        // The URL's DN part becomes the context's base, which is why search branches such as
        // ou=People are relative.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, SystemEnvironment.vDIRAdapterURL);
        // Without a principal no security keys are set, and the server sees an anonymous bind.
        if (principal != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return new InitialDirContext(env);
    }

    /**
     * True when the directory takes the user's password. An empty password never counts, since
     * LDAP would take it as an anonymous bind.
     */
    public static boolean authenticate(String userName, String password) throws NamingException {
        if (userName == null || password == null || password.length() == 0)
            return false;
        String baseDN = SystemEnvironment.vDIRAdapterURL.substring(SystemEnvironment.vDIRAdapterURL.lastIndexOf('/') + 1);
        try {
            // Rdn.escapeValue escapes characters such as ',' and '=' in the name, so a user name
            // cannot add RDNs to the bind DN. A successful bind is the whole check.
            open("uid=" + Rdn.escapeValue(userName) + ",ou=People," + baseDN, password).close();
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    /**
     * Searches the whole subtree under branch. The args fill the {0} places of filter and JNDI
     * escapes them as filter values, so a name containing '*' or ')' matches literally. A null
     * attributes array returns every attribute.
     */
    private static NamingEnumeration search(DirContext ctx, String branch, String filter, Object[] args, String[] attributes)
            throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        return ctx.search(branch, filter, args, controls);
    }

    /**
     * Logs the wrapped failure and returns it for the caller to throw.
     */
    private static DirOperationFailed failed(String where, Exception e) {
        DirOperationFailed dof = new DirOperationFailed(10123, e);
        dLog.prn(0, where + ": " + dof.getMessage());
        return dof;
    }

    public String[] getUserList(String roleName) throws DirOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("getUserList(" + roleName + ")");
        // An agent is its own responsible
        if (roleName.startsWith("@"))
            return new String[] { roleName };
        try {
            DirContext ctx = open(null, null);
            try {
                NamingEnumeration groups = search(ctx, "ou=Groups", "(cn={0})", new Object[] { roleName }, new String[] { "uniqueMember" });
                if (groups.hasMore()) {
                    Attribute members = ((SearchResult) groups.next()).getAttributes().get("uniqueMember");
                    // A group without uniqueMember gives an empty array, not null, so callers can
                    // tell an empty role from an unknown name; only the first group with that cn
                    // is read.
                    String[] names = new String[members == null ? 0 : members.size()];
                    for (int i = 0; i < names.length; i++) {
                        // LdapName numbers RDNs from the right, so index size()-1 is the leftmost
                        // one: uid=jdoe,ou=People,dc=example,dc=org yields jdoe.
                        LdapName member = new LdapName((String) members.get(i));
                        names[i] = String.valueOf(member.getRdn(member.size() - 1).getValue());
                    }
                    return names;
                }
                // A user name stands for the user alone
                if (search(ctx, "ou=People", "(uid={0})", new Object[] { roleName }, new String[] { "uid" }).hasMore())
                    return new String[] { roleName };
                // Null means neither a group nor a user has this name.
                return null;
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw failed("getUserList", e);
        }
    }

    /**
     * procInstId is not used, so every process instance gets the same answer.
     */
    public String[] getUserList(String roleName, long procInstId) throws DirOperationFailed {
        return getUserList(roleName);
    }

    public String[] getUserGroups() throws DirOperationFailed {
        try {
            DirContext ctx = open(null, null);
            try {
                Vector names = new Vector();
                // Only the first cn value of each group is listed.
                NamingEnumeration groups = search(ctx, "ou=Groups", "(cn=*)", new Object[0], new String[] { "cn" });
                while (groups.hasMore())
                    names.addElement(((SearchResult) groups.next()).getAttributes().get("cn").get());
                String[] list = new String[names.size()];
                names.copyInto(list);
                return list;
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw failed("getUserGroups", e);
        }
    }

    public Hashtable getAllowedUsersList() throws DirOperationFailed {
        try {
            DirContext ctx = open(null, null);
            try {
                Hashtable users = new Hashtable();
                NamingEnumeration found = search(ctx, "ou=People", "(uid=*)", new Object[0], new String[] { "uid" });
                while (found.hasMore()) {
                    SearchResult user = (SearchResult) found.next();
                    Attribute uid = user.getAttributes().get("uid");
                    // Entries without uid are skipped. Keys are lower-cased, so of two uids that
                    // differ only in case the one found last stays. The value is the full DN from
                    // getNameInNamespace.
                    if (uid != null)
                        users.put(((String) uid.get()).toLowerCase(), user.getNameInNamespace());
                }
                return users;
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw failed("getAllowedUsersList", e);
        }
    }

    public AttributeData[] getUserProfile(String userName) throws DirOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("getUserProfile(" + userName + ")");
        try {
            DirContext ctx = open(null, null);
            try {
                Vector profile = new Vector();
                // A null attribute list asks for every attribute of the entry. Only the first
                // entry with that uid is read, and an unknown user leaves the profile empty.
                NamingEnumeration found = search(ctx, "ou=People", "(uid={0})", new Object[] { userName }, null);
                if (found.hasMore()) {
                    NamingEnumeration attributes = ((SearchResult) found.next()).getAttributes().getAll();
                    while (attributes.hasMore()) {
                        Attribute a = (Attribute) attributes.next();
                        // userPassword and objectClass are left out of the profile, whatever their
                        // case.
                        if (a.getID().equalsIgnoreCase("userPassword") || a.getID().equalsIgnoreCase("objectClass"))
                            continue;
                        StringBuffer values = new StringBuffer();
                        // Several values are joined with commas: values red and blue give
                        // "red,blue".
                        for (int i = 0; i < a.size(); i++)
                            values.append(i > 0 ? "," : "").append(a.get(i));
                        profile.addElement(new AttributeData(a.getID(), values.toString()));
                    }
                }
                AttributeData[] list = new AttributeData[profile.size()];
                profile.copyInto(list);
                return list;
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw failed("getUserProfile", e);
        }
    }
}
