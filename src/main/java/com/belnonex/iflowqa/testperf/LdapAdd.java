/*
 * Command-line setup tool that connects to an LDAP server on port 389 as the directory manager,
 * creates a user entry under ou=People and a group entry under ou=Groups of the given
 * organization, and then adds the user to the group as a uniquemember. Arguments are user ID, user
 * password, group name and host, followed by an optional organization suffix and an optional
 * manager password. A connection or sign-on failure ends the program with status -1. After that,
 * each of the three directory writes reports its own error and the next write runs anyway. The
 * tool then disconnects and exits with status 0.
 */
package com.belnonex.iflowqa.testperf;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;

public class LdapAdd {


  /**
   * Shared by main; the later arguments overwrite the organization and manager password fields
   * before any connection is made.
   */
  static int MY_PORT = 389;
  static String MGR_DN  = "cn=Directory Manager";
  static String MGR_PW  = "CHANGE_ME";

  static String organization = "o=company.example";

  public static void main(String[] args)  {

        // Four arguments are the minimum; with fewer the program prints usage and exits with -1
        // before touching the directory.
        if (args.length < 4) { 
        System.out.println("UserID, Password, Groupname, and LDAPHost required as parameters");
        System.exit(-1);
        }
        String userID = args[0];
        String userPassword = args[1];
        String groupName = args[2];
        String MY_HOST = args[3];
        // A fifth argument replaces the default organization suffix used in the user DN, the group
        // DN and the member value.
        if (args.length > 4) { 
           organization = args[4];
        }
        if (args.length > 5) { 
           MGR_PW = args[5];
        }
//------------------------------------------------------------------------------------------
//   connect to the server
//------------------------------------------------------------------------------------------

        LDAPConnection ld = null;
        try 
        {
            ld = new LDAPConnection();

            // connect to the server
            System.out.println("Connecting to LDAP Host " + MY_HOST + " on port " + MY_PORT + " ...");

            ld.connect( MY_HOST, MY_PORT );

            // authenticate to the server
            System.out.println("Signing on to " + MGR_DN + " with password ******** ...");

            // If either connect or authenticate throws, the program exits here, so the code below
            // always runs with a connected, signed-on ld.
            ld.authenticate( MGR_DN, MGR_PW );
        }
        catch( LDAPException e ) 
        {
            System.out.println( "Error: " + e.toString() );
            System.exit(-1);
        }

        // Create a user entry for the principal
        String dnuser = "uid="+userID+", ou=People, "+ organization;
        // With userID "u1" and the default suffix, the user entry is built under "uid=u1,
        // ou=People, o=company.example".
        String objectuser_values[] = { "top", "person", "organizationalPerson", "inetorgperson", "iflowperson" };
        LDAPAttributeSet attruser = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass");
        for (int i = 0; i < objectuser_values.length; i++)
            attr.addValue(objectuser_values[i]);
        attruser.add(attr);
        attruser.add(new LDAPAttribute("cn", "Test User "+ userID));
        attruser.add(new LDAPAttribute("sn", "User " + userID));
        attruser.add(new LDAPAttribute("givenname", "Test User"));
        attruser.add(new LDAPAttribute("uid", userID));
        attruser.add(new LDAPAttribute("userPassword", userPassword));
        LDAPEntry userEntry = new LDAPEntry(dnuser, attruser);

        //  Create a group entry
        String dngroup = "cn="+groupName+", ou=Groups, "+ organization;
        String objectgroup_values[] = { "top", "groupofuniquenames" };
        LDAPAttributeSet attrgroup = new LDAPAttributeSet();
        attr = new LDAPAttribute("objectclass");
        for (int i = 0; i < objectgroup_values.length; i++)
            attr.addValue(objectgroup_values[i]);
        attrgroup.add(attr);
        attrgroup.add(new LDAPAttribute("cn", groupName));
        LDAPEntry groupEntry = new LDAPEntry(dngroup, attrgroup);

        //  Membership attribute for adding the user to the group
        LDAPAttribute newMember  = new LDAPAttribute("uniquemember","uid="+userID+",ou=People,"+ organization);


//------------------------------------------------------------------------------------------
//   create the user
//------------------------------------------------------------------------------------------
        try 
        {
            // A failed add is only printed, not fatal, so the group and membership steps still
            // run; the password is shown as asterisks in every message.
            ld.add(userEntry);
            System.out.println("User " + userID + " with password ******** added.");
        }
        catch( LDAPException e ) 
        {
            System.out.println("User " + userID + " with password ******** " +  e.toString());
        }

//------------------------------------------------------------------------------------------
//   create the group
//------------------------------------------------------------------------------------------
        try 
        {
            // The group add is attempted even if the user add failed.
            ld.add(groupEntry);
            System.out.println("Group " + groupName + " added.");
        }
        catch( LDAPException e ) 
        {
            System.out.println("Group " + groupName + " " +  e.toString());
        }
//------------------------------------------------------------------------------------------
//   add the user to the group
//------------------------------------------------------------------------------------------

        try 
        {
            // An ADD modification appends the user's DN as another uniquemember value on the
            // group; it targets dngroup whether this run created the group or not.
            LDAPModification addMember = new LDAPModification( LDAPModification.ADD, newMember);
            ld.modify(dngroup,  addMember);
            System.out.println("User " + userID + " added to group " + groupName + ".");
        }
        catch( LDAPException e ) 
        {
            System.out.println("User " + userID + " not added to group " + groupName + " " +  e.toString());
        }

       // Disconnects only when the connection is still open; an error during disconnect is printed
       // but does not change the exit status.
       if( ld != null )
       {
          if( ld.isConnected() )  // still connected to the host?
          {
              try 
              {
                  ld.disconnect();
              }
              catch( LDAPException e ) 
              {
                  System.out.println( "Error on disconnect " + e.toString() );
              }
          }
       }

       // The program exits with status 0 even when one or more of the add or modify steps reported
       // an error.
       System.exit(0);

    } /* main() */


} /* LdapAdd */
