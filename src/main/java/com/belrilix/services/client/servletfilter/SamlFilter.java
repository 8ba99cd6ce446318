package com.belrilix.services.client.servletfilter;

import com.belrilix.services.client.ScConfigurationException;
import com.belrilix.services.client.ScResponseException;
import com.belrilix.services.client.context.ScClientContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that tries to identify the user by a SAML session, and redirects the user to the
 * security portal for authentication if it does not already have a valid SAML session and
 * requireLogin is set to "true".
 * <p>
 * The Servlet filter does the following: If a parameter named <code>SAMLResponse</code> can be found in the http request,
 * that parameter will be parsed and verified for a valid SAML response. If the SAML response is valid
 * and identifies the user, user information about the is available for Servlets and JSPs in the session.
 * If requireLogin is "true" it redirects the user to another URL (i.e. the Security Portal) if there no SAML
 * information (no valid SAML response has been received or previous SAML response has been invalidated by techical
 * session time-out). If the SAML response does not identify the user, the request is handled as if no SAML response
 * was received; if processing the SAML response fails, the filter responds with an HTTP 500 error.
 * </p>
 * <p>
 * If the user is redirected to another URL, the original target URL is included to allow the other URL to redirect the
 * user back to the original target URL. This filter expects that the other URL will set a parameter named
 * <code>SAMLResponse</code> in the HttpServletRequest that targets the original URL. Configure the mapping to the
 * servlet filter so that the filter handles such incoming targeted http requests.
 * </p>
 * <p>
 * To protect a web application using the Security Portal and the Identity servlet filter follow this
 * procedure:
 * </p>
 * 1. Include an init parameter <code>configurationFile</code> specifying another resource path. If <code>configurationFile</code> is
 * <code>null</code> the parameter <code>/identityfilter.properties</code> is used;
 * <pre>
 * &lt;init-param&gt;
 *  &lt;param-name&gt;configurationFile</param-name&gt;
 *  &lt;param-value&gt;/identityfilter.properties</param-value&gt;
 * &lt;/init-param&gt;
 * </pre>
 *
 *  2. Include an init parameter <code>requireLogin</code> specifying if users are redirected from the matching urls when they have no valid SAML session. Set this parameter to <code>false</code> if the Servlet filter should not block http requests due to missing SAML session.
 *
 *
 * 3. Use mandatory parameter: <code>securityportal.url</code>. Configure it in the resource file
 * identified by the <code>configurationFile</code> parameter.
 *
 * 4. Use mandatory parameter: <code>acceptable.authentication.mechanisms</code>. Configure it in the resource file
 * identified by the <code>configurationFile</code> parameter.
 *
 * 5 Include a filter mapping:<p>
 * <code>
 *  &lt;filter-mapping&gt;
 *      &lt;filter-name&gt;SamlFilter&lt;/filter-name&gt;
 *      &lt;url-pattern&gt;*&lt;/url-pattern&gt;
 *  &lt;/filter-mapping&gt;</code>
 * <p>
 * <code>
 *  &lt;filter-mapping&gt;
 *      &lt;filter-name&gt;SamlFilter&lt;/filter-name&gt;
 *      &lt;url-pattern&gt;*.jsp&lt;/url-pattern&gt;
 *  &lt;/filter-mapping&gt;</code></p>
 *
 * <p>To access the SAML session from your Servlet or JSP:
 * Use something like this to access the SAML attributes from a Servlet:
 * <pre>
 * SamlSession samlSession = (SamlSession)request.getSession().getAttribute("saml.session");
 * Date notOnOrAfter = samlSession.getNotOnOrAfter();
 * </pre>
 * or from a JSP:
 * <pre>
 * &lt;%SamlSession samlSession = (SamlSession)request.getSession().getAttribute("saml.session");
 * Date notOnOrAfter = samlSession.getNotOnOrAfter();%&gt;
 * </pre>
 *</p>
 */
public class SamlFilter implements Filter {
  // the name of a resource containing the default configuration properties
  private static final String STANDARD_CONFIGURATION_FILENAME="/identityfilter.properties";

  // init parameters
  private static final String INITPARAMETER_CONFIGURATION_FILENAME="configurationFile";
  private static final String INITPARAMETER_REQUIRE_LOGIN="requireLogin";

  // name of configuration parameters
  private static final String CONFIG_PARAMETER_ACCEPTABLE_AUTHENTICATION_MECHANISMS="acceptable.authentication.mechanisms";
  private static final String CONFIG_PARAMETER_SECURITYPORTAL_URL="securityportal.url";
  private static final String CONFIG_PARAMETER_ENFORCE_HTTPS="enforce.https";

  private ScClientContext context;
  private SamlSessionManager sessionManager;
  /**
   * Defaults to true so that a missing or unrecognised requireLogin init parameter still enforces
   * login.
   */
  boolean requireLogin = true;

  public void init(FilterConfig filterConfig) throws ServletException {
    // make up the context enclosed in a try-catch block
    try {
      String configurationFile = filterConfig.getInitParameter(INITPARAMETER_CONFIGURATION_FILENAME);
      if (configurationFile==null)
        configurationFile=STANDARD_CONFIGURATION_FILENAME;

      context = new ScClientContext(configurationFile);

      String requireLoginString = filterConfig.getInitParameter(INITPARAMETER_REQUIRE_LOGIN);
      // Only the exact word "false", in any letter case, turns login enforcement off; null, "",
      // "no" or "0" all leave it on.
      requireLogin = (requireLoginString==null ? true : ! requireLoginString.equalsIgnoreCase("false"));
      if (!requireLogin)
        context.log("Servlet filter "+filterConfig.getFilterName()+" does NOT enforce login if the user is not authenticated (requireLogin is false)");

      else {
        context.log("Servlet filter "+filterConfig.getFilterName()+" enforces login if the user is not authenticated (requireLogin is true)");
        // and read necessary options
        context.getMandatoryString(CONFIG_PARAMETER_SECURITYPORTAL_URL);
        context.getMandatoryList(CONFIG_PARAMETER_ACCEPTABLE_AUTHENTICATION_MECHANISMS, ";");
      }
    } catch (ScConfigurationException e) {
      String msg = "Failed while configuring servlet filter "+filterConfig.getFilterName();
      // The context is null only when ScClientContext itself failed to build, so there is nothing
      // to log to except System.err.
      if (context != null) {
        context.logError(msg, e);
      } else {
        System.err.println(msg);
        e.printStackTrace(System.err);
      }
      throw new ServletException(msg, e);
    } catch (RuntimeException e) {
      String msg = "Failed to read configuration for servlet filter "+filterConfig.getFilterName();
      if (context != null) {
        context.logError(msg, e);
      } else {
        System.err.println(msg);
        e.printStackTrace(System.err);
      }
      throw new ServletException(msg, e);
    }

    // instanciate session manager enclosed in a try-catch block
    try {
      // This runs only after the first try block has succeeded, so context is never null in these
      // handlers.
      sessionManager = new SamlSessionManager(context);
    } catch (ScConfigurationException e) {
      String msg = "Failed while configuring servlet filter "+filterConfig.getFilterName();
      context.logError(msg, e);
      throw new ServletException(msg, e);
    } catch (RuntimeException e) {
      String msg="Failed while initializing servlet filter "+filterConfig.getFilterName();
      context.logError(msg, e);
      throw new ServletException(msg, e);
    }
  }

  public void destroy() {
    try {
      // Context is null when init failed before the context was built, or never ran.
      if (context != null) {
        context.destroy();
      }
    } catch (Exception ignore) {
    }
  }

  /**
   * The life cycle of the filter goes like this:
   * <ol>
   * <li>Look for SAMLResponse parameter in http request.
   * <li>If a SAMLResponse parameter is found process the SAML response.
   * <li>Check if a session with a valid SAML assertion exist.
   * <li>Read the http session to SAML assertions if it exists (it may have been created previously).
   * <li>If a session with a valid SAML assertion exists check if the SAML assertion complies with
   * the configured requirements for logging in. If it does, allow the http request to travel along the filter chain.
   * <li>If a session with a valid SAML assertion does not exist or if the SAML assertion does not comply
   * with the requirements, the request should be redirected to the Security Portal for
   * login, but only if requireLogin==true.
   * In any other case just let the http request travel along the rest of the filter chain.
   * </ol>
   */
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                       FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest)servletRequest;
    HttpServletResponse response = (HttpServletResponse)servletResponse;
    // The parameter is checked whether or not login is required, so a SAML session is still
    // created on pages that do not enforce login.
    String samlResponseBase64 = servletRequest.getParameter("SAMLResponse");
    if (samlResponseBase64 != null) {
      context.log("A SAML response was found in HttpServletRequest");
      // there is a SAML response in the request. Try parse the SAML response for a valid identification.
      try {
        sessionManager.createSession(request, samlResponseBase64);

      } catch (ScResponseException e) {
        // A response that does not identify the user is not an error; the request goes on as if no
        // SAMLResponse had been sent.
        context.log("The SAML response did not identify the user");
      } catch (Throwable t) {
        context.logError("Failed while parsing or processing SAML response", t);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed while parsing or processing SAML response. " +
            "The error message details is logged");
        return;
      }
    }

    // exit if login is not required
    if (!requireLogin) {
      filterChain.doFilter(servletRequest, servletResponse);
      return;
    }
    try {
      // getSession() creates an HttpSession when none exists, so an anonymous request still gets a
      // session before it is redirected.
      SamlSession samlSession = sessionManager.getSession(request.getSession());
      if (samlSession == null) {
        context.log("The user is not identified. This URL requires identification.");
        String url = context.getMandatoryString(CONFIG_PARAMETER_SECURITYPORTAL_URL);
        redirectToSecurityPortal(request, response, url);
        return;

      } else {
        String authMechanism = samlSession.getAuthMethod();
        // The list is split on ';', and the match is exact and case-sensitive; a null auth method
        // matches only a null entry in the list.
        String[] acceptableAuthMechanisms = context.getMandatoryList(CONFIG_PARAMETER_ACCEPTABLE_AUTHENTICATION_MECHANISMS, ";");
        if (Arrays.asList(acceptableAuthMechanisms).contains(authMechanism)) {
          context.log("User is authenticated. Subject name: "+samlSession.getSubjectName());
        } else {
          // a user is identified, but since the authentication method was not acceptable we redirect to the
          // security portal
          context.log("User is identified by authentication method "+ authMechanism+", " +
                      "but this is not sufficient for this site");
          String url = context.getMandatoryString(CONFIG_PARAMETER_SECURITYPORTAL_URL);
          redirectToSecurityPortal(request, response, url);
          return;
        }
      }
    } catch (Throwable t) {
      context.logError("Failed while authenticating user", t);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed while authenticating user. The error message details is logged");
      return;
    }
    // successful login. Continue with next filter in chain, outside the try, so that an error of the
    // chain is not taken for a failed authentication.
    filterChain.doFilter(servletRequest, servletResponse);
  }

  private void redirectToSecurityPortal(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
    // the target url to which the user should come back after identification at the security portal
    String targetUrl;

    // get the base URL if specified
    String baseUrl = context.getString("base.url");
    // Without base.url the target is the full request URL as the container sees it, which may
    // differ from the public address when the app sits behind a proxy.
    if (baseUrl == null || baseUrl.equals("")) {
      String queryString = request.getQueryString()==null ? "" : "?"+request.getQueryString();
      targetUrl = request.getRequestURL().append(queryString).toString();
    } else {
      while(baseUrl.endsWith("/"))
        baseUrl = baseUrl.substring(0, baseUrl.length()-1);

      if (request.getQueryString() == null) {
        // Only the servlet path is appended here, so any path info after it is not part of the
        // target URL.
        targetUrl = baseUrl+request.getServletPath();
      } else {
        targetUrl = baseUrl+request.getServletPath()+"?"+request.getQueryString();
      }
    }

    // check if the target must be changed from http to https protocol
    boolean enforceHttps = context.getBoolean(CONFIG_PARAMETER_ENFORCE_HTTPS);
    if (enforceHttps &&
        targetUrl != null &&
        targetUrl.startsWith("http:")) {
      context.logDebug("Replacing http with https in target url", null);
      targetUrl = targetUrl.replaceFirst("http", "https");
    }

    // URLEncode it
    String encodedTargetUrl = URLEncoder.encode(targetUrl, "UTF-8");
    context.logDebug("URL encoded target url : "+encodedTargetUrl, null);

    // make the redirect URL
    String redirectUrl;
    // A '?' at index 0 counts as no query, so the target is added with '?'. Any later '?' means a
    // query already exists, so '&' is used.
    if (url.indexOf("?") > 0)
      redirectUrl = url+"&target="+encodedTargetUrl;
    else
      redirectUrl = url+"?target="+encodedTargetUrl;

    context.log("Redirects to security portal. URL: "+redirectUrl);
    response.sendRedirect(redirectUrl);
  }
}
