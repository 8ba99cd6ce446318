/*
 * Checks that the context reads its configuration from a classpath file or from Properties, writes
 * to the log class named in that configuration, masks password values when it logs a new
 * configuration, and applies fixed rules in its typed and mandatory getters. RecordingLog keeps
 * every message in one static list shared by all its instances, so each test reads the newest
 * entry.
 */
package com.belrilix.services.client.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrilix.services.client.ScConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ScClientContextTest {

	/**
	 * The caller's log, named by logclassname.
	 */
	public static class RecordingLog implements ScClientLog {
		/**
		 * Static, so the log that the context creates by class name and the test see the same
		 * list; it is never reset between tests except where a test clears it.
		 */
		static List messages = new ArrayList();
		public void logDebug(String message, Throwable t) { messages.add(message); }
		public void log(String message) { messages.add(message); }
		public void logError(String message) { messages.add(message); }
		public void logError(String message, Throwable t) { messages.add(message); }
		public void destroy() {}
	}

	@Test
	public void readsFileOnClasspathAndLogsToCallersLog() {
		// Cleared first so the creation message checked below can only come from this context.
		RecordingLog.messages.clear();
		ScClientContext context = new ScClientContext("/context-test.properties");
		// Expects context-test.properties to set time.skew to 30 and to name RecordingLog as the
		// log class, since the creation message checked next names it.
		assertEquals(new Long(30), context.getLong("time.skew"));
		assertTrue(RecordingLog.messages.contains("Created log with log class " + RecordingLog.class.getName()));
		context.log("hello");
		assertEquals("hello", RecordingLog.messages.get(RecordingLog.messages.size() - 1));
	}

	@Test
	public void masksPasswordsInLoggedConfiguration() {
		Properties config = new Properties();
		config.setProperty("logclassname", RecordingLog.class.getName());
		ScClientContext context = new ScClientContext(config);
		// A clone keeps the log class setting, so the new configuration still logs to
		// RecordingLog.
		Properties secrets = (Properties)config.clone();
		secrets.setProperty("trustkeystore.password", "secret");
		secrets.setProperty("DbPassord", "hemmelig");
		secrets.setProperty("user", "alice");
		context.setConfiguration(secrets);
		// Setting a configuration is expected to log it, so its text is the newest message.
		String logged = (String)RecordingLog.messages.get(RecordingLog.messages.size() - 1);
		// Both keys are masked with eight asterisks, including one spelled DbPassord, while the
		// user value is logged as it is.
		assertTrue(logged, logged.contains("trustkeystore.password=********") && logged.contains("DbPassord=********"));
		assertTrue(logged.contains("user=alice"));
		assertFalse(logged.contains("secret") || logged.contains("hemmelig"));
	}

	@Test
	public void typedAndMandatoryGettersFollowTheirRules() {
		Properties config = new Properties();
		config.setProperty("number", "30");
		config.setProperty("padded", " 30");
		config.setProperty("empty", "");
		config.setProperty("commas", ",,");
		config.setProperty("list", "a;; ;b");
		config.setProperty("flag", "TRUE");
		final ScClientContext context = new ScClientContext(config);
		assertEquals(new Long(30), context.getLong("number"));
		assertNull(context.getLong("missing"));
		// The leading space is not trimmed, so the value does not parse as a Long and a
		// configuration error is thrown rather than null.
		assertThrows(ScConfigurationException.class, () -> context.getLong("padded"));
		assertArrayEquals(new String[] {"a", "", "b"}, context.getList("list", ";"));
		// An empty value gives an empty array, unlike a missing key, which gives null.
		assertEquals(0, context.getList("empty", ",").length);
		assertNull(context.getList("missing", ","));
		// A value made only of separators is refused by the mandatory getter, just like a missing
		// key.
		assertThrows(ScConfigurationException.class, () -> context.getMandatoryList("commas", ","));
		assertThrows(ScConfigurationException.class, () -> context.getMandatoryList("missing", ","));
		assertEquals("30", context.getMandatoryString("number"));
		assertThrows(ScConfigurationException.class, () -> context.getMandatoryString("empty"));
		assertThrows(ScConfigurationException.class, () -> context.getMandatoryString("missing"));
		// This configuration has no trust keystore, so asking for one is a configuration error.
		assertThrows(ScConfigurationException.class, () -> context.getKeystore());
		// TRUE counts as true regardless of case; a value such as 30 is simply false rather than
		// an error.
		assertTrue(context.getBoolean("flag"));
		assertFalse(context.getBoolean("number"));
	}
}
