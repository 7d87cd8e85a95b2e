<%-- Entry page of the reports web app: the log-in region of the page template. --%>
<% session.setAttribute("RegionName", "Login_Region"); %>
<jsp:forward page="/main.jsp"/>
