<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<% ResourceBundle text = (ResourceBundle) request.getAttribute("text"); %>
<h2><%= text.getString("login") %></h2>
<form action="LoginAction.do" method="post">
  <p><label><%= text.getString("userName") %> <input type="text" name="userName"></label></p>
  <p><label><%= text.getString("password") %> <input type="password" name="password"></label></p>
  <p><button type="submit"><%= text.getString("login") %></button></p>
</form>
