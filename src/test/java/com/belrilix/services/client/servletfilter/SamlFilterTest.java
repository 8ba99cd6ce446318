/*
 * Runs SamlFilter inside an embedded Jetty server together with SecurityPortal, going through the
 * sign-in as a browser would: a request without a SAML session is redirected to the portal, the
 * portal's page yields a SAMLResponse, and posting that to the target gives a session that Page
 * prints. Three filter mappings differ in configuration file and in requireLogin. Each test keeps
 * its own session cookie across its requests, so the redirect, the post and any later request
 * belong to one HTTP session.
 */
package com.belrilix.services.client.servletfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrilix.services.client.saml.SamlFacadeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import securityportal.SecurityPortal;

public class SamlFilterTest {
  /**
   * Shared by all tests; the cookie is per test instance, so each test starts with no session.
   */
  private static Server server;
  private static String base;
  private String cookie;

  /** The protected page: prints the SAML session and the session's attribute names, and on ?logout ends the SAML session. */
  public static class Page extends HttpServlet {
    /**
     * Logs out before printing, so the attribute names shown are those left after logout.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
      HttpSession session = request.getSession();
      SamlSession samlSession = (SamlSession)session.getAttribute("saml.session");
      if (samlSession != null && request.getParameter("logout") != null) {
        samlSession.logout(session);
      }
      response.getWriter().print(samlSession + "\n" + Collections.list(session.getAttributeNames()));
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port; the real one is read after start.
    server = new Server(new InetSocketAddress("localhost", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // The same configuration with and without requireLogin, plus a third file that changes how the
    // redirect is built.
    filter(context, "/filter-test.properties", "true", "/page/*");
    filter(context, "/filter-test.properties", "false", "/open/*");
    filter(context, "/filter-base.properties", "true", "/based/*");
    context.addServlet(Page.class, "/");
    context.addServlet(SecurityPortal.class, "/portal");
    server.setHandler(context);
    server.start();
    base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  private static void filter(ServletContextHandler context, String configurationFile, String requireLogin, String path) {
    FilterHolder holder = new FilterHolder(SamlFilter.class);
    holder.setInitParameter("configurationFile", configurationFile);
    holder.setInitParameter("requireLogin", requireLogin);
    // Only direct requests pass through the filter, not forwards or includes.
    context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** A request that keeps this test's session cookie; with samlResponse, a POST of it. */
  private HttpURLConnection request(String url, String samlResponse) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    // Redirects are not followed so the tests can check the 302 and its Location.
    connection.setInstanceFollowRedirects(false);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (samlResponse != null) {
      connection.setDoOutput(true);
      // Enabling output makes the request a POST; the base64 is URL-encoded because it can hold
      // plus, slash and equals signs.
      connection.getOutputStream().write(("SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8")).getBytes("UTF-8"));
    }
    // Reading a header sends the request; only the name and value before the first semicolon are
    // kept for the Cookie header.
    String setCookie = connection.getHeaderField("Set-Cookie");
    if (setCookie != null) {
      cookie = setCookie.substring(0, setCookie.indexOf(';'));
    }
    return connection;
  }

  private static String body(HttpURLConnection connection) throws IOException {
    try (InputStream in = connection.getInputStream()) {
      // The delimiter matches only the start of input, so the whole body comes back as one token.
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
  }

  /** The SAMLResponse that the portal stand-in's page posts, for the portal URL that the filter redirected to. */
  private String portalResponse(String portalUrl, String method) throws IOException {
    // The portal URL already carries a query, so user and method are added with an ampersand.
    String page = body(request(portalUrl + "&user=alice&method=" + method, null));
    // Keeps only the hidden input's value; a page without that input is returned unchanged.
    return page.replaceFirst("(?s).*name=\"SAMLResponse\" value=\"([^\"]*)\".*", "$1");
  }

  private String portalUrl(String target) throws IOException {
    return base + "/portal?target=" + URLEncoder.encode(target, "UTF-8");
  }

  @Test
  public void signsInThroughThePortal() throws Exception {
    HttpURLConnection redirect = request(base + "/page/home?tab=1", null);
    assertEquals(302, redirect.getResponseCode());
    String location = redirect.getHeaderField("Location");
    // The target sent to the portal keeps the original path and query.
    assertEquals(portalUrl(base + "/page/home?tab=1"), location);
    HttpURLConnection page = request(base + "/page/home?tab=1", portalResponse(location, "password"));
    assertEquals(200, page.getResponseCode());
    // The first line is the SAML session's text form, which starts with the subject.
    assertTrue(body(page).startsWith("Subject                : alice\n"));
  }

  @Test
  public void refusesUnacceptableOrFailingResponses() throws Exception {
    String target = base + "/page/mechanism";
    // An authentication method that this filter does not accept sends the browser back to the
    // portal instead of failing.
    HttpURLConnection page = request(target, portalResponse(portalUrl(target), "guess"));
    assertEquals(302, page.getResponseCode());
    assertEquals(portalUrl(target), page.getHeaderField("Location"));
    // A response made for one target but posted to another path fails the recipient check and
    // gives a server error.
    assertEquals(500, request(base + "/page/other", portalResponse(portalUrl(target), "password")).getResponseCode());
  }

  @Test
  public void requireLoginFalseLetsAnonymousRequestThrough() throws Exception {
    HttpURLConnection page = request(base + "/open/home", null);
    assertEquals(200, page.getResponseCode());
    // With requireLogin false no redirect happens and Page finds no SAML session.
    assertTrue(body(page).startsWith("null\n"));
  }

  @Test
  public void baseUrlAndEnforceHttpsShapeTheTarget() throws Exception {
    HttpURLConnection redirect = request(base + "/based/home?tab=1", null);
    assertEquals("https://portal.example.org/login?lang=en&target=" + URLEncoder.encode("https://example.org/app/based/home?tab=1", "UTF-8"),
        redirect.getHeaderField("Location"));
  }

  @Test
  public void logoutEndsTheSamlSession() throws Exception {
    String target = base + "/page/home";
    String signedIn = body(request(target, portalResponse(portalUrl(target), "otp")));
    assertTrue(signedIn.contains("saml.subject.nameidentifier.name"));
    String loggedOut = body(request(target + "?logout", null));
    // The last line holds the session's attribute names; none may start with saml after logout,
    // and the next request is redirected again.
    assertFalse(loggedOut.substring(loggedOut.lastIndexOf('\n')).contains("saml."));
    assertEquals(302, request(target, null).getResponseCode());
  }

  @Test
  public void aNewUsersAssertionDropsThePreviousUsersAttributes() throws Exception {
    String target = base + "/page/switch";
    Map attributes = new HashMap();
    attributes.put("urn:example:extension.email", "alice@example.org");
    // Responses are posted straight to the target without the portal's redirect; the second user's
    // assertion must replace the first user's attributes in the same session.
    assertTrue(body(request(target, SecurityPortal.signedResponse("alice", "password", target, attributes))).contains("extension.email"));
    String bob = body(request(target, SecurityPortal.signedResponse("bob", "password", target, new HashMap())));
    assertTrue(bob.startsWith("Subject                : bob\n"));
    assertFalse(bob.contains("extension.email"));
  }

  @Test
  public void samlSessionTypesTheFacadesMap() throws Exception {
    String ns = "urn:example:extension";
    Map attributes = new HashMap();
    attributes.put(ns + ".email", "alice@example.org");
    attributes.put(ns + ".logins", new Integer(7));
    attributes.put(ns + ".roles", Arrays.asList(new String[] {"admin", "user"}));
    attributes.put(ns + ".numbers", Arrays.asList(new Object[] {"one", new Long(2)}));
    // A null target and null request URL skip the recipient check; the map goes into a SamlSession
    // directly, without the filter.
    Map map = new SamlFacadeFactory("/filter-test.properties").createSamlFacade()
        .readAssertion(SecurityPortal.signedResponse("alice", "password", null, attributes), null);
    final SamlSession session = new SamlSession(new SamlSessionManager("/filter-test.properties"), map);

    assertEquals("alice@example.org", session.getAttributeAsString(ns, "email"));
    // An Integer value is expected back as a Long.
    assertEquals(new Long(7), session.getAttributeAsLong(ns, "logins"));
    assertArrayEquals(new String[] {"admin", "user"}, session.getAttributeAsStringArray(ns, "roles"));
    // A missing attribute gives null from the getters rather than an exception.
    assertNull(session.getAttributeAsStringArray(ns, "missing"));
    assertNull(session.getAttributeAsDate(ns, "missing"));
    assertThrows(ClassCastException.class, () -> session.getAttributeAsString(ns, "logins"));
    assertThrows(ClassCastException.class, () -> session.getAttributeAsList(ns, "email"));
    assertThrows(ClassCastException.class, () -> session.getAttributeAsDate(ns, "email"));
    assertThrows(ClassCastException.class, () -> session.getAttributeAsLong(ns, "email"));
    // A list that mixes a String and a Long cannot become a string array, and the message names
    // the offending class.
    ClassCastException e = assertThrows(ClassCastException.class, () -> session.getAttributeAsStringArray(ns, "numbers"));
    assertTrue(e.getMessage().endsWith("contains a java.lang.Long"));
    assertTrue(session.toString().contains(ns + ".email: alice@example.org\n"));
  }
}
