package com.belrilix.services.client.context;

import java.io.Serializable;

/**
 * An interface that defines a limited number of logging methods that must be supported by client logs implementations. 
 * It should be used if clients want to gain more control over the logging in the library. See class 
 * {@link com.belrilix.services.client.context.ScClientContext}.
 */
public interface ScClientLog extends Serializable {

	/**
	 * Outputs a debug message.
	 * @param message Message text. Never null.
	 * @param t An optional throwable, may be null.
	 */
	public void logDebug(String message, Throwable t);

	/**
	 * Outputs an information message.
	 * @param message Message text. Never null.
	 */
	public void log(String message);

	/**
	 * Outputs an error message.
	 * @param message Message text. Never null.
	 */
	public void logError(String message);

	/**
	 * Outputs an error message.
	 * @param message Message text. Never null.
	 * @param t An optional throwable, may be null.
	 */
	public void logError(String message, Throwable t);

	/**
	 * Called when this log should be terminated.
	 */
	public void destroy();
}
