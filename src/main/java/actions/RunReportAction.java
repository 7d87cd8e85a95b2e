/*
 * Checks that a report template has been chosen, using the "selectedTemplate" session value from
 * TemplateSelectAction. If the value is a non-empty string, the report form region is shown. If it
 * is null or empty, the user stays on the run-reports region with a request-scoped message.
 */
package actions;

import framework.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RunReportAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        String selectedTemplate =
                                 (String)session.getAttribute("selectedTemplate");
        // An empty string counts as no selection, the same as null.
        if(selectedTemplate != null && selectedTemplate.length() > 0){
            session.setAttribute("RegionName", "ReportForm_Region");
        }else{
            String message = "Please select Report Template to perform this action";
            request.setAttribute("message", message);
            session.setAttribute("RegionName", "RunReports_Region");
        }
    }
}
