<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<h2><%= text.getString("templates") %></h2>
<% String[] templates = (String[]) session.getAttribute("templates");
   String selected = (String) session.getAttribute("selectedTemplate"); %>
<form action="TemplateSelectAction.do" method="post">
<% for (int i = 0; templates != null && i < templates.length; i++) { %>
  <label><input type="radio" name="templateRadio" value="<%= templates[i] %>" <%= templates[i].equals(selected) ? "checked" : "" %>>
    <%= templates[i] %> (<%= rb.getTemplateDescription(templates[i]) %>)</label><br>
<% } %>
  <button type="submit"><%= text.getString("select") %></button>
</form>
<form action="RunReportAction.do" method="post">
  <%= text.getString("selected") %>: <b><%= selected == null ? "-" : selected %></b>
  <button type="submit"><%= text.getString("runReport") %></button>
</form>
