<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<jsp:useBean id="QueryBean" class="reports.QueryBean" scope="session"/>
<% String[] columns = QueryBean.getSelectedColumns();
   List rows = QueryBean.getResults(); %>
<h2><%= text.getString("results") %>: <%= QueryBean.getTableName() %></h2>
<table class="rows">
  <tr><% for (int i = 0; i < columns.length; i++) { %><th><%= columns[i] %></th><% } %></tr>
<% for (int r = 0; r < rows.size(); r++) {
     String[] row = (String[]) rows.get(r); %>
  <tr><% for (int i = 0; i < row.length; i++) { %><td><%= row[i] == null ? "" : row[i].replace("&", "&amp;").replace("<", "&lt;") %></td><% } %></tr>
<% } %>
</table>
<p><%= rows.size() %> <%= text.getString("rows") %> · <a href="query.jsp"><%= text.getString("query") %></a></p>
