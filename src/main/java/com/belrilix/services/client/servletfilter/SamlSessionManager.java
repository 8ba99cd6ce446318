package com.belrilix.services.client.servletfilter;

import com.belrilix.services.client.ScConfigurationException;
import com.belrilix.services.client.ScResponseException;
import com.belrilix.services.client.ScSecurityException;
import com.belrilix.services.client.context.ScClientContext;
import com.belrilix.services.client.saml.SamlFacade;
import com.belrilix.services.client.saml.SamlFacadeFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The class <code>SamlSessionManager</code> can be used to read or clear a SAML session
 * in a HTTP session implemented by the class {@link com.belrilix.services.client.servletfilter.SamlSession}.
 * <p>To instantiate the class do like this:
 * <pre>
 * String samlConfigurationFile = "/identity.properties";
 * samlSessionManager = new SamlSessionManager(samlConfigurationFile);
 * </pre>
 * Use this code to read a SAML session:
 * <pre>
 * SamlSession samlSession = samlSessionManager.getSession(req.getSession());
 * if (samlSession != null) {
 *    // a SAML session exists
 * }
 * </pre>
 * Use this code to clear a SAML session that already exists:
 * <pre>
 * if (samlSession != null) {
 *    samlSessionManager.removeSession(req.getSession());
 * }
 * </pre>
 */
public class SamlSessionManager {
  /** The {@link javax.servlet.http.HttpSession} attribute name of the SAML session. */
  private static final String SAML_SESSION_ATTRIBUTE_NAME="saml.session";

  /**
   * When this is true, every assertion entry is also copied as its own session attribute under its
   * raw key.
   */
  private static final String CONFIG_PARAMETER_SESSION_STORE_ATTRIBUTES="session.storeAttributes";

  private SamlFacade samlFacade;
  private ScClientContext context;

  public SamlSessionManager(String configurationFile) throws ScConfigurationException {
    this.context = new ScClientContext(configurationFile);
    SamlFacadeFactory factory = new SamlFacadeFactory(this.context);
    samlFacade = factory.createSamlFacade();
  }

  public SamlSessionManager(Properties configuration) throws ScConfigurationException {
    this.context = new ScClientContext(configuration);
    SamlFacadeFactory factory = new SamlFacadeFactory(this.context);
    samlFacade = factory.createSamlFacade();
  }

  public SamlSessionManager(ScClientContext context) throws ScConfigurationException {
    this.context = context;
    SamlFacadeFactory factory = new SamlFacadeFactory(this.context);
    samlFacade = factory.createSamlFacade();
  }

  public void createSession(HttpServletRequest httpRequest, String samlResponseBase64)
  throws ScSecurityException, MalformedURLException, ScResponseException {
    // The request URL is given to readAssertion, which may check the assertion against this
    // address.
    URL requestUrl = new URL(httpRequest.getRequestURL().toString());
    Map assertionMap = samlFacade.readAssertion(samlResponseBase64, requestUrl);
    // only create a session if an assertion was read
    if (assertionMap != null) {
      // start a new HttpSession for the identified user, keeping the existing attributes but those
      // of a previous SAML session
      HttpSession session = renewSession(httpRequest);
      removeSession(session);

      // if asked for, store as separate session attributes
      if (context.getBoolean(CONFIG_PARAMETER_SESSION_STORE_ATTRIBUTES)) {
        storeInSessionAsString(session, context, assertionMap);
      }

      // add the SAML session to the HttpSession
      session.setAttribute(SAML_SESSION_ATTRIBUTE_NAME, new SamlSession(this,
          assertionMap));
    }
  }

  /**
   * The old session is invalidated and a new one is created with a fresh id, while all existing
   * attributes are carried over. The attributes are copied before invalidate(), because the old
   * session cannot be read after that.
   */
  private static HttpSession renewSession(HttpServletRequest httpRequest) {
    HttpSession oldSession = httpRequest.getSession(false);
    Map attributes = new HashMap();
    if (oldSession != null) {
      for (Enumeration e = oldSession.getAttributeNames(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        attributes.put(key, oldSession.getAttribute(key));
      }
      oldSession.invalidate();
    }
    // Returns a new session even when none existed before.
    HttpSession newSession = httpRequest.getSession(true);
    for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      newSession.setAttribute((String)entry.getKey(), entry.getValue());
    }
    return newSession;
  }

  public SamlSession getSession(HttpSession httpSession) {
    // Returns null when no SAML session is stored. A stored object of another type throws
    // ClassCastException.
    return (SamlSession)httpSession.getAttribute(SAML_SESSION_ATTRIBUTE_NAME);
  }

  /**
   * Removes the entry for the SAML session data form the session.
   * It also remove all attributes prefixed with "saml.".
   */
  public void removeSession(HttpSession session) {
    session.removeAttribute(SAML_SESSION_ATTRIBUTE_NAME);
    if (context.getBoolean(CONFIG_PARAMETER_SESSION_STORE_ATTRIBUTES)) {
      // The names are copied into a list first, because attributes are removed while the loop
      // runs.
      List keys = Collections.list(session.getAttributeNames());
      for (Iterator i=keys.iterator();i.hasNext();) {
        String key = (String)i.next();
        // This removes every attribute starting with "saml.", including ones that the assertion
        // did not set.
        if (key.startsWith("saml."))
          session.removeAttribute(key);
      }
    }
  }

  private static void storeInSessionAsString(HttpSession session, ScClientContext context, Map assertionMap) {
    Iterator i = assertionMap.keySet().iterator();
    while(i.hasNext()) {
      String name=(String)i.next();
      Object value=assertionMap.get(name);
      // A null value removes the attribute, under the HttpSession setAttribute contract.
      session.setAttribute(name, value);
      if (value != null) {
        context.log("SAML Assertion value added to HttpSession ("+value.getClass().getName()+"): "+name+"="+value);
      } else {
        context.log("SAML Assertion value added to HttpSession: "+name+"="+value);
      }
    }
  }

  public ScClientContext getContext() {
    return context;
  }
}
