package com.belrilix.services.client;

/**
 * This is a runtime exception that is thrown when the library has not been configured properly.
 * This may be a result of a missing parameter, an invalid public knowledge about the Belrilix service, 
 * invalid mapping file or other incorrect configuration.
 * 
 */
public class ScConfigurationException extends ScSystemException {
	
	/**
	 * Unchecked because it extends ScSystemException. The cause form keeps the underlying failure
	 * attached.
	 */
	public ScConfigurationException(String msg) {
		super(msg);
	}

	public ScConfigurationException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
