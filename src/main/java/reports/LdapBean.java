/*
 * Reads group and membership data from an LDAP directory through JNDI. createContext binds with
 * simple authentication as uid=<userName>,ou=People under the root taken from the URL's last path
 * segment. It stores the DirContext in a field that the query methods open on demand. getGroups
 * lists entries under ou=groups, getMembers searches one group's entries for uid values, and the
 * existence, membership and groups-of checks are built on those two. Each query closes the context
 * afterwards unless keepContextOpen is true.
 */
package reports;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapBean {
    
    /**
     * Taken from Config.getLdapURL when still null at bind time.
     */
    private String ldapURL = null;
    private String userName = null;
    private String password = null;
    
    /**
     * Shared by every query; null means the next query binds again.
     */
    private DirContext context = null;
    
    
    public LdapBean() {
    }

    
    /**
     * Closes any open context first, so each call makes a fresh bind. For a URL ending in
     * "/dc=x,dc=y" and user "u1", the root is "dc=x,dc=y" and the bind DN is
     * "uid=u1,ou=People,dc=x,dc=y". On NamingException the stack trace is printed and null is
     * returned.
     */
    public Context createContext() {
        if (context != null) {
            closeContext();
        }
        
        String factory = "com.sun.jndi.ldap.LdapCtxFactory";
        
        if (ldapURL == null) {
            ldapURL = Config.getLdapURL();
        }
        String ldapRoot = ldapURL.substring(ldapURL.lastIndexOf("/") + 1);
        
        String user = "uid=" + userName + ",ou=People" + "," + ldapRoot;
        
        Hashtable env = new Hashtable();
        //we need the following 4 properties to create connection with ldap
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory); 
        env.put(Context.PROVIDER_URL, ldapURL);
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // simple authentication with the user's DN and password
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        try {
            //create context
            context = new InitialDirContext(env);
            return context;
        }
        catch (NamingException ne) {
            ne.printStackTrace();
        }
        
        return null;
    }
    
    
    public void setLdapURL(String url) {
        ldapURL = url;
    }
    
    
    public void setUserName(String user) {
        userName = user;
    }
    
    
    public void setPassword(String pass) {
        password = pass;
    }
    
    
    public String[] getGroups() {
        return getGroups(false);
    }
 
    
    /**
     * Binds when no context is open and returns null if binding fails. It lists the direct
     * children of ou=groups relative to the bound root.
     */
    public String[] getGroups(boolean keepContextOpen) {
        
        if (this.context == null) {
            createContext();
        }
        
        try {
            if (this.context == null) {
                return null;
            }
            NamingEnumeration list = this.context.list("ou=groups");

            List groups = new ArrayList();
            while (list.hasMore()) {
                NameClassPair nc = (NameClassPair) list.next();
                // keep the value after the attribute name, e.g. "cn=groupName" -> "groupName"
                String name = nc.getName();
                int index = name.indexOf("=");
                groups.add(name.substring(index + 1));
            }
            
            // Copies the names into a typed array because the raw List holds Objects.
            String[] groupsArray = new String[groups.size()];
            for (int i = 0; i < groups.size(); i++) {
                groupsArray[i] = (String) groups.get(i);
            }

            //close the context
            if (!keepContextOpen) {
                // Closing happens only on success; when list or close throws, the context is left
                // in place and null is returned.
                this.context.close();
                this.context = null;
            }
            
            return groupsArray;
        }
        catch (NamingException ne) {
            ne.printStackTrace();
        }
        
        return null;
    }
    
    
    public String[] getMembers(String groupName) {
        return getMembers(groupName, false);
    }
    
    
    /**
     * Searches the whole subtree under cn=<group>,ou=groups for entries having any cn value. It
     * then scans every value of every attribute for member DNs.
     */
    public String[] getMembers(String groupName, boolean keepContextOpen) {
        if (this.context == null) {
            createContext();
        }
        
        try {
            String base = "cn=" + groupName + ",ou=groups";
            String filter = "cn=*";
            
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            if (this.context == null) {
                return null;
            }
            NamingEnumeration results = this.context.search(base, filter, constraints);
            
            List users = new ArrayList();
            while (results.hasMore()) {
                SearchResult rs = (SearchResult) results.next();
                Attributes attributes = rs.getAttributes();
                NamingEnumeration all = attributes.getAll();
                while(all.hasMoreElements()) {
                    Attribute attribute = (Attribute) all.next();
                    Enumeration en = attribute.getAll();
                    while (en.hasMoreElements()) {
                        // extract the uid value from member DNs like "uid=user,ou=People,..."
                        String name = en.nextElement().toString();
                        // Takes the text between "uid=" and the first comma: "uid=u1,ou=People"
                        // gives i 0, j 6 and "u1". Values without a comma (j is -1) or with "uid"
                        // after the first comma are skipped.
                        int i = name.indexOf("uid");
                        int j = name.indexOf(",");
                        if (i < 0 || i >= j) {
                            continue;
                        }
                        users.add(name.substring(i + 4, j));
                    }
                }
            }
            
            String[] userArray = new String[users.size()];
            for (int i = 0; i < users.size(); i++) {
                userArray[i] = (String) users.get(i);
            }

            // Same closing rule as getGroups.
            if (!keepContextOpen) {
                this.context.close();
                this.context = null;
            }
            
            return userArray;
        }
        catch (NamingException ne) {
            ne.printStackTrace();
        }
        
        return null;
    }
    
    
    public boolean isGroupExists(String groupName) {
        return isGroupExists(groupName, false);
    }
    
    
    /**
     * Blank names are rejected without binding. The match against the listed group names is exact
     * and case-sensitive.
     */
    public boolean isGroupExists(String groupName, boolean keepContextOpen) {
        if (groupName == null || groupName.trim().equals("")) {
            return false;
        }
        
        // getGroups(keepContextOpen) closes the context after listing unless keepContextOpen is true.
        String[] groups = getGroups(keepContextOpen);
        if (groups == null || groups.length == 0) {
            return false;
        }
        
        for (int i = 0, len = groups.length; i < len; i++) {
            if (groups[i].equals(groupName)) {
                return true;
            }
        }
                
        return false;
    }
    
    
    public boolean isMember(String user, String groupName) {
        return isMember(user, groupName, false);
    }
    
    
    /**
     * Does an exact, case-sensitive match of user against the uid values that getMembers returns.
     * It also yields false when the search fails.
     */
    public boolean isMember(String user, String groupName, boolean keepContextOpen) {
        
        // getMembers(groupName, keepContextOpen) closes the context after the search unless
        // keepContextOpen is true.
        String[] users = getMembers(groupName, keepContextOpen);
        if (users == null || users.length == 0) {
            return false;
        }
        
        for (int i = 0, len = users.length; i < len; i++) {
            if (users[i].equals(user)) {
                return true;
            }
        }
        
        return false;
    }

    
    public String[] getGroupsOf(String user) {
        return getGroupsOf(user, false);
    }
    
    
    /**
     * Runs getGroups and then one isMember per group, each using the closing variants, so n groups
     * mean up to n + 1 binds. Returns null, not an empty array, when there are no groups or no
     * memberships.
     */
    public String[] getGroupsOf(String user, boolean keepContextOpen) {
    	String[] groups = getGroups();
    	if (groups == null || groups.length == 0) {
    		return null;
    	}
    
        List userGroups = new ArrayList();
        for (int i = 0, len = groups.length; i < len; i++) {
            if (isMember(user, groups[i])) {
                userGroups.add(groups[i]);
            }
        }
    
        int size = userGroups.size();
        if (size == 0) {
    		return null;
    	}
    
    	String[] g = new String[size];
    	for (int j = 0; j < size; j++) {
    		g[j] = (String) userGroups.get(j);
    	}
    	
    	return g;
    }
    
    
    /**
     * context is cleared only when close succeeds; after a failed close the old context stays
     * referenced, and createContext will try to close it again.
     */
    public void closeContext() {
        if (context == null) {
            return;
        }
        try {
            context.close();
            context = null;
        }
        catch (NamingException ne) {
            ne.printStackTrace();
        }
    }
    
}
