package com.belrilix.services.client.saml;

import com.belrilix.services.client.context.ScClientContext;

import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * SAML classloader used from SamlFacadeFactory to load SAML classes.
 * Used internal in the Belrilix Client Library but may also be useful for applications that require access to 
 * Belrilix specific dependencies.
 * 
 * @see com.belrilix.services.client.saml.SamlFacadeFactory SamlFacadeFactory
 * 
 */
public class SamlClassLoader extends URLClassLoader implements Serializable {
	
	private ScClientContext context;

	public SamlClassLoader(URL[] urls, ClassLoader classLoader, ScClientContext context) {
		super(urls, classLoader);
		this.context = context;
	}

	/**
	 * Child-first order: the configured URLs are searched before the parent, so classes found
	 * there shadow the parent's copies.
	 */
	public final Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class clazz = findLoadedClass(name);

		if (clazz == null) {
			try {
				// First try to load the class from the special classpath
				clazz = findClass(name);
				if (context.getDebug()) {
					context.logDebug("Loading class from special classpath: "+name, null);
				}
			} catch (ClassNotFoundException cnfe) {
				// Delegate to parent loader.
				if (context.getDebug()) {
					context.logDebug("Delegates loading of class to parent classloader: "+name, null);
				}
				ClassLoader parent = getParent();
				if (parent == null) {
					// With no parent there is nothing to delegate to, so the original
					// ClassNotFoundException is rethrown.
					throw cnfe;
				}
				clazz = parent.loadClass(name);
			}
		}

		if (resolve) {
			resolveClass(clazz);
		}
		return clazz;
	}

	/**
	 * Resources follow the same child-first order as classes.
	 */
	public final URL getResource(String name) {
		URL resource = findResource(name);
		if (resource != null) {
			context.logDebug("Found resource in special classpath: "+name, null);
		}
		ClassLoader parent = getParent();
		if ((resource == null) && (parent != null)) {
			context.logDebug("Delegates resource lookup to parent classloader: "+name, null);
			resource = parent.getResource(name);
		}
		return resource;
	}
}
