/*
 * Runs the SAML facade from SamlFacadeFactory against responses built and signed in memory by
 * SecurityPortal, checking the map it returns and each way a response is refused. A fresh facade
 * is made per case except where one facade must carry state between reads, as in the replay test.
 * The trust keystore used here is the same one that signs the responses, so only the altered parts
 * of each case make a check fail.
 */
package com.belrilix.services.client.saml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrilix.services.client.ScResponseException;
import com.belrilix.services.client.ScSecurityException;
import com.belrilix.services.client.ScSystemException;
import com.belrilix.services.client.context.ScClientContext;
import com.belrilix.services.client.saml.impl.SamlFacadeImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import securityportal.SecurityPortal;

public class SamlFacadeTest {
	private static final String TARGET = "http://localhost:8080/index.jsp";
	private static final String NS = "urn:example:extension";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Trusts the signing keystore and expects its certificate's subject DN, so a response from
	 * signed passes every signature check.
	 */
	private static Properties config() {
		Properties config = new Properties();
		config.setProperty("trustkeystore.file", SecurityPortal.KEYSTORE);
		config.setProperty("trustkeystore.password", SecurityPortal.PASSWORD);
		config.setProperty("asserting.party.certificate.subject.dn", "CN=Security Portal Stand-in, O=Example");
		return config;
	}

	private static SamlFacade facade(Properties config) {
		return new SamlFacadeFactory(config).createSamlFacade();
	}

	/**
	 * Uses TARGET as the confirmation data, so a read with TARGET as request URL passes the
	 * recipient check; the empty map adds no attribute statement.
	 */
	private static String signed(String subject) throws Exception {
		return SecurityPortal.signedResponse(subject, "password", TARGET, new HashMap());
	}

	@Test
	public void readsSignedResponseIntoMap() throws Exception {
		// One day after the epoch, 86400000 ms; it travels as an xs:dateTime string and must parse
		// back to the same instant.
		Date born = new Date(86400000L);
		Map attributes = new HashMap();
		attributes.put(NS + ".mobileNumber", "12345678");
		attributes.put(NS + ".born", born);
		attributes.put(NS + ".citizenId", new Long(12345678901L));
		attributes.put(NS + ".roles", Arrays.asList(new String[] {"admin", "user"}));
		String xml = SecurityPortal.signedResponse("alice", "password", TARGET, attributes);

		// Posted as base64, as a form would send it; the request URL's query is cut off before it
		// is compared with the confirmation data, so TARGET plus a query still matches.
		Map map = facade(config()).readAssertion(Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")), new URL(TARGET + "?a=1"));
		assertEquals("alice", map.get(SamlFacade.SAML_SUBJECT_NAME));
		assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", map.get(SamlFacade.SAML_SUBJECT_FORMAT));
		assertEquals("securityportal", map.get(SamlFacade.SAML_SUBJECT_NAMEQUALIFIER));
		assertEquals("password", map.get(SamlFacade.SAML_AUTHENTICATION_AUTHMETHOD));
		long now = System.currentTimeMillis();
		// The authentication instant is the moment of signing, so it must be within ten seconds of
		// now.
		assertTrue(Math.abs(now - ((Date)map.get(SamlFacade.SAML_AUTHENTICATION_AUTHINSTANCE)).getTime()) < 10000);
		// SecurityPortal sets NotOnOrAfter 300 seconds after signing, so it lies in the future.
		assertTrue(((Date)map.get(SamlFacade.SAML_CONDITIONS_NOTONORAFTER)).getTime() > now);
		assertEquals("12345678", map.get("saml.attribute." + NS + ".mobileNumber"));
		assertEquals(born, map.get("saml.attribute." + NS + ".born"));
		assertEquals(new Long(12345678901L), map.get("saml.attribute." + NS + ".citizenId"));
		// A single value stays a scalar in the map, while two values stay a list.
		assertEquals(Arrays.asList(new String[] {"admin", "user"}), map.get("saml.attribute." + NS + ".roles"));
	}

	@Test
	public void refusesResponsesThatFailTheirChecks() throws Exception {
		final String xml = signed("alice");
		final SamlFacade facade = facade(config());
		// Changing the subject's text after signing breaks the digest, so validation fails.
		assertThrows(ScSecurityException.class, () -> facade.readAssertion(xml.replace(">alice<", ">mallory<"), null));

		SamlFacadeFactory factory = new SamlFacadeFactory(config());
		// An empty PKCS12 keystore with the same password loads fine but holds no certificate, so
		// the signer is not found as trusted.
		KeyStore other = KeyStore.getInstance("PKCS12");
		other.load(null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		other.store(bytes, SecurityPortal.PASSWORD.toCharArray());
		factory.setKeystore(bytes.toByteArray());
		final SamlFacade untrusting = factory.createSamlFacade();
		assertThrows(ScSecurityException.class, () -> untrusting.readAssertion(xml, null));

		Properties config = config();
		config.setProperty("asserting.party.certificate.subject.dn", "CN=Someone Else");
		assertThrows(ScSecurityException.class, () -> facade(config).readAssertion(xml, null));

		// The first IssueInstant in the text is the Response's, as its start tag comes first; it
		// is read unsigned because the edit would also break the signature.
		final String old = xml.replaceFirst("IssueInstant=\"[^\"]*\"", "IssueInstant=\"2004-12-27T15:35:36.4Z\"");
		assertThrows(ScSecurityException.class, () -> facade.readUnsignedAssertion(old, null));
		assertThrows(ScSecurityException.class, () -> facade.readAssertion(xml, new URL("http://localhost:8080/other.jsp")));
		assertThrows(ScSystemException.class, () -> facade.readAssertion("<samlp:Response", null));
		// A string not starting with less-than is base64-decoded first, and these bytes are
		// expected not to parse as XML.
		assertThrows(ScSystemException.class, () -> facade.readAssertion("bm90IFhNTA==", null));

		// The signature is checked before the status, so an error response must be signed as well;
		// its codes are kept outermost first.
		ScResponseException e = assertThrows(ScResponseException.class, () -> facade.readAssertion(
						SecurityPortal.signedErrorResponse("Unknown user", new String[] {"samlp:Responder", "portal:UnknownUser"}), null));
		assertEquals("Unknown user", e.getMessage());
		assertArrayEquals(new String[] {"samlp:Responder", "portal:UnknownUser"}, e.getCodes());
	}

	@Test
	public void replayIsRefusedUnlessIgnored() throws Exception {
		final String xml = signed("alice");
		final SamlFacade facade = facade(config());
		facade.readAssertion(xml, new URL(TARGET));
		assertThrows(ScSecurityException.class, () -> facade.readAssertion(xml, new URL(TARGET)));
		Properties ignore = new Properties();
		ignore.setProperty("ignore.saml.replay", "true");
		// updateConfiguration lays the flag over the existing settings, so the keystore and DN
		// stay in force.
		facade.updateConfiguration(ignore);
		assertEquals("alice", facade.readAssertion(xml, new URL(TARGET)).get(SamlFacade.SAML_SUBJECT_NAME));
	}

	@Test
	public void readsUnsignedResponse() throws Exception {
		// Removes the whole Signature element; the signed read then finds no Signature and fails
		// inside the signature check, which reports it as a security error.
		String unsigned = signed("alice").replaceAll("(?s)<Signature .*</Signature>", "");
		assertEquals("alice", facade(config()).readUnsignedAssertion(unsigned, null).get(SamlFacade.SAML_SUBJECT_NAME));
		assertThrows(ScSecurityException.class, () -> facade(config()).readAssertion(unsigned, null));
	}

	@Test
	public void keystoreSetOnContextIsHandedOn() throws Exception {
		Properties config = config();
		// Without a keystore file the bytes set on the context must reach the facade that the
		// factory makes from it.
		config.remove("trustkeystore.file");
		ScClientContext context = new ScClientContext(config);
		context.setKeystore(Files.readAllBytes(Paths.get(SecurityPortal.KEYSTORE)));
		SamlFacade facade = new SamlFacadeFactory(context).createSamlFacade();
		assertEquals("alice", facade.readAssertion(signed("alice"), null).get(SamlFacade.SAML_SUBJECT_NAME));
	}

	@Test
	public void classpathLoadsFacadeThroughSamlClassLoader() throws Exception {
		File dir = folder.newFolder();
		File impl = new File(dir, "com/belrilix/services/client/saml/impl");
		impl.mkdirs();
		// Copies the compiled facade class into a temporary folder named by classpath, so the
		// factory loads it from there through its own class loader.
		Files.copy(Paths.get(SamlFacadeImpl.class.getResource("SamlFacadeImpl.class").toURI()), new File(impl, "SamlFacadeImpl.class").toPath());
		Properties config = config();
		config.setProperty("classpath", dir.getPath());
		SamlFacade facade = facade(config);
		assertTrue(facade.getClass().getClassLoader() instanceof SamlClassLoader);
		assertEquals("alice", facade.readAssertion(signed("alice"), null).get(SamlFacade.SAML_SUBJECT_NAME));
	}
}
