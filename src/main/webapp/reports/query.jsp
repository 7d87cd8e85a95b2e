<%@ page contentType="text/html; charset=UTF-8" %>
<%--
  The ad-hoc query form posts here: the session's QueryBean takes the chosen database, table and
  columns; "run" hands on to RunQueryAction, anything else shows the query form again.
--%>
<jsp:useBean id="QueryBean" class="reports.QueryBean" scope="session"/>
<jsp:setProperty name="QueryBean" property="databaseName"/>
<jsp:setProperty name="QueryBean" property="tableName"/>
<%
    QueryBean.setSelectedColumns(request.getParameterValues("selectedColumns"));
    if (request.getParameter("run") != null)
    {
%><jsp:forward page="/RunQueryAction.do"/><%
    }
    session.setAttribute("RegionName", "QueryForm_Region");
%>
<jsp:forward page="/main.jsp"/>
