package com.belrilix.services.client;

/**
 * This is an exception  that indicates that a security error with the response message content 
 * from a Belrilix service, for example a SAML document that has been tampered with in transit.
 *
 */
public class ScSecurityException extends Exception {
	
	/**
	 * Checked, unlike ScSystemException, so callers must handle a rejected response explicitly.
	 */
	public ScSecurityException(String message) {
		super(message);
	}

	public ScSecurityException(String message, Throwable throwable) {
    	super(message, throwable);
	}
}
