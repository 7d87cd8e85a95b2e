/*
 * Passes a request down the filter chain only if it is a login submission, comes from a session
 * that already holds a ReportBean, asks for /index.jsp, or is a JSP precompile request. Any other
 * request gets a message stored in its session and is redirected to the login page. The logger is
 * set in init and cleared in destroy, so logging works only between those calls.
 */
package reports;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * ReportFilter.java
 * Filter that is used to check whether a user is already logged in or not
 * And in case, user is not logged in, it redirects user to the login page.
 * It initializes itself with no values but filterConfig from web.xml
 */


public class ReportFilter implements Filter
{


	private FilterConfig filterConfig;
	private Logger logger;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException
        {
		// A request is redirected only when all four checks fail; the return keeps the chain from
		// also running after the redirect has been sent.
		if(!isTryingToLogin(request) && !isLoggedIn(request) && !isLoginPage(request) && !isCompiling(request))
		{
			redirectToLogin(request, response);
			return;
		}

		chain.doFilter(request, response);
        }



	// a login attempt is a request to LoginAction.do
	// that carries a userName parameter
	private boolean isTryingToLogin(ServletRequest request)
	{
		if(request == null)
		{
			return false;
		}

		HttpServletRequest req = (HttpServletRequest) request;


		if(!req.getServletPath().equals("/LoginAction.do"))
		{
			return false;
		}


		// The parameter only has to be present, so an empty userName still counts as a login
		// attempt.
		if(req.getParameter("userName") == null)
		{
			return false;
		}

		return true;
	}



	private boolean isLoggedIn(ServletRequest request)
	{
		if(request == null)
		{
			return false;
		}


		HttpServletRequest req = (HttpServletRequest) request;



		// Passing false avoids creating a session just to test whether an anonymous visitor is
		// logged in.
		HttpSession session = req.getSession(false);

		if(session == null)
		{
			return false;
		}

		// The bean is looked up under the session's own id as the attribute name, so login code
		// must store it under that same key.
		ReportBean rb = (ReportBean) session.getAttribute(session.getId());

		if(rb == null)
		{
			return false;
		}
                return true;
	}




	private void redirectToLogin(ServletRequest request, ServletResponse response)
	{
		if(request == null)
		{
			return;
		}

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String contextRoot = req.getContextPath();

		try
		{
			// Passing true creates a session when none exists, so the message is still there on
			// the request that follows the redirect.
			HttpSession session = req.getSession(true);
			session.setAttribute("message", "You need to log in first!");
			// Prefixing the context path makes the redirect work under any deployment path; with
			// context /reports the target is /reports/index.jsp.
			resp.sendRedirect(contextRoot + "/index.jsp");
		}
		catch(IOException ioe)
		{
			logException(ioe);
		}


	}



	private boolean isLoginPage(ServletRequest request)
	{
		if(request == null)
		{
			return false;
		}

		HttpServletRequest req = (HttpServletRequest) request;

		String servletPath = req.getServletPath();


		if(servletPath.equals("/index.jsp"))
		{
			return true;
		}

		return false;
	}


	private boolean isCompiling(ServletRequest request)
	{
		if(request == null)
		{
			return false;
		}

		HttpServletRequest req = (HttpServletRequest) request;


		// only JSP pages handle a precompilation request without executing
		String servletPath = req.getServletPath();

		if((servletPath == null) || !servletPath.endsWith(".jsp"))
		{
			return false;
		}

		String compile = req.getParameter("jsp_precompile");

		if(compile == null)
		{
			return false;
		}

		// Only the exact value "true" passes: /a.jsp?jsp_precompile=true is let through, while
		// ?jsp_precompile alone gives "" and is redirected.
		if(compile.equals("true"))
		{
			return true;
		}


		return false;
	}


	/**
	 * Logs the stack trace of the passed exception
	 */
	private void logException(Exception ex)
	{
		if(ex == null)
		{
			return;
		}

		StringWriter s = new StringWriter();
		PrintWriter w = new PrintWriter(s);
		ex.printStackTrace(w);

		logger.error(s.getBuffer().toString());
		w.close();
	}


	public void destroy()
	{
		logger = null;
		filterConfig = null;
	}



	public void init(FilterConfig config)
	{

		filterConfig = config;

		BasicConfigurator.configure();
		logger = Logger.getLogger(ReportFilter.class.getName());
	}


}
