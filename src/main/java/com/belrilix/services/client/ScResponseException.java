package com.belrilix.services.client;

/**
 * This is an exception that contains one or more codes explaining why a Belrilix service has returned an error response.
 * The codes are defined in the Interface Specification of the service.
 * @see #getCodes()
 */
public class ScResponseException extends Exception {

	String[] codes = new String[0];

	/**
	 * Creates an exception with a possible error message and an array of codes.
	 * @param msg An error message, may be null or empty.
	 * @param codes An array of codes, may not be null.
	 */
	public ScResponseException(String msg, String[] codes) {
		super(msg);
		this.codes = codes;
	}

	/**
	 * Returns the first code from the array of codes, if any.
	 * @return The first code, may be null if no codes exists.
	 */
	public String getFirstCode() {
		// The null check also covers a null array passed to the constructor. An empty array also
		// gives null.
		if (codes != null && codes.length > 0) {
			return codes[0];
		} else {
			return null;
		}
	}

	/**
	 * Returns the list of codes.
	 * @return Array with codes, may be empty if no codes are returned from the service.
	 */
	public String[] getCodes() {
		// Returns the stored array itself, not a copy, so callers see and share the same instance.
		return codes;
	}

}
