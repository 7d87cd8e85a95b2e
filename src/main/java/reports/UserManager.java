/*
 * Logs a user on to a workflow server and uses the session's directory service to list groups and
 * their members. logOn must run first, because each directory lookup is built from the session it
 * stores. getGroupsOf finds a user's groups by fetching every group and then each group's member
 * list, matching the user id without regard to case. Failures are logged at error level and
 * returned as false or null rather than thrown.
 */
package reports;

import com.belnonex.iflow.model.workflow.DirectoryServices;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.directory.DirContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UserManager
{ 
  private String        ldapURL = null;
  private String        userName = null;
  private String        password = null;
  private String        serverName;
  private DirContext    context = null;
  private boolean       isServerSet = false;
  private WFSession     _wfSession = null;
  private Logger        logger = null;

  public static void main(String[] args)
  {
    UserManager um = new UserManager();
    um.setServer("RMI", "iflow-server.example", null);

    // userName/password
    boolean isConnect = um.logOn("iflow","PASSWORD");
    System.out.println(new StringBuffer().append("Logon result : ").append(isConnect).toString());

    String[] groups = um.getGroupsOf("iflow");
    System.out.println(new StringBuffer().append("Groups : ").append(Arrays.toString(groups)).toString());

    return;
  }

  /**
   * Setting the root logger to ERROR affects every logger that inherits its level and keeps this
   * class's debug calls silent.
   */
  public UserManager()
  {
    this.logger = Logger.getRootLogger();
    this.logger.setLevel(Level.ERROR);
  }
  
  /**
   * Only the server name is kept; protocol and port appear in the debug message alone.
   */
  public void setServer(String protocol, String servername, String weblServerPort)
  {
    this.logger.debug(new StringBuffer().append("setServer(").append(protocol).append(",").append(servername).append(",").append(weblServerPort).append(")").toString());
    this.serverName = servername;
    return;
  }
  
  /**
   * The session is initialised before logIn is called; any exception at either step returns false,
   * and the password is written to the log only as asterisks.
   */
  public boolean logOn(String userid, String password)
  {
    this.logger.debug(new StringBuffer().append("logOn(").append(userid).append(",").append("****").append(")").toString());
    try
    {
      this._wfSession = WFObjectFactory.getWFSession();
      this._wfSession.initForApplication(null, Config.getReportProp());
      this._wfSession.logIn(this.serverName, userid, password);
      return(true);
    }
    catch(Exception ex)
    {
      this.logger.error(ex.toString());
      return(false);
    }
  }

  /**
   * Makes one directory lookup for the group list and then one more per group, so cost grows with
   * the number of groups. Returns null, not an empty array, when there are no groups or no match.
   */
  public String[] getGroupsOf(String userID)
  {
    this.logger.debug(new StringBuffer().append("getGroupsOf(").append(userID).append(")").toString());
    String[] groups = getGroups();
    ArrayList groupList = new ArrayList();
    if ( (groups == null) || (groups.length == 0) )
    {
      return(null);
    }

    for (int index = 0; index < groups.length; index++)
    {
      String[] members = getMembers(groups[index]);
      // A group whose member lookup failed and returned null is skipped.
      for (int mIndex = 0; members != null && mIndex < members.length; mIndex++)
      {
        // A group is added once for each matching member entry, so a user listed twice in one
        // group makes that group appear twice.
        if (members[mIndex].toString().equalsIgnoreCase(userID))
        {
          groupList.add(groups[index]);
        }
      }
    }
    int size = groupList.size();
    if (size == 0)
    {
      return(null);
    }
    String[] userGroups = new String[size];
    for (int j = 0; j < size; j++)
    {
      userGroups[j] = ((String)groupList.get(j));
    }
    return(userGroups);
  }

  public String[] getGroups()
  {
    this.logger.debug("getGroups()");
    DirectoryServices ds = getDirectoryServices();
    if (ds == null)
    {
      return(null);
    }
    try
    {
      return(ds.getUserGroups());
    }
    catch(Exception ex)
    {
      this.logger.error(ex.toString());
      return(null);
    }
  }

  public String[] getMembers(String groupName)
  {
    this.logger.debug(new StringBuffer().append("getMembers(").append(groupName).append(")").toString());
    DirectoryServices ds = getDirectoryServices();
    if (ds == null)
    {
      return(null);
    }
    try
    {
      return(ds.getUserList(groupName));
    }
    catch(Exception ex)
    {
      this.logger.error(ex.toString());
    }
    return(null);
  }

  /**
   * Built afresh on every call from the session stored by logOn and the userName and password
   * fields; a failure is logged and yields null.
   */
  private DirectoryServices getDirectoryServices()
  {
    this.logger.debug("getDirectoryServices()");
    try
    {
      DirectoryServices ds = 
          WFObjectFactory.getDirectoryServices(this._wfSession,
                                               this.userName,
                                               this.password);
      return(ds);
    }
    catch(Exception ex)
    {
      this.logger.error(ex.toString());
      return(null);
    }
  }

} // END UserManager
