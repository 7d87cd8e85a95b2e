/*
 * Chooses the page after a query run. It reads the QueryBean stored in the session under
 * "QueryBean". If the bean has at least one selected column, the results region is shown.
 * Otherwise the user returns to the query form with a request-scoped prompt to choose columns.
 */
package actions;

import framework.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import reports.QueryBean;

public class RunQueryAction implements Action
{
    public void perform(HttpServlet servlet, HttpServletRequest request,
                        HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        // Precondition: a QueryBean must already be in the session for the next call to succeed.
        QueryBean queryBean = (QueryBean)session.getAttribute("QueryBean");
        String[] selectedCol = queryBean.getSelectedColumns();
         // A null array and an empty one both send the user back to the form.
         if(selectedCol != null && selectedCol.length > 0){
            session.setAttribute("RegionName", "QueryResults_Region");
        }else{
            String message = "Please check the columns to be includded in the report";
            request.setAttribute("message", message);
            session.setAttribute("RegionName", "QueryForm_Region");
          }
    }
}
