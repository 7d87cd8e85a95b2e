<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<h2><%= text.getString("documents") %></h2>
<% String[] docs = rb.getDeletableReportDocuments();
   String selected = (String) session.getAttribute("selectedDeleteDocument");
   if (docs == null) { %>
<p><%= text.getString("noDocToDelete") %></p>
<% } else { %>
<form action="DeleteDocSelectAction.do" method="post">
<% for (int i = 0; i < docs.length; i++) { %>
  <label><input type="radio" name="documentRadio" value="<%= docs[i] %>" <%= docs[i].equals(selected) ? "checked" : "" %>>
    <%= docs[i] %> (<%= rb.getDocumentDescription(docs[i]) %>)</label><br>
<% } %>
  <button type="submit"><%= text.getString("select") %></button>
</form>
<% if (selected != null && Arrays.asList(docs).contains(selected)) { %>
<form action="DeleteViewDocumentAction.do" method="post">
  <%= text.getString("selected") %>: <b><%= selected %></b>
  <button type="submit" name="Option" value="View"><%= text.getString("view") %></button>
  <button type="submit" name="Option" value="Delete"><%= text.getString("delete") %></button>
</form>
<% } } %>
