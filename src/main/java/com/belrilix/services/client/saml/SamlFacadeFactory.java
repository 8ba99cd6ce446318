package com.belrilix.services.client.saml;

import com.belrilix.services.client.ScConfigurationException;
import com.belrilix.services.client.ScSystemException;
import com.belrilix.services.client.context.ScClientContext;
import com.belrilix.services.client.context.ScClientContextual;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * A factory class that creates SAML facades that can be used to validate response messages from Belrilix services. 
 * <p>
 * There are several ways to create facades, from an configuration file, from a custom configuration or from an existing context. 
 * See the constructors for more information.
 * <p>
 * All SAML facades require configuration parameters. They are taken from one of the following sources:
 *
 * <ol>
 * <li>A configuration file on the classpath, by default <em>/belrilix-client.properties</em>, or the file name given as an
 * argument to the constructor.</li>
 * <li>A parameter map given to the constructor, or set with the method 
 * {@link com.belrilix.services.client.context.ScClientContext#setConfiguration(Properties) ScClientContext.setConfiguration()}.</li>
 * <li>An existing context.</li>
 * </ol>
 * 
 * The classpath to use for class loading of Belrilix Client and XML signature libraries can be set with the optional {@link SamlConfigConstants#CONFIG_PARAMETER_CLASSPATH} parameter.<p>
 * 
 * You may also supply an arbitrary logging class, logging the debug output in any other way. The logging class must implement the 
 * interface {@link com.belrilix.services.client.context.ScClientLog ScClientLog}, and it may be configured using
 * the configuration parameter <em>logclassname</em>, either in the configuration file or in a property object that is 
 * passed to either the {@link #SamlFacadeFactory(Properties) SamlFacadeFactory(Properties)} constructor or the 
 * method {@link com.belrilix.services.client.context.ScClientContext#setConfiguration(Properties) ScClientContext.setConfiguration()}.
 *
 * 
 * @see SamlFacade
 * @see SamlClassLoader
 */

public class SamlFacadeFactory implements ScClientContextual {

	private ClassLoader classloader = null;
	private ScClientContext context;
	private byte[] keystore;

	/**
	 * Initiates the class with values from the given configuration file. The configuration file is the name of a file present in the classpath.
	 * @param configurationFile Name of the configuration file to read. If the file does not exist, an error is logged and no configuration
	 * parameters are read from file. 
	 * @throws ScConfigurationException If the configuration file is invalid.
	 */
	public SamlFacadeFactory(String configurationFile) throws ScConfigurationException {
		context = new ScClientContext(configurationFile);
		// The classloader is built once, from the configuration present now. Later configuration
		// changes do not affect it.
		classloader = createClassLoader();
	}
	
	/**
	 * Initiates the SAML profile with configuration parameters from a parameter map. The string keys must match the defined configuration parameters for the Belrilix service.
	 * @param configuration The configuration parameter map.
	 * @throws ScConfigurationException If the parameter map does not comply with the service configuration requirements.
	 */
	public SamlFacadeFactory(Properties configuration) throws ScConfigurationException {
		context = new ScClientContext(configuration);
		classloader = createClassLoader();
	}
	
	/**
	 * Re-uses an existing configuration context.
	 * @param context The context used by the facade
	 * @throws ScConfigurationException If the configuration is invalid for some other reason.
	 */
	public SamlFacadeFactory(ScClientContext context) throws ScConfigurationException {
		this.context = context;
		classloader = createClassLoader();
	}

	/**
	 * Creates a new classloader that uses a specified "endorsed" classpath and "internal" classpath (fallback). 
	 * @return Classloader.
	 */
	private ClassLoader createClassLoader() throws ScConfigurationException {

		// Entries are split on the platform path separator, e.g. ':' on Unix and ';' on Windows.
		String[] classpath = context.getList(SamlConfigConstants.CONFIG_PARAMETER_CLASSPATH, System.getProperty("path.separator"));

		// If no classpath configuration is set, assume that the client.jar, xalan, xmlsec and bouncycastle is located
		// in the current classloader. Just return that classloader.
		if (classpath == null) {
			// A present but empty value gives a zero-length array, not null. It then builds a
			// SamlClassLoader with no URLs, which delegates everything to the parent.
			return this.getClass().getClassLoader();
		}
		
		try {
			File clientLibDir = null;

			// Check if the classpath configuration points to a directory with "endorsed" and "internal" subdirectories
			// If so, we will assume that we should load client libs from these directories
			if (classpath.length == 1) {
				File dir = new File(classpath[0]);
				if (dir.exists() && dir.isDirectory()) {
					File endorsed = new File(dir, "endorsed");
					File internal = new File(dir, "internal");
					if (endorsed.exists() && endorsed.isDirectory()
											&& internal.exists() && internal.isDirectory()) {
						clientLibDir = dir;
					}
				}
			}
			
			File[] endorsedFiles;
			File[] internalFiles;

			if (clientLibDir != null) {
				context.logDebug("Classpath configuration property points to the standard Belrilix Client Library distribution directory", null);
				File endorsed = new File(clientLibDir, "endorsed");
				// Takes only .jar files directly inside each directory, not in subdirectories. A
				// null result from listFiles surfaces as ScSystemException below.
				endorsedFiles = endorsed.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String filename) {
									return filename.endsWith(".jar");
								}});
				File internal = new File(clientLibDir, "internal");
				internalFiles = internal.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String filename) {
									return filename.endsWith(".jar");
								}});
			} else {
				// Otherwise every entry, jar or directory, is endorsed, and there is no internal
				// fallback.
				internalFiles = new File[0];
				endorsedFiles = new File[classpath.length];
				for (int i=0;i<classpath.length;i++) {
					endorsedFiles[i] = new File(classpath[i]);
				}
			}

			// Check that all files and directories exists
			checkIfFilesExists(internalFiles, "internal classpath");
			// A missing entry aborts with FileNotFoundException, which is wrapped below as
			// ScSystemException.
			checkIfFilesExists(endorsedFiles, "endorsed classpath");

			context.logDebug("Creates endorsed classloader", null);
			// Endorsed URLs come before internal ones, so an endorsed class wins over an internal
			// class with the same name.
			URLClassLoader endorsedClassLoader = new SamlClassLoader(file2url(endorsedFiles, internalFiles),
								this.getClass().getClassLoader(), context);

			return endorsedClassLoader;

		} catch (Exception e) {
			String msg = "Failed to create classloader for Belrilix Client Library";
			context.logError(msg, e);
			// Despite the declared checked type, failures leave as the unchecked
			// ScSystemException.
			throw new ScSystemException(msg, e);
		}						
	}
	
	/**
	 * Creates and initializes a new SAML facade that will interact with the Belrilix service. 
	 * All properties that were initially set when creating this class are included in the new SAML facade.
	 *  
	 * @return The new facade that can be used to interact with Belrilix services.
	 */
	public SamlFacade createSamlFacade() throws ScConfigurationException {
		// Loaded by name through the classloader, so the implementation and its dependencies come
		// from the configured classpath.
		String classImplementationName = "com.belrilix.services.client.saml.impl.SamlFacadeImpl";

		try {
			context.logDebug("Loading " + classImplementationName + " with " + classloader.getClass().getName(), null);
			Class samlFacadeImplClass = classloader.loadClass(classImplementationName);
			SamlFacade facade = (SamlFacade)samlFacadeImplClass.newInstance();
			// Only a keystore set on this factory replaces one set directly on the shared context.
			if (keystore != null) context.setKeystore(keystore);
			((ScClientContextual)facade).setContext(context);
			return facade;

		} catch (ScSystemException e) {
			// Rethrown as is, so it is not wrapped twice.
			throw e;

		} catch (Throwable t) {
			// Catching Throwable also converts linkage errors into ScSystemException. The same
			// applies to the ClassCastException from a class that is not a SamlFacade or
			// ScClientContextual.
			throw new ScSystemException("Failed to load " + classImplementationName, t);
		}
	}

	/**
	 * Sets the context for this instance. The context will be propagated to all instantiated SAML facades
	 * created by this factory.
	 *
	 * @param context The new context.
	 */
	public void setContext(ScClientContext context) {
		// Does not rebuild the classloader. It keeps the classpath read from the previous context.
		this.context = context;
	}

	/**
	 * Returns the context for this instance.
	 *
	 * @return The context.
	 */
	public ScClientContext getContext() {
		return this.context;
	}

	/** Sets the trusted keystore for this factory.
	 *
	 * @param value The byte array representation of the keystore.
	 */
	public void setKeystore(byte[] value) {
		this.keystore = value;
	}
	
	/**
	 * Creates an array of URLs, first selecting from fileset1, and afterwards from fileset2
	 * @param fileset1 files that should be searched first
	 * @param fileset2 fallback files
	 * @return array with two sets
	 * @throws IOException
	 */
	private static URL[] file2url(File[] fileset1, File[] fileset2) throws IOException {
		// Example: 2 endorsed and 1 internal file give endorsed URLs at 0 and 1, and the internal
		// one at 2.
		URL[] urls = new URL[fileset1.length+fileset2.length];
		for (int i=0;i<fileset1.length;i++) {
			// Canonical paths resolve relative entries against the current working directory at
			// this point.
			urls[i] = fileset1[i].getCanonicalFile().toURL();
		}
		for (int i=0;i<fileset2.length;i++) {
			urls[fileset1.length+i] = fileset2[i].getCanonicalFile().toURL();
		}
		return urls;
	}

	private void checkIfFilesExists(File[] files, String classpathDescription) throws FileNotFoundException {
		for (int i=0;i<files.length;i++) {
			if (!files[i].exists()) {
				throw new FileNotFoundException("File or directory" + files[i] + " does not exist");
			} else {
				context.logDebug("Found file or directory in " + classpathDescription + ": " + files[i].getAbsolutePath(), null);
			}
		}
	}
}
