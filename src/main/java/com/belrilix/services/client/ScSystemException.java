package com.belrilix.services.client;

/**
 * This is an unchecked exception that indicates a serious error within the Belrilix library, 
 * or its dependencies. If this is thrown it most likely indicates that either the Java VM, the library installation or the 
 * underlying software has been installed or configured incorrectly.
 * The cause of the exception should be included in the exception, and should contain more information about the error. 
 */
public class ScSystemException extends RuntimeException {

	/**
	 * Unchecked base for library faults. ScConfigurationException extends it, so catching this
	 * type also catches configuration errors.
	 */
	public ScSystemException(String message) {
		super(message);
	}

	public ScSystemException(String message, Throwable cause) {
		super(message, cause);
	}

}
