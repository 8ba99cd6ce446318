<%@ page import="com.belrilix.services.client.servletfilter.SamlSession" %>
<% SamlSession samlSession = (SamlSession)request.getSession().getAttribute("saml.session");
   if (samlSession != null && request.getParameter("logout") != null) {
     samlSession.logout(session); %>
<html><body><p>Logged out. <a href="index.jsp">Sign in again</a></p></body></html>
<% } else { %>
<html><body><pre><%= String.valueOf(samlSession).replace("&", "&amp;").replace("<", "&lt;") %></pre><a href="index.jsp?logout">Log out</a></body></html>
<% } %>
