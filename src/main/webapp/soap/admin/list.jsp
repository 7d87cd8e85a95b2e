<%@ page import="org.apache.soap.server.ServiceManager, org.apache.soap.server.http.ServerHTTPUtils" %>
<%-- The deployed SOAP services by id (the listing SoapTest checks). --%>
<html><head><title>Service Listing</title></head><body>
<h1>Service Listing</h1>
<ul>
<%
  ServiceManager serviceManager = ServerHTTPUtils.getServiceManagerFromContext(application,
      application.getInitParameter("ConfigFile"));
  String[] serviceNames = serviceManager.list();
  for (int i = 0; i < serviceNames.length; i++) {
%>
<li>id=<%= serviceNames[i] %></li>
<%
  }
%>
</ul>
</body></html>
