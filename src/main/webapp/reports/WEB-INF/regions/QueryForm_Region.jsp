<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<jsp:useBean id="QueryBean" class="reports.QueryBean" scope="session"/>
<% List databases = rb.getDatabaseNames();
   String database = QueryBean.getDatabaseName();
   if (database == null && databases != null) {
       QueryBean.setDatabaseName(database = (String) databases.get(0));
   }
   List tables = QueryBean.getTableNames();
   List columns = QueryBean.getColumnNames(); %>
<h2><%= text.getString("query") %></h2>
<form action="query.jsp" method="post">
  <%= text.getString("database") %>
  <select name="databaseName">
<% for (int i = 0; databases != null && i < databases.size(); i++) { %>
    <option <%= databases.get(i).equals(database) ? "selected" : "" %>><%= databases.get(i) %></option>
<% } %>
  </select>
  <%= text.getString("table") %>
  <select name="tableName">
<% for (int i = 0; i < tables.size(); i++) { %>
    <option <%= tables.get(i).equals(QueryBean.getTableName()) ? "selected" : "" %>><%= tables.get(i) %></option>
<% } %>
  </select>
  <button type="submit"><%= text.getString("showColumns") %></button>
</form>
<% if (!columns.isEmpty()) { %>
<form action="query.jsp" method="post">
  <input type="hidden" name="databaseName" value="<%= database %>">
  <input type="hidden" name="tableName" value="<%= QueryBean.getTableName() %>">
  <p><%= text.getString("columns") %>:
<% for (int i = 0; i < columns.size(); i++) { %>
    <label><input type="checkbox" name="selectedColumns" value="<%= columns.get(i) %>"><%= columns.get(i) %></label>
<% } %>
  </p>
  <button type="submit" name="run" value="true"><%= text.getString("run") %></button>
</form>
<% } %>
