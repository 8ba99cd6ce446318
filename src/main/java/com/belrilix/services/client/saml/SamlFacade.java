package com.belrilix.services.client.saml;

import com.belrilix.services.client.ScConfigurationException;
import com.belrilix.services.client.ScResponseException;
import com.belrilix.services.client.ScSecurityException;
import com.belrilix.services.client.ScSystemException;

import java.net.URL;
import java.util.Map;
import java.util.Properties;

/**
 * Interface for all implementations of the SAML profile for the Belrilix product suite. 
 * <p>
 * One bug that most developers make when using this library is related to unchecked user input. 
 * This library does not check if any input to the library is valid and may allow cross side scripting. 
 * In particular this will expose the SAML token map. 
 * The developer must ensure that the SAML tokens are valid and escaped to avoid common security attacks.
 *
 * 
 * @see SamlFacadeFactory
 */

public interface SamlFacade {
	
	/** Map key formatter for SAML attributes, must be followed by the name of the attribute */
	public static final String SAML_ATTRIBUTE_PREFIX = "saml.attribute";

	/** Map key for the SAML attribute authenticationMethod */
	public static final String SAML_AUTHENTICATION_AUTHMETHOD = "saml.authentication.authmethod";

	/** Map key for the SAML attribute authenticationInstant */
	public static final String SAML_AUTHENTICATION_AUTHINSTANCE = "saml.authentication.authinstant";

	/** Map key for the SAML attribute conditionsNotOnOrAfter */
	public static final String SAML_CONDITIONS_NOTONORAFTER = "saml.conditions.notonorafter";

	/** Map key for the SAML subject nameIdentifier */
	public static final String SAML_SUBJECT_NAME = "saml.subject.nameidentifier.name";

	/** Map key for the SAML subject format */
	public static final String SAML_SUBJECT_FORMAT = "saml.subject.nameidentifier.format";

	/** Map key for the SAML subject name qualifier */
	public static final String SAML_SUBJECT_NAMEQUALIFIER = "saml.subject.nameidentifier.namequalifier";

	/**
	 * Updates the current configuration with new parameters. Old parameters that are not set in the new parameter set are not removed.
	 * @param newConfig A new configuration.
	 */
	public void updateConfiguration(Properties newConfig) throws ScConfigurationException;
	
	/**
	 * Method for cleaning up resources used by the facade.
	 */
	public void destroy();

	/**
	 * Returns a map containing the attributes 
	 * found in the SAML assertion.<p>
	 *  
	 * The SAML attributes are placed in the map by using the following conventions

	 * <ul> 
	 * <li>{@link #SAML_AUTHENTICATION_AUTHMETHOD} = SAML attribute AuthenticationMethod</li>
	 * <li>{@link #SAML_AUTHENTICATION_AUTHINSTANCE} = SAML attribute AuthenticationInstant</li>
	 * <li>{@link #SAML_CONDITIONS_NOTONORAFTER} = SAML attribute ConditionsNotOnOrAfter</li>
	 * <li>{@link #SAML_SUBJECT_NAME} = SAML attribute NameIdentifier</li>
	 * <li>{@link #SAML_SUBJECT_FORMAT} = SAML attribute NameIdentifier Format</li>
	 * <li>{@link #SAML_SUBJECT_NAMEQUALIFIER} + "." + name of the attribute = SAML Attribute value(s)</li>
	 * </ul><p>
	 * 
	 <b>Example</b><p>
	 <pre>
	  &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
	  &lt;saml:Assertion ...&gt;<br>
	  &lt;saml:AuthenticationStatement AuthenticationInstant="2004-12-27T15:35:36.4Z" AuthenticationMethod="s05"&gt;<br>
	  &lt;saml:Subject&gt;<br>
	  &lt;saml:NameIdentifier Format="x509-subject-name"&gt;xxxxxx&lt;/saml:NameIdentifier&gt;<br>
	  ...
	  &lt;/saml:AuthenticationStatement&gt;<br>
	  &lt;saml:AttributeStatement&gt;<br>
	  &lt;saml:Subject&gt;<br>
	  &lt;saml:NameIdentifier Format="x509-subject-name"&gt;xxxxxx&lt;/saml:NameIdentifier&gt;<br>
	  ...<br>
	  &lt;/saml:Subject&gt;<br>
	  &lt;saml:Attribute AttributeNamespace="urn:example:extension" AttributeName="citizenId"&gt;<br>
	  &lt;saml:AttributeValue xsi:type="xs:string"&gt;xxxxxxx&lt;/saml:AttributeValue&gt;<br>
	  &lt;/saml:Attribute&gt;<br>
	  &lt;saml:Attribute AttributeNamespace="urn:example:extension" AttributeName="mobileNumber"&gt;<br>
	  &lt;saml:AttributeValue xsi:type="xs:string"&gt;xxxxxxxx&lt;/saml:AttributeValue&gt;<br>
	  &lt;/saml:Attribute&gt;<br>
	  &lt;saml:Attribute AttributeNamespace="urn:example:extension" AttributeName="socialSecurityNumber"&gt;<br>
	  &lt;saml:AttributeValue xsi:type="xs:string"&gt;xxxxxxxxxxx&lt;/saml:AttributeValue&gt;<br>
	  &lt;/saml:Attribute&gt;<br>
	  ...<br>
	  &lt;/saml:Assertion&gt;<br>
	  </pre>
	  
	  <p>The SAML response above will result in the following output<br>
	  <pre>
	  cmap.get(SAML_AUTHENTICATION_AUTHMETHOD) = "s05"<br>
	  cmap.get(SAML_AUTHENTICATION_AUTHINSTANCE) = "2004-12-27T15:35:36.4Z"<br>
	  cmap.get(SAML_SUBJECT_NAME) = "xxxxxx"<br>
	  cmap.get(SAML_SUBJECT_FORMAT) = "x509-subject-name"<br>
	  cmap.get("urn:example:extension.citizenId") = "xxxxxxx"<br>
	  cmap.get("urn:example:extension.mobileNumber") = "xxxxxxxx"<br>
	  cmap.get("urn:example:extension.socialSecurityNumber") = "xxxxxxxxxxx"<br>
	  </pre>
	  
	 * @param saml The XML string with the SAML token.
	 * @param requestUrl	A full qualified URL to the resource that triggered the SAML response (usually the URL requested
	 * by the browser). This value may be null but is useful to include. It is compared to the SubjectConfirmationData value in
	 * the returned SAML response. If this value is null the check for SubjectConfirmationData is skipped.
	 * @return The Map containing the attributes as key-value pairs
	 * @throws ScSystemException Unexpected errors during validation. 
	 * Examples are runtime errors related to the environment, or other implementation-dependent exceptions like empty strings.
	 * @throws ScSecurityException If communication with the service has failed security validation.
	 * Examples are: Invalid digital signature, non matching response IDs, expired messages.
	 * @throws ScResponseException If the Belrilix service has responded with one or more error codes.
	 */
	public Map readAssertion(String saml, URL requestUrl) throws ScSystemException, ScSecurityException, ScResponseException;

	/**
	 * Does the same as {@link #readAssertion(String, URL) readAssertion}, but does not validate the signature.
	 * Used for debugging and diagnostic purposes.
	 * @param saml The XML string with the SAML token.
	 * @param requestUrl	A full qualified URL to the resource that triggered the SAML response (usually the URL requested
	 * by the browser). This value may be null but is useful to include. It is compared to the SubjectConfirmationData value in
	 * the returned SAML response. If this value is null the check for SubjectConfirmationData is skipped.
	 * @return The Map containing the attributes as key-value pairs
	 * @throws ScSystemException Unexpected errors during validation. 
	 * Examples are runtime errors related to the environment, or other implementation-dependent exceptions like empty strings.
	 * @throws ScSecurityException If communication with the service has failed security validation, other than signature.
	 * Examples are: non matching response IDs, expired messages.
	 * @throws ScResponseException If the Belrilix service has responded with one or more error codes. Can be both
	 * in messages that has been signed, and those that were not.
	 */
	public Map readUnsignedAssertion(String saml, URL requestUrl) throws ScSystemException, ScSecurityException, ScResponseException;
}
