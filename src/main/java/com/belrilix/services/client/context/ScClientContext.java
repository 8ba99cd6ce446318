package com.belrilix.services.client.context;

import com.belrilix.services.client.ScConfigurationException;
import com.belrilix.services.client.saml.SamlConfigConstants;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The context of a Belrilix Client. 
 * <p>
 * The context is responsible for logging output. It determines which 
 * {@link com.belrilix.services.client.context.ScClientLog} implementation to use and what configuration parameters to use. 
 * The configuration parameters can be supplied from a file, from the application code or by any external component, - as long as it only accesses the 
 * context functionality via the public API. 
 * <p>
 * From this context, it is also possible to get hold of any keystore that are previously supplied by the SAML facade factory.
 * 
 *
 */
public class ScClientContext implements Serializable {

	private static final String CONFIG_PARAMETER_LOGCLASSNAME = "logclassname";
	private static final String CONFIG_PARAMETER_DEBUG = "debug";

	/**
	 * Format of the console fallback lines, e.g. 2004.12.27 15.35.36.
	 */
	private static final DateTimeFormatter dateformat = DateTimeFormatter.ofPattern("yyyy.MM.dd HH.mm.ss");
	
	/**
	 * Minimum gap in milliseconds between file reads. A getter call reloads at most once every 10
	 * seconds.
	 */
	private static final long RELOAD_TIME = 10000L;
	/**
	 * Static, so it is shared by all contexts. While any context is reading its file, the others
	 * skip reloading and keep their current values.
	 */
	private static boolean isLoading = false;
	/**
	 * Starting at 0 makes the first loadConfiguration call read the file immediately.
	 */
	private long lastLoaded = 0;
	/**
	 * Set by the file-based constructors and by setConfiguration(null). While it is false,
	 * loadConfiguration does nothing.
	 */
	private boolean loadConfiguration = false;

	private String configFileName = "/belrilix-client.properties";
	private ScClientLog log = null;
	private Properties currentConfig = new Properties();
	private byte[] keystore;

	/**
	 * Creates a default configuration context, with configuration file: /belrilix-client.properties and an
	 * instance of {@link ScClientLog} as specified in the configuration file. 
	 */
	public ScClientContext() {
		// Must be set before loading, or loadConfiguration returns without reading anything.
		loadConfiguration = true;
		loadConfiguration();
	}

	/**
	 * Creates a new context to be used by the Belrilix client.
	 * 
	 * @param configFileName The full name of a file on the classpath that contains the configuration parameters of the Belrilix client.
	 *	The default file is /belrilix-client.properties. The file has the standard java properties file format.
	 *
	 */
	public ScClientContext(String configFileName) {
		loadConfiguration = true;
		this.configFileName = configFileName;
		loadConfiguration();
	}

	public ScClientContext(Properties configuration) {
		// No file reloads. The given properties stay in force until they are replaced.
		loadConfiguration = false;
		setConfiguration(configuration);
	}
	
	/**
	 * Destroys and releases underlying resources managed by this
	 * context. 
	 */
	public void destroy() {
		if (log != null) {
			log.destroy();
		}
	}

	/**
	 * Sends a debug message to the log. 
	 * The log must be configured to include debug messages.
	 * @param message A textual message.
	 * @param t A throwable, that may be null.
	 */
	public void logDebug(String message, Throwable t) {
		// A configured log filters debug output itself. The console fallback prints only when the
		// debug parameter is true.
		if (log != null) {
			log.logDebug(message, t);
		} else if (getDebug()) {
			System.out.println(dateformat.format(LocalDateTime.now()) + " Belrilix Client [DEBUG]: " + message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Logs an informational message.
	 * @param message A textual message.
	 */
	public void log(String message) {
		if (log != null) {
			log.log(message);
		} else {
			System.out.println(dateformat.format(LocalDateTime.now()) + " Belrilix Client [INFO ]: " + message);
		}
	}

	/**
	 * Logs an error message, including a throwable if any.
	 * @param message A textual message.
	 * @param t A throwable, that may be null.
	 */
	public void logError(String message, Throwable t) {
		// The one-argument form is used when there is no throwable, so a log never receives a null
		// throwable from here.
		if (log != null) {
			if (t != null) {
				log.logError(message, t);
			} else {
				log.logError(message);
			}
		} else {
			System.err.println(dateformat.format(LocalDateTime.now()) + " Belrilix Client [ERROR]: " + message);
			if (t != null) {
				t.printStackTrace(System.err);
			}
		}
	}


	/**
	 * Updates the context with new configuration properties. If no properties are passed, 
	 * the context attempts to load the configuration parameters from a file that is located on the classpath and has 
	 * the name that was configured when the context object was created.
	 * 
	 * @param newConfig Properties with key-value pairs.
	 */
	public void setConfiguration(Properties newConfig) {
		// null switches this context to file mode, and it stays there.
		if (newConfig == null) {
			loadConfiguration = true;
			loadConfiguration();
		} else if (!newConfig.equals(currentConfig)) {
			log("Reads new configuration parameters: " + PasswordFilter.toLogString(newConfig));
			// Must come before setLogImplementation, which reads the log class name from
			// currentConfig.
			currentConfig = newConfig;
			setLogImplementation();
		}
	}

	/** 
	 * Sets the trusted keystore for this context.
	 *
	 * @param value The byte array representation of the keystore.
	 */
	public void setKeystore(byte[] value) {
		keystore = value;
	}
	
	/**
	 * The current configuration.
	 * @return Properties with key-value pairs.
	 */
	public Properties getConfiguration() {
		return currentConfig;
	}

	/**
	 * Returns the debug flag of this context.
	 * The debug flag is set from the configuration parameter {@value #CONFIG_PARAMETER_DEBUG}.
	 * Clients can send additional debug information to the {@link ScClientLog} if this flag is set to <code>true</code>. 
	 * @return The state of the debug flag, true if the flag is set.
	 */
	public boolean getDebug() {
		return getBoolean(CONFIG_PARAMETER_DEBUG);
	}

	/**
	 * Returns a configuration parameter as a string.
	 * @param key The name of the configuration parameter.
	 * @return The value of the parameter, or null if no parameter with the given key exists.
	 */
	public String getString(String key) {
		// May reread the file first, so two calls can return different values.
		loadConfiguration();
		return currentConfig.getProperty(key);
	}

	/**
	 * Returns a configuration parameter as a Long.
	 * @param key The name of the configuration parameter.
	 * @return The value of the parameter, or null if no parameter with the given key exists.
	 * @throws ScConfigurationException If the property is present, but not a valid long number.
	 */
	public Long getLong(String key) {
		loadConfiguration();
		String s = currentConfig.getProperty(key);
		if (s != null) {
			try {
				// Whitespace is not trimmed: "30" gives 30, but " 30" and values beyond the long
				// range fail.
				return new Long(Long.parseLong(s));
			} catch (Exception e) {
				throw new ScConfigurationException("The configuration property " + key + " is not a number. " 
												+ e.getClass().getName() + ": " + e.getMessage());
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a boolean configuration parameter.
	 * The value is defined to be true if the string value is equalsIgnoreCase("true"), otherwise the it is false.
	 * @param key The name of the configuration parameter.
	 * @return The value of the parameter, or false if no parameter with the given key exists or it is not "true".
	 */
	public boolean getBoolean(String key) {
		String b = getString(key);
		// Anything other than "true" in any case, e.g. "yes" or "1", reads as false.
		return b != null && b.equalsIgnoreCase("true");
	}

	/**
	 * Returns a list of configuration parameters that are stored as a delimited list. The parameter value must contain at least on 
	 * element.
	 * @param key The name of the configuration parameter.
	 * @param delimiter A string that is interpreted as a list delimiter, i.e. a comma.
	 * @return An array with list elements. All elements are trimmed before insertion into the array.
	 * @throws ScConfigurationException If the property is not present, or if it does not contain a valid list of strings.
	 */
	public String[] getMandatoryList(String key, String delimiter) {
		String[] list = getList(key, delimiter);
		// A value with no tokens, e.g. ",," with ",", also counts as missing.
		if (list == null || list.length == 0) {
			String msg = "Missing mandatory property in configuration: " + key;
			logError(msg, null);
			throw new ScConfigurationException(msg);
		}
		return list;
	}

	/**
	 * Returns a list of configuration parameters that are stored as a delimited list. The parameter value may be empty.
	 * @param key The name of the configuration parameter.
	 * @param delimiter A string that is interpreted as a list delimiter, i.e. a comma.
	 * @return An array with list elements, or null if not present. All elements are trimmed before insertion into the array.
	 * If the value is empty, a zero-length list is returned.
	 * @throws ScConfigurationException If the property does not contain a valid list of strings.
	 */
	public String[] getList(String key, String delimiter) {
		String tmp = getString(key);
		if (tmp == null) {
			return null;
		}

		try {
			Collection list = new ArrayList();
			// Every character of delimiter is a separator. Empty tokens are skipped, but blank
			// ones are kept: "a;; ;b" with ";" gives a, "" and b.
			StringTokenizer tokens = new StringTokenizer(tmp, delimiter);
			while (tokens.hasMoreElements()) {
				String token = (String)tokens.nextElement();
				list.add(token.trim());
			}
			return (String[])list.toArray(new String[list.size()]);
		} catch (Exception e) {
			String msg = "Failed while parsing configuration element " + key + " as a list of strings";
			logError(msg, e);
			throw new ScConfigurationException(msg, e);
		}
	}

	/**
	 * Returns a mandatory configuration parameter as a string.
	 * @param key The name of the configuration parameter.
	 * @return The value of the parameter, never null.
	 * @throws ScConfigurationException If no parameter with the given key exists or its value is empty.
	 */
	public String getMandatoryString(String key) {
		loadConfiguration();
		String p = currentConfig.getProperty(key);
		// Unlike getString, an empty value counts as missing.
		if (p == null || p.length() == 0) {
			String msg = "Missing mandatory property in configuration: " + key;
			logError(msg, null);
			throw new ScConfigurationException(msg);
		} else {
			return p;
		}
	}

	/** 
	 * Gets a {@link java.io.InputStream} to a keystore containing trusted certificates. 
	 * The keystore may be set by clients directly or it is present on disk with a name that is defined in the configuration 
	 * file for the context. If a keystore has been set by the user, it is returned from this method. If no keystore 
	 * has been set, and the value of the parameter {@value com.belrilix.services.client.saml.SamlConfigConstants#CONFIG_TRUSTKEYSTORE_FILE} 
	 * is present, a stream to the corresponding keystore file is returned. 
	 *
	 * @return The input stream to the keystore. This method never returns null
	 * @throws ScConfigurationException If No keystore has been set and no keystore file is given in configuration.
	 */
	public InputStream getKeystore() {
		// Bytes set by setKeystore take precedence. Each call returns a fresh stream over them.
		if (keystore != null) {
			return new ByteArrayInputStream(keystore);
		}
		
		// The path is opened as a file, relative to the working directory, not looked up on the
		// classpath.
		String keystoreFilename = getMandatoryString(SamlConfigConstants.CONFIG_TRUSTKEYSTORE_FILE);
		try {
			// The caller owns this stream and must close it.
			return new FileInputStream(keystoreFilename);
		} catch (FileNotFoundException e) {
			throw new ScConfigurationException("Failed while reading keystore from " + keystoreFilename, e);
		}
	}

	/**
	 * Runs after currentConfig changes. Without logclassname the log is destroyed and removed, and
	 * output falls back to the console.
	 */
	private void setLogImplementation() {
		String implementationClassName = getString(CONFIG_PARAMETER_LOGCLASSNAME);
		// Initialize the logger
		if (implementationClassName == null) {
			if (log != null) {
				log.destroy();
			}
			log = null;
		} else {
			try {
				Class logClass = Class.forName(implementationClassName);

				// Check if the class implements ScClientLog
				if (!ScClientLog.class.isAssignableFrom(logClass)) {
					// A class that does not implement ScClientLog is only reported. The current
					// log is kept.
					logError("Log class " + implementationClassName + " does not implement " 
									+ ScClientLog.class.getName(), null);
				} else {
					// Create a new class instance it is does not exist, or if it is not the same class as the current implementation
					if (log == null || !log.getClass().equals(logClass)) {
						// Needs a public no-argument constructor. Any failure here clears the log.
						if (log != null) {
							log.destroy();
						}
						log = (ScClientLog)logClass.newInstance();
						log.log("Created log with log class " + implementationClassName);
					}
				}
			} catch (Exception e) {
				// Cleared before logging, so this error goes to the console fallback.
				log = null;
				logError("Failed while loading the logger class " + implementationClassName, e);
			}
		}
	}

	/**
	 * Returns true only when the file was read and differed from the current properties.
	 */
	private boolean loadConfiguration() {
		boolean wasLoaded = false;
		if (loadConfiguration 
						&& System.currentTimeMillis() - lastLoaded > RELOAD_TIME 
						&& !ScClientContext.isLoading) {
			InputStream is = null;
			try {
				// Set before any logging, because logging and setLogImplementation call getters
				// that re-enter this method. The flag makes those nested calls skip reloading.
				ScClientContext.isLoading = true;
				Properties p = new Properties();
				is = ScClientContext.class.getResourceAsStream(configFileName);
				// A missing file leaves lastLoaded unchanged, so the next getter call retries
				// without the 10-second wait.
				if (is == null) {
					logError("The configuration file " + configFileName + " is not present in classpath", null);
				} else {
					p.load(is);
					if (!p.equals(currentConfig)) {
						log("Reads new configuration parameters from " + configFileName + ": " + PasswordFilter.toLogString(p));
						currentConfig = p;
						setLogImplementation();
						wasLoaded = true;
					}
					// Updated even when the content is unchanged, which starts the next 10-second
					// wait.
					lastLoaded = System.currentTimeMillis();
				}
			} catch (Throwable t) {
				// lastLoaded is not updated on failure, so the next getter call retries.
				logError("Failed while reading configuration file " + configFileName, t);
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
					logDebug("Exception while closing configuration file", e);
				}
				// Cleared only after the stream is closed, so the logDebug call above does not
				// start a nested reload. That call reads the debug flag and so re-enters
				// loadConfiguration.
				ScClientContext.isLoading = false;
			}
		}
		return wasLoaded;
	}
}
