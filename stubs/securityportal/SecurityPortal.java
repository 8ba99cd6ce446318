/*
 * Stand-in for the Belrilix security portal, the sign-in server whose signed SAML responses this library reads. It is not the
 * portal: it signs in whoever asks, as the user and with the authentication method that they type, and signs its SAML 1.1
 * responses with the key in stubs/securityportal.p12. Tests and the example web app use it.
 */
package securityportal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A GET with target, user and method answers a page that posts SAMLResponse to target; without user or method, a form asks
 * for them.
 */
public class SecurityPortal extends HttpServlet {
  /** The portal's keystore, from the project's root; also the trust keystore of the tests and the example. */
  public static final String KEYSTORE = "stubs/securityportal.p12";
  public static final String PASSWORD = "changeit";

  private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:1.0:protocol";
  private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
  private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String target = request.getParameter("target");
    String user = request.getParameter("user");
    String method = request.getParameter("method");
    response.setContentType("text/html; charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (user == null || user.isEmpty() || method == null || method.isEmpty()) {
      out.println("<html><body><form method=\"get\"><input type=\"hidden\" name=\"target\" value=\"" + escape(target) + "\">"
          + "User <input name=\"user\"> Method <input name=\"method\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
      return;
    }
    String saml;
    try {
      saml = Base64.getEncoder().encodeToString(signedResponse(user, method, target, new HashMap()).getBytes("UTF-8"));
    } catch (Exception e) {
      throw new IOException("Failed while signing the SAML response", e);
    }
    out.println("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(target) + "\">"
        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + saml + "\"><noscript><input type=\"submit\"></noscript>"
        + "</form></body></html>");
  }

  /**
   * A signed Response with status samlp:Success that authenticates subject by method for target.
   * @param attributes values by "namespace.name": a Date, Long, Integer or String, or a List of them for several values
   */
  public static String signedResponse(String subject, String method, String target, Map attributes) throws Exception {
    Element response = response(new String[] {"samlp:Success"}, null);
    String now = Instant.now().toString();
    Element assertion = add(response, ASSERTION_NS, "saml:Assertion", null);
    assertion.setAttribute("MajorVersion", "1");
    assertion.setAttribute("MinorVersion", "1");
    assertion.setAttribute("AssertionID", "_" + UUID.randomUUID());
    assertion.setAttribute("Issuer", "securityportal");
    assertion.setAttribute("IssueInstant", now);
    Element conditions = add(assertion, ASSERTION_NS, "saml:Conditions", null);
    conditions.setAttribute("NotBefore", now);
    conditions.setAttribute("NotOnOrAfter", Instant.now().plusSeconds(300).toString());
    Element authentication = add(assertion, ASSERTION_NS, "saml:AuthenticationStatement", null);
    authentication.setAttribute("AuthenticationMethod", method);
    authentication.setAttribute("AuthenticationInstant", now);
    addSubject(authentication, subject, target);
    if (!attributes.isEmpty()) {
      Element statement = add(assertion, ASSERTION_NS, "saml:AttributeStatement", null);
      addSubject(statement, subject, target);
      for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry)i.next();
        String key = (String)entry.getKey();
        Element attribute = add(statement, ASSERTION_NS, "saml:Attribute", null);
        attribute.setAttribute("AttributeNamespace", key.substring(0, key.lastIndexOf('.')));
        attribute.setAttribute("AttributeName", key.substring(key.lastIndexOf('.') + 1));
        List values = entry.getValue() instanceof List ? (List)entry.getValue() : Collections.singletonList(entry.getValue());
        for (Iterator j = values.iterator(); j.hasNext();) {
          Object value = j.next();
          String type = value instanceof Date ? "xs:dateTime" : value instanceof Long ? "xs:long" : value instanceof Integer ? "xs:int" : "xs:string";
          Element attributeValue = add(attribute, ASSERTION_NS, "saml:AttributeValue",
              value instanceof Date ? ((Date)value).toInstant().toString() : value.toString());
          attributeValue.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", type);
        }
      }
    }
    return sign(response);
  }

  /**
   * A signed Response with an error status: codes outermost first, and a message that may be null.
   */
  public static String signedErrorResponse(String message, String[] codes) throws Exception {
    return sign(response(codes, message));
  }

  private static Element response(String[] codes, String message) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    Element response = document.createElementNS(PROTOCOL_NS, "samlp:Response");
    document.appendChild(response);
    // Declared here, so that the signed tree is the one that a reader parses.
    response.setAttributeNS(XMLNS_NS, "xmlns:samlp", PROTOCOL_NS);
    response.setAttributeNS(XMLNS_NS, "xmlns:saml", ASSERTION_NS);
    response.setAttributeNS(XMLNS_NS, "xmlns:xs", "http://www.w3.org/2001/XMLSchema");
    response.setAttributeNS(XMLNS_NS, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    response.setAttribute("ResponseID", "_" + UUID.randomUUID());
    response.setAttribute("IssueInstant", Instant.now().toString());
    response.setAttribute("MajorVersion", "1");
    response.setAttribute("MinorVersion", "1");
    Element status = add(response, PROTOCOL_NS, "samlp:Status", null);
    Element parent = status;
    for (int i = 0; i < codes.length; i++) {
      parent = add(parent, PROTOCOL_NS, "samlp:StatusCode", null);
      parent.setAttribute("Value", codes[i]);
    }
    if (message != null) {
      add(status, PROTOCOL_NS, "samlp:StatusMessage", message);
    }
    return response;
  }

  private static void addSubject(Element statement, String subject, String target) {
    Element subjectElement = add(statement, ASSERTION_NS, "saml:Subject", null);
    Element nameIdentifier = add(subjectElement, ASSERTION_NS, "saml:NameIdentifier", subject);
    nameIdentifier.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    nameIdentifier.setAttribute("NameQualifier", "securityportal");
    Element confirmation = add(subjectElement, ASSERTION_NS, "saml:SubjectConfirmation", null);
    add(confirmation, ASSERTION_NS, "saml:ConfirmationMethod", "urn:oasis:names:tc:SAML:1.0:cm:bearer");
    add(confirmation, ASSERTION_NS, "saml:SubjectConfirmationData", target);
  }

  private static Element add(Element parent, String namespace, String name, String text) {
    Element element = parent.getOwnerDocument().createElementNS(namespace, name);
    if (text != null) {
      element.setTextContent(text);
    }
    parent.appendChild(element);
    return element;
  }

  /**
   * Signs the Response with an enveloped signature (RSA-SHA256, SHA-256 digest) before its Status, with the certificate in
   * KeyInfo, and returns it as XML.
   */
  private static String sign(Element response) throws Exception {
    KeyStore keystore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      keystore.load(in, PASSWORD.toCharArray());
    }
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    Reference reference = factory.newReference("#" + response.getAttribute("ResponseID"),
        factory.newDigestMethod(DigestMethod.SHA256, null),
        Arrays.asList(new Transform[] {factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null),
            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null)}), null, null);
    SignedInfo signedInfo = factory.newSignedInfo(
        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null),
        factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
    KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
    response.setIdAttribute("ResponseID", true);
    factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(
        keyInfoFactory.newX509Data(Collections.singletonList(keystore.getCertificate("portal"))))))
        .sign(new DOMSignContext(keystore.getKey("portal", PASSWORD.toCharArray()), response, response.getFirstChild()));
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response.getOwnerDocument()), new StreamResult(out));
    return out.toString();
  }

  private static String escape(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
}
