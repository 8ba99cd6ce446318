package com.belrilix.services.client.saml;

/**
 *  A set of constants used by implementations of {@link com.belrilix.services.client.saml.SamlFacade}.
 *  The constants represent keys to configuration parameters.
 * 
 *  @see com.belrilix.services.client.context.ScClientContext
 */
public class SamlConfigConstants {

	/**
	 * Name of the configuration parameter {@value}. This points to the classpath location
	 * where the client and saml facade libraries are located. If not set, the classloader of the factory
	 * is used, otherwise a separate classloader is initiated for these libraries. This configuration
	 * parameter should be set if the libraries are used within a web application server such as JBOSS.
	 */
	public static final String CONFIG_PARAMETER_CLASSPATH = "classpath";

	/**
	 * Name of the configuration parameter {@value}. This points to a keystore on disk that includes trusted
	 * root certificates. The asserting party certificate(s) must be present in this keystore in order to be accepted
	 * by client libraries.
	 */
	public final static String CONFIG_TRUSTKEYSTORE_FILE = "trustkeystore.file";

	/**
	 * Name of the configuration parameter {@value}. This string contains the password to the keystore specified by the 
	 * corresponding file parameter.
	 */
	public static final String CONFIG_PARAMETER_TRUSTKEYSTORE_PASSWORD = "trustkeystore.password";

	/**
	 * Name of the configuration parameter {@value}. This string contains the subject DN of the SAML Asserting party. 
	 * If set, the response message from the Belrilix service must be signed with this DN. Must match an alias in the 
	 * keystore that is set by the parameter {@link #CONFIG_TRUSTKEYSTORE_FILE}.
	 */
	public static final String CONFIG_PARAMETER_CERTIFICATE_SUBJECT_DN = "asserting.party.certificate.subject.dn";

	/**
	 * Name of the configuration parameter {@value}. Controls whether replayed SAML response ids are ignored.
	 */
	public static final String CONFIG_IGNORE_SAML_REPLAY = "ignore.saml.replay";

	/**
	 * Name of the configuration parameter {@value}. This is an integer value that defines the time skew that is accepted 
	 * during processing of SAML messages. This applies to timestamps within the messages as well as relation between
	 * local time and SAML messages.
	 */
	public static final String CONFIG_TIME_SKEW = "time.skew";
}
