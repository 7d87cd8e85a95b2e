<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<p><%= text.getString("noDocToDelete") %></p>
