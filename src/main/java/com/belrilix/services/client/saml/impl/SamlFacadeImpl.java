package com.belrilix.services.client.saml.impl;

import com.belrilix.services.client.ScConfigurationException;
import com.belrilix.services.client.ScResponseException;
import com.belrilix.services.client.ScSecurityException;
import com.belrilix.services.client.ScSystemException;
import com.belrilix.services.client.context.ScClientContext;
import com.belrilix.services.client.context.ScClientContextual;
import com.belrilix.services.client.saml.SamlConfigConstants;
import com.belrilix.services.client.saml.SamlFacade;
import com.belrilix.services.client.saml.SamlResponseStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SAML facade that {@link com.belrilix.services.client.saml.SamlFacadeFactory} loads. It reads a SAML 1.1 response of the
 * browser POST profile, checks its signature, status, time, replay and recipient, and returns its assertion as a map.
 */
public class SamlFacadeImpl implements SamlFacade, ScClientContextual {

	/**
	 * Elements are matched by these namespace URIs and local names, so any prefix the sender
	 * chooses works.
	 */
	private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:1.0:protocol";
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private ScClientContext context;
	/**
	 * Holds the ResponseIDs seen so far for the replay check.
	 */
	private SamlResponseStore responseStore = new SamlResponseStore();

	/**
	 * Sets the context for this facade.
	 * @param context The new context.
	 */
	public void setContext(ScClientContext context) {
		this.context = context;
	}

	/**
	 * @return Context of this facade.
	 */
	public ScClientContext getContext() {
		return context;
	}

	/**
	 * Puts the new parameters over a copy of the current ones and sets the result on the context.
	 * @param newConfig A new configuration.
	 */
	public void updateConfiguration(Properties newConfig) throws ScConfigurationException {
		// A fresh Properties takes the old values and then the new ones over them, so a key in
		// newConfig wins, and no key can be removed this way.
		Properties config = new Properties();
		config.putAll(context.getConfiguration());
		config.putAll(newConfig);
		context.setConfiguration(config);
	}

	/**
	 * Lets go of the response IDs that this facade remembers.
	 */
	public void destroy() {
		responseStore = null;
	}

	/**
	 * Reads a signed SAML response. See {@link SamlFacade#readAssertion(String, URL)}.
	 * @param saml The XML of the response, or its base64 form as posted in SAMLResponse.
	 */
	public Map readAssertion(String saml, URL requestUrl) throws ScSystemException, ScSecurityException, ScResponseException {
		return read(saml, requestUrl, true);
	}

	/**
	 * Reads a SAML response without checking its signature. See {@link SamlFacade#readUnsignedAssertion(String, URL)}.
	 * @param saml The XML of the response, or its base64 form as posted in SAMLResponse.
	 */
	public Map readUnsignedAssertion(String saml, URL requestUrl) throws ScSystemException, ScSecurityException, ScResponseException {
		return read(saml, requestUrl, false);
	}

	private Map read(String saml, URL requestUrl, boolean signed) throws ScSecurityException, ScResponseException {
		try {
			Element response = parse(saml);
			// The signature is checked before anything else is read, error responses included.
			if (signed) {
				checkSignature(response);
			}
			Element status = child(response, PROTOCOL_NS, "Status");
			Element code = child(status, PROTOCOL_NS, "StatusCode");
			// The status is handled before the time checks because an error response need not
			// carry an Assertion, and reading one would fail on a null.
			if (!"samlp:Success".equals(code.getAttribute("Value"))) {
				// The codes are listed outermost first.
				List codes = new ArrayList();
				// Each StatusCode may nest the next, and the loop walks down until a level has
				// none.
				for (; code != null; code = child(code, PROTOCOL_NS, "StatusCode")) {
					codes.add(code.getAttribute("Value"));
				}
				Element message = child(status, PROTOCOL_NS, "StatusMessage");
				throw new ScResponseException(message == null ? null : message.getTextContent(),
								(String[])codes.toArray(new String[codes.size()]));
			}

			// The skew is configured in seconds and defaults to 60, which becomes 60000 ms.
			Long skewSeconds = context.getLong(SamlConfigConstants.CONFIG_TIME_SKEW);
			long skew = (skewSeconds == null ? 60 : skewSeconds.longValue()) * 1000;
			SamlResponseStore.setTimeWindow(skew);
			long now = System.currentTimeMillis();
			Element assertion = child(response, ASSERTION_NS, "Assertion");
			Element conditions = child(assertion, ASSERTION_NS, "Conditions");
			Date notOnOrAfter = date(conditions.getAttribute("NotOnOrAfter"));
			// IssueInstant must lie within the skew of now on either side, and the conditions are
			// widened by the skew at both ends. With NotOnOrAfter at 12:05:00 and a 60 s skew,
			// 12:05:59.999 still passes and 12:06:00 fails.
			if (Math.abs(now - date(response.getAttribute("IssueInstant")).getTime()) > skew
							|| now < date(conditions.getAttribute("NotBefore")).getTime() - skew
							|| now >= notOnOrAfter.getTime() + skew) {
				throw new ScSecurityException("The SAML response is outside its time window");
			}

			// The replay check runs after the time check, so a response outside its window is
			// never remembered. addResponseId runs first in the condition, so the ID is stored
			// even when replay is ignored.
			String responseId = response.getAttribute("ResponseID");
			if (!responseStore.addResponseId(responseId) && !context.getBoolean(SamlConfigConstants.CONFIG_IGNORE_SAML_REPLAY)) {
				throw new ScSecurityException("The SAML response " + responseId + " has been received before");
			}

			// The first SubjectConfirmationData anywhere in the assertion is used. A null
			// requestUrl skips the check; otherwise both sides lose their query, so
			// .../index.jsp?a=1 matches .../index.jsp.
			Element confirmationData = first(assertion, "SubjectConfirmationData");
			if (requestUrl != null && (confirmationData == null
							|| !withoutQuery(requestUrl.toString()).equals(withoutQuery(confirmationData.getTextContent().trim())))) {
				throw new ScSecurityException("The SAML response is not meant for " + requestUrl);
			}

			Map map = new HashMap();
			Element authentication = first(assertion, "AuthenticationStatement");
			// getAttribute gives an empty string, not null, for a missing AuthenticationMethod,
			// while Format and NameQualifier go through attribute() to get null.
			map.put(SAML_AUTHENTICATION_AUTHMETHOD, authentication.getAttribute("AuthenticationMethod"));
			map.put(SAML_AUTHENTICATION_AUTHINSTANCE, date(authentication.getAttribute("AuthenticationInstant")));
			map.put(SAML_CONDITIONS_NOTONORAFTER, notOnOrAfter);
			Element nameIdentifier = first(assertion, "NameIdentifier");
			map.put(SAML_SUBJECT_NAME, nameIdentifier.getTextContent().trim());
			map.put(SAML_SUBJECT_FORMAT, attribute(nameIdentifier, "Format"));
			map.put(SAML_SUBJECT_NAMEQUALIFIER, attribute(nameIdentifier, "NameQualifier"));
			// Attributes are found under any statement of the assertion. One value is stored as
			// itself, and none or several as a List. A repeated namespace and name keeps the last.
			NodeList attributes = assertion.getElementsByTagNameNS(ASSERTION_NS, "Attribute");
			for (int i = 0; i < attributes.getLength(); i++) {
				Element attribute = (Element)attributes.item(i);
				NodeList values = attribute.getElementsByTagNameNS(ASSERTION_NS, "AttributeValue");
				List list = new ArrayList();
				for (int j = 0; j < values.getLength(); j++) {
					list.add(value((Element)values.item(j)));
				}
				map.put(SAML_ATTRIBUTE_PREFIX + "." + attribute.getAttribute("AttributeNamespace") + "." + attribute.getAttribute("AttributeName"),
								list.size() == 1 ? list.get(0) : list);
			}
			context.logDebug("Read SAML response " + responseId + ": " + map, null);
			return map;

		} catch (ScSystemException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ScSystemException("Failed while reading the SAML response", e);
		}
	}

	/**
	 * The signature must be an enveloped signature of the Response, made with the certificate in its KeyInfo, which must be
	 * in the trust keystore and, if configured, have the asserting party's subject DN.
	 */
	private void checkSignature(Element response) throws ScSecurityException {
		KeyStore trusted;
		try (InputStream in = context.getKeystore()) {
			// The trust keystore is loaded anew on each signed read.
			trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			String password = context.getString(SamlConfigConstants.CONFIG_PARAMETER_TRUSTKEYSTORE_PASSWORD);
			trusted.load(in, password == null ? null : password.toCharArray());
		} catch (IOException | GeneralSecurityException e) {
			throw new ScConfigurationException("Failed while reading the trust keystore", e);
		}
		String subjectDn = context.getString(SamlConfigConstants.CONFIG_PARAMETER_CERTIFICATE_SUBJECT_DN);

		boolean valid;
		try {
			// Marking ResponseID as an ID lets the reference "#" plus the ResponseID resolve to
			// this element during validation.
			response.setIdAttribute("ResponseID", true);
			Element signature = child(response, XMLSignature.XMLNS, "Signature");
			// Validating with this certificate's key proves only that this key signed, which is
			// why the certificate must also be found in the trust keystore.
			String encoded = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
			X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
			DOMValidateContext validateContext = new DOMValidateContext(certificate.getPublicKey(), signature);
			XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext);
			List references = xmlSignature.getSignedInfo().getReferences();
			// There must be exactly one reference, and it must point at the Response itself, so
			// the whole response is what was signed. The DN is compared as X500Principal, not as
			// text.
			valid = references.size() == 1
							&& ("#" + response.getAttribute("ResponseID")).equals(((Reference)references.get(0)).getURI())
							&& xmlSignature.validate(validateContext)
							&& trusted.getCertificateAlias(certificate) != null
							&& (subjectDn == null || new X500Principal(subjectDn).equals(certificate.getSubjectX500Principal()));
		} catch (Exception e) {
			throw new ScSecurityException("Failed while checking the signature of the SAML response", e);
		}
		if (!valid) {
			throw new ScSecurityException("The SAML response is not signed by a trusted asserting party");
		}
	}

	/**
	 * The form value SAMLResponse is base64; XML is taken as it is.
	 */
	private static Element parse(String saml) {
		try {
			String trimmed = saml.trim();
			// Text starting with "<" after trimming is XML. Anything else is MIME base64, which
			// tolerates line breaks.
			byte[] xml = trimmed.startsWith("<") ? trimmed.getBytes("UTF-8") : Base64.getMimeDecoder().decode(trimmed);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getLocalName gives null and no lookup below would
			// match.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new ScSystemException("Failed while parsing the SAML response", e);
		}
	}

	/**
	 * Looks at direct children only, and gives the first match or null.
	 */
	private static Element child(Element parent, String namespace, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getLocalName()) && namespace.equals(node.getNamespaceURI())) {
				return (Element)node;
			}
		}
		return null;
	}

	/**
	 * Looks at descendants in document order, in the assertion namespace, and gives null when
	 * there are none.
	 */
	private static Element first(Element parent, String name) {
		return (Element)parent.getElementsByTagNameNS(ASSERTION_NS, name).item(0);
	}

	/**
	 * An attribute that the element lacks is null, as SamlSession's getters promise.
	 */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * An empty or missing attribute makes Instant.parse throw DateTimeParseException.
	 */
	private static Date date(String dateTime) {
		return Date.from(Instant.parse(dateTime));
	}

	private static String withoutQuery(String url) {
		int query = url.indexOf('?');
		return query < 0 ? url : url.substring(0, query);
	}

	/**
	 * Types an AttributeValue by its xsi:type: xs:dateTime a Date, xs:long a Long, xs:int an Integer, else a String.
	 */
	private static Object value(Element attributeValue) {
		String type = attributeValue.getAttributeNS(XSI_NS, "type");
		// The prefix is dropped without checking its namespace, so "xs:long" becomes "long". With
		// no colon, indexOf gives -1 and the whole value stays.
		type = type.substring(type.indexOf(':') + 1);
		String text = attributeValue.getTextContent();
		if (type.equals("dateTime")) {
			return date(text.trim());
		} else if (type.equals("long")) {
			return new Long(text.trim());
		} else if (type.equals("int")) {
			return new Integer(text.trim());
		}
		// Strings keep their whitespace, while typed values are trimmed before parsing.
		return text;
	}
}
