<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text");
   ReportBean rb = (ReportBean) session.getAttribute(session.getId()); %>
<% String template = (String) session.getAttribute("selectedTemplate");
   List databases = rb.getDatabaseNames();
   if (request.getParameter("databaseName") != null) {
       session.setAttribute("databaseName", request.getParameter("databaseName"));
   }
   if (session.getAttribute("databaseName") == null && databases != null) {
       session.setAttribute("databaseName", databases.get(0));
   }
   String database = (String) session.getAttribute("databaseName");
   String[] names = rb.getParameterNames(template);
   session.setAttribute("parameterNames", names == null ? new String[0] : names);
   Calendar now = Calendar.getInstance(); %>
<h2><%= template %>: <%= rb.getTemplateDescription(template) %></h2>
<form action="main.jsp" method="get">
  <%= text.getString("database") %>
  <select name="databaseName">
<% for (int i = 0; databases != null && i < databases.size(); i++) { %>
    <option <%= databases.get(i).equals(database) ? "selected" : "" %>><%= databases.get(i) %></option>
<% } %>
  </select>
  <button type="submit"><%= text.getString("choose") %></button>
</form>
<form action="ReportFormAction.do" method="post">
<table>
<% for (int i = 0; names != null && i < names.length; i++) {
     String p = names[i]; %>
  <tr><td><%= rb.getParameterDescription(p, template) %></td><td>
<%   if (rb.isDate(p, template)) { %>
    <input name="<%= p %>_year" size="4" value="<%= now.get(Calendar.YEAR) %>">-<select name="<%= p %>_month">
<%     for (int m = 0; m < 12; m++) { %><option value="<%= m %>" <%= m == now.get(Calendar.MONTH) ? "selected" : "" %>><%= m + 1 %></option><% } %>
    </select>-<input name="<%= p %>_day" size="2" value="<%= now.get(Calendar.DAY_OF_MONTH) %>">
    <input name="<%= p %>_hour" size="2" value="0">:<input name="<%= p %>_minute" size="2" value="0">
<%   } else if (rb.isSelect(p, template)) { %>
    <select name="<%= p %>">
<%     List values = rb.getMenuContent(p, template);
       for (int v = 0; v < values.size(); v++) { %><option><%= values.get(v) %></option><% } %>
    </select>
<%   } else if (rb.isCheckBox(p, template)) {
       List values = rb.getMenuContent(p, template);
       for (int v = 0; v < values.size(); v++) { %>
    <label><input type="checkbox" name="<%= p %>" value="<%= values.get(v) %>"><%= values.get(v) %></label>
<%     }
     } else if (rb.isTextArea(p, template)) { %>
    <textarea name="<%= p %>" rows="4" cols="40"></textarea>
<%   } else { %>
    <input type="text" name="<%= p %>" size="40">
<%   } %>
  </td></tr>
<% } %>
</table>
<p>
  <button type="submit" name="Options" value="View"><%= text.getString("view") %></button>
  <button type="submit" name="Options" value="Save remotely"><%= text.getString("saveRemotely") %></button>
  <button type="submit" name="Options" value="Save locally"><%= text.getString("saveLocally") %></button>
  <button type="submit" name="Options" value="Save remotely and view"><%= text.getString("saveRemotelyAndView") %></button>
</p>
</form>
