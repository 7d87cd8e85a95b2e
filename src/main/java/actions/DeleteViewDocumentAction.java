/*
 * Acts on the document chosen earlier by DeleteDocSelectAction, using the "Option" form value.
 * "View" streams the document itself into the response. "Delete" removes it and sets a session
 * message and region for the next page. Without a logged-in ReportBean, or with any other option,
 * nothing happens.
 */
package actions;

import framework.Action;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import reports.ReportBean;

public class DeleteViewDocumentAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        ServletContext application = servlet.getServletContext();
        // LoginAction stores the bean under the session id as key, so a null here means the user
        // is not logged in.
        ReportBean reportBean =
                 (ReportBean)session.getAttribute(session.getId());

        String option = request.getParameter("Option");
        String selectedDocument =
                                 (String)session.getAttribute("selectedDeleteDocument");

        // The two branches are independent, but one option value can match at most one of them.
        if ("View".equals(option) && reportBean != null)
        {
          // Set because the document is written straight into the response by the bean call below.
          session.setAttribute("NoRouting", "true");
          reportBean.sendDocumentForViewing(selectedDocument, response);

        }

        if ("Delete".equals(option) && reportBean != null)
        {
          // The returned flag only chooses which message text is shown; no exception path is
          // handled here.
          boolean deleted =
                            reportBean.deleteReportDocument(selectedDocument);
          String message ="";
          if (deleted)
          {
            message = "The report document '" + selectedDocument + "' was sccessfully deleted";

          }else {
            message = "The report document '" + selectedDocument + "' could not be deleted";

          }
          session.setAttribute("message", message);
          // After a delete attempt, success or not, the user stays on the delete page.
          session.setAttribute("RegionName", "DeleteReports_Region");

        }



    }
}
