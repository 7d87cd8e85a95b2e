/*
 * Sends the saved document chosen earlier by ViewDocSelectAction, using the "Option" form value.
 * "View" streams it for display and "Save locally" streams it for download, both through the
 * logged-in ReportBean. "NoRouting" is set in every case.
 */
package actions;

import framework.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import reports.ReportBean;

public class ViewDocumentAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        ReportBean reportBean =
                 (ReportBean)session.getAttribute(session.getId());

           String option = request.getParameter("Option");
        String selectedDocument =
                                 (String)session.getAttribute("selectedDocument");

         // Set before the option checks, so it is present even when neither branch runs.
         session.setAttribute("NoRouting", "true");

        // A missing bean or an unknown option leaves the response untouched.
        if ("View".equals(option) && reportBean != null)
        {
          reportBean.sendDocumentForViewing(selectedDocument, response);
        }

        if ("Save locally".equals(option) && reportBean != null)
        {
          reportBean.sendDocumentForSaving(selectedDocument, response);
        }
   }

}
