<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,reports.ReportBean" %>
<%--
  Page template: header with the menu and languages, the message of the last action, and the
  region the session's RegionName names (WEB-INF/regions/<RegionName>.jsp). A request parameter
  "region" may bring the menu's own regions (Welcome_Region, QueryForm_Region).
--%>
<%
    String language = (String) session.getAttribute("language");
    if (language == null)
    {
        language = "en";
    }
    ResourceBundle text = ResourceBundle.getBundle("ReportMessages", new Locale(language),
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    request.setAttribute("text", text);

    ReportBean rb = (ReportBean) session.getAttribute(session.getId());
    String region = (String) session.getAttribute("RegionName");
    String wanted = request.getParameter("region");
    if (rb == null)
    {
        region = "Login_Region";
    }
    else if ("Welcome_Region".equals(wanted) || "QueryForm_Region".equals(wanted))
    {
        region = wanted;
    }
    else if (region == null || region.equals("Login_Region"))
    {
        region = "Welcome_Region";
    }
    session.setAttribute("RegionName", region);

    Object message = request.getAttribute("message");
    if (message == null)
    {
        message = session.getAttribute("message");
    }
    boolean isError = "true".equals(session.getAttribute("isError"));
    session.removeAttribute("message");
    session.removeAttribute("isError");
%>
<!DOCTYPE html>
<html lang="<%= language %>" dir="<%= language.equals("ar") ? "rtl" : "ltr" %>">
<head>
<meta charset="UTF-8">
<title><%= text.getString("title") %></title>
<style>
  body { font-family: sans-serif; margin: 1em 2em; }
  .menu a, .languages a { margin-right: 1em; }
  .message { color: #050; } .error { color: #a00; }
  table.rows td, table.rows th { border: 1px solid #999; padding: 2px 6px; }
</style>
</head>
<body>
<h1><%= text.getString("title") %></h1>
<% if (rb != null) { %>
<div class="menu">
  <%= text.getString("loggedInAs") %> <b><%= rb.getUserName() %></b> |
  <a href="main.jsp?region=Welcome_Region"><%= text.getString("home") %></a>
  <a href="EngineChangeForTemplateAction.do?Engines=JasperReports"><%= text.getString("runReports") %></a>
  <a href="EngineChangeForDeleteAction.do?Engines=JasperReports"><%= text.getString("documents") %></a>
  <a href="query.jsp"><%= text.getString("query") %></a>
  <a href="LogoutAction.do"><%= text.getString("logout") %></a>
</div>
<div class="languages"><%= text.getString("language") %>:
  <a href="EnglishAction.do">English</a> <a href="GermanAction.do">Deutsch</a>
  <a href="SpanishAction.do">Español</a> <a href="ItalianAction.do">Italiano</a>
  <a href="JapaneseAction.do">日本語</a> <a href="ChineseAction.do">中文</a>
  <a href="ArabicAction.do">العربية</a> <a href="HindiAction.do">हिन्दी</a>
</div>
<% } %>
<hr>
<% if (message != null) { %>
<p class="<%= isError ? "error" : "message" %>"><%= message.toString().replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } %>
<jsp:include page='<%= "/WEB-INF/regions/" + region + ".jsp" %>'/>
</body>
</html>
