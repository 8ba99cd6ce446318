package com.belrilix.services.client.context;

/**
 * Interface that the Belrilix Client packages use for supplying context information to all components.
 *  
 * 
 */
 
public interface ScClientContextual {

	/**
	 * Sets the context for this instance.
	 * @param context The new context.
	 */
	public void setContext(ScClientContext context);

	/**
	 * @return Context of this instance, never null.
	 */
	public ScClientContext getContext();

}
