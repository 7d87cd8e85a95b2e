/*
 * Runs the selected report template with values from the report form and delivers the PDF as
 * chosen by the "Options" form value. The template, database name and parameter names come from
 * session attributes set earlier. Each parameter is filled into a map through the ReportBean. The
 * Jasper helper then streams the PDF for viewing, saves it on the server, sends it as a download,
 * or saves and then streams it. Branches that write the response set "NoRouting"; the server-only
 * save instead sets a message and returns to the run-reports region.
 */
package actions;

import framework.Action;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import reports.Jasper;
import reports.ReportBean;

public class ReportFormAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        ServletContext application = servlet.getServletContext();
        ReportBean reportBean =
                 (ReportBean)session.getAttribute(session.getId());

        String option = request.getParameter("Options");
        String selectedTemplate =
                                 (String)session.getAttribute("selectedTemplate");
        String databaseName = (String)session.getAttribute("databaseName");


        String[] parameterNames = (String[])
                                   session.getAttribute("parameterNames");
        // Without a bean, a parameter list or an option, the action answers 403 and stops before
        // any report work.
        if (reportBean == null || parameterNames == null || option == null)
        {
          session.setAttribute("NoRouting", "true");
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
        Map parameters = new HashMap();
        String value = null;

        // fillAttribute reads each named value for the template from the request and adds it to
        // the shared parameters map; zero names leaves the map empty.
        for (int i = 0; i < parameterNames.length; i++)
        {
          reportBean.fillAttribute(parameterNames[i], selectedTemplate,
                                      request, parameters);
        }


        Jasper jasperBean = reportBean.getJasper();


        // An option matching none of the four strings falls through and does nothing.
        if (option.equals("View"))
        {
          session.setAttribute("NoRouting", "true");
          jasperBean.sendPDF(selectedTemplate, parameters, databaseName, response);
        }

        else if (option.equals("Save remotely"))
        {

          // The database name is set on the helper before savePDF, which takes no database
          // argument itself.
          jasperBean.setDatabaseName(databaseName);

          // generate the filename joining the user name with a time stamp
          String timeStamp = String.valueOf(new Date().getTime());
          // The file suffix is the user name, an underscore and the epoch milliseconds: user "u1"
          // at time 12345 gives "u1_12345".
          String suffix = reportBean.getUserName() + "_" + timeStamp;
          jasperBean.savePDF(selectedTemplate, parameters, suffix);

          String message = "The generated report document was saved on the server";
          request.setAttribute("message", message);
          session.setAttribute("RegionName", "RunReports_Region");
        }

        else if (option.equals("Save locally"))
        {

          session.setAttribute("NoRouting", "true");
          // The whole PDF is built in memory as a byte array before any output is sent.
          byte[] doc = jasperBean.getPDF(selectedTemplate, parameters, databaseName);

          // Send the PDF as an attachment so the browser offers
          // to open or save it.

          response.setContentType("application/octet-stream");
          // The attachment disposition with the fixed name Report.pdf makes the browser offer a
          // download.
          response.setHeader("Content-Disposition",
                             "attachment; filename=\"Report.pdf\"");
          // The stream is flushed and closed after the single write, which ends the response.
          ServletOutputStream output = response.getOutputStream();
          output.write(doc, 0, doc.length);
          output.flush();
          output.close();
        }

        else if (option.equals("Save remotely and view"))
        {
          // This branch ends by streaming the PDF, so the response is written here.
          session.setAttribute("NoRouting", "true");

          // generate the filename joining the user name with a time stamp
          String timeStamp = String.valueOf(new Date().getTime());
          String suffix = reportBean.getUserName() + "_" + timeStamp;

          jasperBean.setDatabaseName(databaseName);
          // Saving runs before streaming, so the copy on the server is written first.
          jasperBean.savePDF(selectedTemplate, parameters, suffix);
          jasperBean.sendPDF(selectedTemplate, parameters, databaseName, response);

        }

   }
}
