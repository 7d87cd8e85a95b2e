<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<h2><%= text.getString("welcome") %></h2>
<form action="EngineChangeForTemplateAction.do" method="post">
  <%= text.getString("engine") %>
  <select name="Engines">
<% List engines = rb.getReportEngines();
   for (int i = 0; engines != null && i < engines.size(); i++) { %>
    <option><%= engines.get(i) %></option>
<% } %>
  </select>
  <button type="submit"><%= text.getString("runReports") %></button>
</form>

<h3><%= text.getString("viewDocs") %></h3>
<% String[] docs = rb.getViewableReportDocuments();
   String selected = (String) session.getAttribute("selectedDocument");
   if (docs == null) { %>
<p><%= text.getString("noDocs") %></p>
<% } else { %>
<form action="ViewDocSelectAction.do" method="post">
<% for (int i = 0; i < docs.length; i++) { %>
  <label><input type="radio" name="documentRadio" value="<%= docs[i] %>" <%= docs[i].equals(selected) ? "checked" : "" %>>
    <%= docs[i] %> (<%= rb.getDocumentDescription(docs[i]) %>)</label><br>
<% } %>
  <button type="submit"><%= text.getString("select") %></button>
</form>
<% if (selected != null && Arrays.asList(docs).contains(selected)) { %>
<form action="ViewDocumentAction.do" method="post">
  <%= text.getString("selected") %>: <b><%= selected %></b>
  <button type="submit" name="Option" value="View"><%= text.getString("view") %></button>
  <button type="submit" name="Option" value="Save locally"><%= text.getString("saveLocally") %></button>
</form>
<% } } %>
