/*
 * Copies the "templateRadio" form value into the session as "selectedTemplate". RunReportAction
 * and ReportFormAction later read it to check and run the chosen template.
 */
package actions;

import framework.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TemplateSelectAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        // With no radio button checked this is null, which removes any earlier template choice.
        String selectedTemplate = request.getParameter("templateRadio");
        session.setAttribute("selectedTemplate", selectedTemplate);
    }
}
