/*
 * Host program for the suite's web apps (the servlet container they were deployed in): Jetty 9.4
 * (javax.servlet, with JSP) serving one web app folder under a context path, on this machine
 * only. The folder is copied to data/webapps/<context> at start, so what the app writes beside
 * its own files (compiled reports, saved documents, compiled pages) stays out of the sources.
 *
 *   bin/run webhost.JettyWebApp <web app folder> <context path> <port>
 */
package webhost;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyWebApp
{
    public static Server start(String webAppFolder, String contextPath, int port) throws Exception
    {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // the annotation step runs the JSP engine's initializer
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.annotations.AnnotationConfiguration");

        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath(contextPath);
        webApp.setWar(webAppFolder);
        webApp.setCopyWebDir(true);
        File work = new File("data/webapps" + contextPath);
        work.mkdirs();
        webApp.setTempDirectory(work);
        webApp.setPersistTempDirectory(true);
        webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
            ".*/apache-jsp-[^/]*\\.jar$|.*/jetty-[^/]*\\.jar$");
        server.setHandler(webApp);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        Server server = start(args[0], args[1], Integer.parseInt(args[2]));
        System.out.println("Serving " + args[0] + " at http://localhost:" + args[2] + args[1] + "/");
        server.join();
    }
}
