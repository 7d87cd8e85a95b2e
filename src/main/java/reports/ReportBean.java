package reports;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ReportBean
{
	private String userName = null;
	private String password = null;
 	private String webInf = null;
	private Permissions permissions = new Permissions();
	private Jasper jasper = new Jasper();
	private LdapBean ldapBean = new LdapBean();
	private Templates templates = new Templates();
	private boolean isLDAP = false;
	private boolean isConnect = false;
	private UserManager um = null;
	private Logger logger = null;
	private String loginFailedMessage ="";

	public ReportBean()
	{
		BasicConfigurator.configure();
		logger = Logger.getRootLogger();
		logger.setLevel(Level.ERROR);

		um = new UserManager();
	}




	/**
	 * Use this constructor inside the jsp file:
	 * ReportBean rb = new ReportBean("userName", "password");
	 * rb.setReportEngine("JasperReports");
	 * String[] allowedReports = rb.getReportTemplates();
	 * This constructor, after creating the object, sets userName
	 * and password. It also setups the LdapBean.
	 */
	public ReportBean(String user, String pass)
	{
		userName = user;
		password = pass;
		ldapBean.setUserName(userName);
		ldapBean.setPassword(password);

		um = new UserManager();

		BasicConfigurator.configure();
		logger = Logger.getRootLogger();
		logger.setLevel(Level.ERROR);

	}


	/**
	 * Use this constructor inside the jsp file:
	 * ReportBean rb = new ReportBean(IflowReport.conf);
	 * rb.setReportEngine("JasperReports");
	 * String[] allowedReports = rb.getReportTemplates();
	 * This constructor, after creating the object, loads config file.
	 * It also setups the LdapBean.
	 */
	public ReportBean(String configFile)
	{
		Config.load(configFile);
		jasper.setConfigFile(configFile);
		ldapBean.setLdapURL(Config.getLdapURL());


		um = new UserManager();

		if(Config.getAuthenticationType().equalsIgnoreCase("LDAP"))
		{
			ldapBean.setLdapURL(Config.getLdapURL());
			isLDAP = true;
		}
		else
		{
			um.setServer(Config.getProtocol(), Config.getServerName(), Config.getServerPort());
		}


		BasicConfigurator.configure();
		logger = Logger.getRootLogger();
		logger.setLevel(Level.ERROR);
	}


	/**
	 * This method sets the name of the configuration file
	 * In the simplest way it just calls setWebInf() with the parent
	 * directory of the passed configFile
	 */
	public void setConfigFile(String configFile)
	{
		File config = new File(configFile);
		setWebInf(config.getParent());
	}



	/**
	 * Sets the name of the user logged in to i-Flow
	 */
	public void setUserName(String user)
	{
		userName = user;
		ldapBean.setUserName(userName);
	}


	/**
	 * gets the name of the user logged in to i-Flow
	 */
	public String getUserName()
	{
		return userName;
	}




	/**
	 * Sets the password of the user logged in i-Flow
	 */
	public void setPassword(String pass)
	{
		password = pass;
		ldapBean.setPassword(password);
	}


	/**
	 * Sets the WEB-INF folder under which the IflowReport.conf file
	 * is located. It is a value that should be set, either directly
	 * or through setConfigFile(). If the config file does not exist
	 * in that folder, nothing else is set up.
	 */
	public void setWebInf(String webInfFolder)
	{
		webInf = webInfFolder;
		String configFile = webInf + File.separator + "IflowReport.conf";
		File conf = new File(configFile);
		if(!conf.exists())
		{
			return ;
		}

		jasper.setConfigFile(configFile);
		jasper.setDocumentFolder(webInf + File.separator + "JasperReports" + File.separator + "documents");
		jasper.setTemplateFolder(webInf + File.separator + "JasperReports" + File.separator + "templates");

		if(Config.getAuthenticationType().equalsIgnoreCase("LDAP"))
		{
			ldapBean.setLdapURL(Config.getLdapURL());
			isLDAP = true;
		}
		else
		{
			um.setServer(Config.getProtocol(), Config.getServerName(), Config.getServerPort());
		}


	}


	/**
	 * Based on its name, this method loads the templates.xml and
	 * permissions.xml files under the folder named by the engineName.
	 * Does nothing if the WEB-INF folder has not been set.
	 */
	public void setReportEngine(String engineName)
	{
		if((engineName == null) || (engineName.trim().equals("")))
		{
			return;
		}

		if(webInf == null)
		{
			return;
		}

		templates.load(webInf + File.separator + engineName + File.separator + "templates.xml");
		permissions.load(webInf + File.separator + engineName + File.separator + "permissions.xml");
	}



	/**
	 * Loads the given permissions file, if it is different from the
	 * default one
	 */
	public void setPermissionsFile(String permissionsFile)
	{
		permissions.load(permissionsFile);
	}




	/**
	 * Returns the list of the ReportTemplates by the name of
	 * the templates and file they are in. Authorizes the
	 * user by his/her name and returns the report templates that
	 * is allowed for the user. If the authorization fails it
	 * returns null.
	 */
	public String[] getReportTemplates(String user)
	{
		if((user == null) || (user.trim().equals("")))
		{
			return null;
		}


		String[] roles;

		if(isLDAP)
		{
			if(!ldapBean.isMember(user, "iFlowReport", true))
			{
				ldapBean.closeContext();
				return null;
			}
			roles = ldapBean.getGroupsOf(user);
		        ldapBean.closeContext();
		}
		else
		{
			roles = um.getGroupsOf(user);
		}
		if(roles == null)
		{
			return null;
		}

		HashSet allowedTemplates = new HashSet();

		if(roles.length == 1)
		{
			List allTemplates = permissions.getAllTemplates();

			if(allTemplates != null)
			{
				allowedTemplates.addAll(allTemplates);
			}
		}
		else
		{
			Set templates;
			for(int i=0; i<roles.length; i++)
			{
				String role = roles[i];

				if(role.equalsIgnoreCase("TWFAdminRole"))
				{
					List allTemplates = permissions.getAllTemplates();

					if(allTemplates != null)
					{
						allowedTemplates.addAll(allTemplates);
					}
					break;
				}

				templates = permissions.getReportTemplates(role);
				if(templates != null)
				{
					allowedTemplates.addAll(templates);
				}
			}
		}

		int size = allowedTemplates.size();
		String[] at = new String[size];
		Iterator it = allowedTemplates.iterator();
		String templ;
		int i = 0;
		while(it.hasNext())
		{
			templ = (String) it.next();
			at[i] = templ;
			i++;
		}
		logger.debug("getReportTemplates(): report templates found and returned");

		java.util.Arrays.sort(at);
		return at;
	}






	/**
	 * Calls the getReportTemplates(String) method for the current user.
	 */
	public String[] getReportTemplates()
	{
		return getReportTemplates(userName);
	}


	/**
	 * Returns the list of the Documents by the name of
	 * the document. Authorizes the user by his/her name and returns
	 * the documents that are allowed for the user. If the authorization
	 * fails null is returned.
	 */
	public String[] getViewableReportDocuments(String user)
	{
		if((user == null) || (user.trim().equals("")))
		{
			return null;
		}


		String[] roles;

		if(isLDAP)
		{
			if(!ldapBean.isMember(user, "iFlowReport", true))
			{
				ldapBean.closeContext();
				return null;
			}
			roles = ldapBean.getGroupsOf(user);
		        ldapBean.closeContext();
		}
		else
		{
			roles = um.getGroupsOf(user);
		}
		if(roles == null)
		{
			return null;
		}

		HashSet viewDocs = new HashSet();

		if(roles.length == 1)
		{
			List allDocs = permissions.getAllDocuments();

			if(allDocs != null)
			{
				viewDocs.addAll(allDocs);
			}
		}
		else
		{
			Set docs;
			for(int i=0; i<roles.length; i++)
			{

				// the admin role may view all documents
				if(roles[i].equalsIgnoreCase("TWFAdminRole"))
				{
					List allDocs = permissions.getAllDocuments();

					if(allDocs != null)
					{
						viewDocs.addAll(allDocs);
					}
					break;
				}

				docs = permissions.getReportDocuments(roles[i]);
				if(docs != null)
				{
					viewDocs.addAll(docs);
				}
			}
		}


		int size = viewDocs.size();

		if(size == 0)
		{
			return null;
		}

		String[] at = new String[size];
		Iterator it = viewDocs.iterator();
		String doc;
		int i = 0;
		while(it.hasNext())
		{
			doc = (String) it.next();
			at[i] = doc;
			i++;
		}

		java.util.Arrays.sort(at);
		return at;

	}


	/**
	 * Returns the list of the Documents by the name of
	 * the document.
	 */
	public String[] getViewableReportDocuments()
	{
		return getViewableReportDocuments(userName);
	}



	/**
	 * Returns the list of the reports that are in the report folder and
	 * are saved by the current user. Uses getViewableReportDocuments()
	 * function but filters out the names of the reports so that only
	 * the reports saved by this user will remain.
	 */
	public List getDeletableReportDocuments(String user)
	{
	        String[] viewDocs = getViewableReportDocuments(user);

		if((viewDocs == null) || (viewDocs.length == 0))
		{
			return null;
		}

		List deleteList = new ArrayList();

		for(int i=0; i<viewDocs.length; i++)
		{
			// documents are named <template>_<user>_<time>.pdf: the user part must be the whole name
			if(viewDocs[i].substring(0, viewDocs[i].lastIndexOf("_") + 1).endsWith("_" + user + "_"))
			{
				deleteList.add(viewDocs[i]);
			}
		}

		return deleteList;
	}



	public String[] getDeletableReportDocuments()
	{
		List list = getDeletableReportDocuments(userName);

		if((list == null) || (list.size() == 0))
		{
			return null;
		}

		int size = list.size();
		String[] del = new String[size];
		for(int j=0; j<size; j++)
		{
			del[j] = (String) list.get(j);
		}
		return del;
	}



	public boolean deleteReportDocument(String reportDocumentName)
	{
		List delList = getDeletableReportDocuments(userName);

		if((delList == null) || !(delList.contains(reportDocumentName)))
		{
			return false;
		}

		String docPath = permissions.getReportDocumentPath(reportDocumentName);
		File docFile = new File(docPath);
		return docFile.delete();
	}


	/**
	 * Sets the response headers (like content type and file to be saved name)
	 * and then sends a document for user to save
	 */
	public void sendDocumentForSaving(String reportDocumentName, HttpServletResponse response)
	{
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"Report.pdf\"");

		String docPath = permissions.getReportDocumentPath(reportDocumentName);

		FileInputStream fileInputStream = null;
		try
		{
			int bytesRead;
			ServletOutputStream out = response.getOutputStream();
			fileInputStream = new FileInputStream(docPath);
			while ((bytesRead = fileInputStream.read()) != -1)
			{
				out.write(bytesRead);
			}

			out.close();
		}
		catch (IOException ie)
		{
			logException(ie);
		}
		finally
		{
			if(fileInputStream != null) try { fileInputStream.close(); } catch (IOException e) { logException(e); }
		}
	}


	/**
	 * Takes the name of the document user wants to view in the
	 * browser as a PDF. Then using that name, finds the saved PDF document
	 * path and open that file and gets input stream into it. Whatever arrives
	 * through that input stream is directed to the client who chose to view it
	 * in browser as PDF. It sets the response object's content type, so user
	 * can see it in browser as PDF. If it is not successful, no message
	 * is shown to the user; the exception is only logged.
	 */
	public void sendDocumentForViewing(String reportDocumentName, HttpServletResponse response)
	{
		FileInputStream fileInputStream = null;
		try
		{
			String docPath = permissions.getReportDocumentPath(reportDocumentName);

			response.setContentType("application/pdf");

			int bytesRead;
			fileInputStream = new FileInputStream(docPath);
			ServletOutputStream out = response.getOutputStream();
			while ((bytesRead = fileInputStream.read()) != -1)
			{
				out.write(bytesRead);
			}

			out.close();
		}
		catch(IOException ioe)
		{
			logException(ioe);
		}
		finally
		{
			if(fileInputStream != null) try { fileInputStream.close(); } catch (IOException e) { logException(e); }
		}
	}




	public boolean login(String user, String pass)
	{
		logger.debug("login(): trying to login with user name = " + user);


		userName = user;
		password = pass;
		ldapBean.setUserName(userName);
		ldapBean.setPassword(password);


		if(isLDAP)
		{
			Context context = ldapBean.createContext();

			if(context == null)
			{
				loginFailedMessage = "user name or password is incorrect";
				return false;
			}

			if(!ldapBean.isGroupExists("iFlowReport", true))
			{
				ldapBean.closeContext();
				loginFailedMessage = "You need to create a group called 'iFlowReport' the LDAP Server and add yourself to it";
				return false;
			}


			if(!ldapBean.isMember(user, "iFlowReport", true))
			{
				ldapBean.closeContext();
				loginFailedMessage = "You need to be a member of the group 'iFlowReport'";
				return false;
			}

			ldapBean.closeContext();
			isConnect = true;
		}
		else
		{
			isConnect = um.logOn(user, pass);
			if(!isConnect)
			{
				loginFailedMessage = "Login to i-Flow server failed";
			}
		}


		if(isConnect)
		{
			logger.debug("login(): successful");
		}

		return isConnect;
	}

	public Jasper getJasper()
	{
		return jasper;
	}

	public LdapBean getLdapBean()
	{
		return ldapBean;
	}


	public void setLogPropFile(String log4JConfigFile)
	{
		PropertyConfigurator.configure(log4JConfigFile);
		logger = Logger.getLogger(ReportBean.class.getName());
	}


	public String getLoginFailedMessage()
	{
		return loginFailedMessage;
	}


	public List getDatabaseNames()
	{
		return Config.getDatabaseNames();
	}


	public List getReportEngines()
	{
		File winf = new File(webInf); // should be WEB-INF folder
		File[] contents = winf.listFiles();

		if((contents == null) || (contents.length == 0))
		{
			return null;
		}

		List engines = new ArrayList();
		File templ = null;
		for(int i=0; i<contents.length; i++)
		{
			templ = new File(contents[i] + File.separator + "templates");
			if(contents[i].isDirectory() && templ.exists())
			{
				engines.add(contents[i].getName());
			}
		}

		return engines;
	}



	public String getDocumentDescription(String reportDocumentName)
	{
		return templates.getDocumentDescription(reportDocumentName);
	}


	public String getTemplateDescription(String reportTemplate)
	{
		return templates.getTemplateDescription(reportTemplate);
	}


	public String[] getParameterNames(String reportTemplate)
	{
		return templates.getParameterNames(reportTemplate);
	}


	public String getParameterDescription(String parameterName, String reportTemplate)
	{
		return templates.getParameterDescription(parameterName, reportTemplate);
	}


	public String getParameterType(String parameterName, String reportTemplate)
	{
		return templates.getParameterType(parameterName, reportTemplate);
	}

	public boolean isFile(String parameterName, String reportTemplate)
	{
		return templates.isFile(parameterName, reportTemplate);
	}

	public boolean isTextField(String parameterName, String reportTemplate)
	{
		return templates.isTextField(parameterName, reportTemplate);
	}

	public boolean isSelect(String parameterName, String reportTemplate)
	{
		return templates.isSelect(parameterName, reportTemplate);
	}

	public boolean isTextArea(String parameterName, String reportTemplate)
	{
		return templates.isTextArea(parameterName, reportTemplate);
	}

	public boolean isCheckBox(String parameterName, String reportTemplate)
	{
		return templates.isCheckBox(parameterName, reportTemplate);
	}

	public boolean isDate(String parameterName, String reportTemplate)
	{
		return templates.isDate(parameterName, reportTemplate);
	}


	public List getMenuContent(String parameterName, String reportTemplate)
	{
		return templates.getValueEntryContent(parameterName, reportTemplate);
	}


	public void fillAttribute(String attributeName, String reportTemplate, HttpServletRequest request, Map map)
	{

		if(isDate(attributeName, reportTemplate))
		{
			logger.debug("fillAttribute(): isDate() is true");
			String[] months = request.getParameterValues(attributeName + "_month");
			String month = months[0];
			String[] days = request.getParameterValues(attributeName + "_day");
			String day = days[0];
			String[] years = request.getParameterValues(attributeName + "_year");
			String year = years[0];
			String[] hours = request.getParameterValues(attributeName + "_hour");
			String hour = hours[0];
			String[] minutes = request.getParameterValues(attributeName + "_minute");
			String minute = minutes[0];

			int yearInt = Integer.parseInt(year);
			int dayInt = Integer.parseInt(day);
			int hourInt = Integer.parseInt(hour);
			int minuteInt = Integer.parseInt(minute);
			int monthInt = Integer.parseInt(month);

			Calendar calendar = Calendar.getInstance();
			calendar.set(yearInt, monthInt, dayInt, hourInt, minuteInt);

			map.put(attributeName, calendar.getTime());
		}
		else if(isTextField(attributeName, reportTemplate) || isTextArea(attributeName, reportTemplate)
		   || isFile(attributeName, reportTemplate) || isSelect(attributeName, reportTemplate))
		{
			String attributeValue = "";

			if(isSelect(attributeName, reportTemplate))
			{
				String[] values = request.getParameterValues(attributeName);
				attributeValue = values[0];
			}
			else
			{
				attributeValue = request.getParameter(attributeName);
			}

			String type = getParameterType(attributeName, reportTemplate);

			if(type.equalsIgnoreCase("Integer"))
			{
				map.put(attributeName, new Integer(attributeValue));
			}
			else if(type.equalsIgnoreCase("String"))
			{
				map.put(attributeName, attributeValue);
			}
			else if(type.equalsIgnoreCase("Double"))
			{
				map.put(attributeName, new Double(attributeValue));
			}
			else if(type.equalsIgnoreCase("File"))
			{
				map.put(attributeName, new File(attributeValue));
			}

		}
		else if(isCheckBox(attributeName, reportTemplate))
		{
			String[] values = request.getParameterValues(attributeName);
			map.put(attributeName, values);
		}

	}

	public String getDBUser(String databaseName)
	{
		return Config.getUser(databaseName);
	}

	public String getDBPassword(String databaseName)
	{
		return Config.getPassword(databaseName);
	}

	public String getDBURL(String databaseName)
	{
		return Config.getURL(databaseName);
	}



	/**
	 * Logs the message and the stack trace of the passed exception
	 */
	private void logException(Exception e)
	{
		logger.error("Exception has occurred: " + e.getMessage());
		StringWriter s = new StringWriter();
		PrintWriter pw = new PrintWriter(s);
		e.printStackTrace(pw);
		logger.error(s.getBuffer().toString());
		pw.close();
	}







	public static void main(String[] arg)
	{
		ReportBean rb = new ReportBean("iflow", "iflow");
		rb.setWebInf("F:\\iFlow_Dev\\Reports\\WEB-INF");
		rb.setReportEngine("JasperReports");


		Map parameters = new HashMap();
		parameters.put("ReportTitle", "All Plans");
		rb.getJasper().setDatabaseName("SampleDb1");
		rb.getJasper().savePDF("PlansByStateReport.xml", parameters, "temp");

		System.out.println("PlansByStateReport_temp.pdf was saved");
	}



}
