/*
 * Switches the session's report engine and reloads the list of deletable documents for it. The
 * first "Engines" value goes into the session and onto the logged-in ReportBean. The action then
 * picks the delete page or the "nothing to delete" page, depending on whether any documents came
 * back.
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

public class EngineChangeForDeleteAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        ServletContext application = servlet.getServletContext();

        String[] engines = request.getParameterValues("Engines");
        // Precondition: the form sends at least one "Engines" value; any extra values are ignored.
        String reportEngine = engines[0];
        session.setAttribute("reportEngine", reportEngine);

        ReportBean reportBean =
        (ReportBean)session.getAttribute(session.getId());
        // The engine is set on the bean before the list is fetched, so the fetch sees the new
        // choice.
        reportBean.setReportEngine(reportEngine);
        String[] docs = reportBean.getDeletableReportDocuments();

        // A null or zero-length result both count as no documents.
        if (docs !=null && docs.length !=0 )
        {

        session.setAttribute("RegionName", "DeleteReports_Region");
        }else {
        session.setAttribute("RegionName", "NoDocToDelete_Region");

          }
          // Stored even when null, which removes the attribute rather than leaving a list from the
          // previous engine.
          session.setAttribute("deletableDocs", docs);

    }
    }
