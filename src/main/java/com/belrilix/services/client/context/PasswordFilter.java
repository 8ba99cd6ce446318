package com.belrilix.services.client.context;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Filter that checks for parameter names with the string "password" or "passord" in the key string, and replaces the value
 * with stars. Makes sensitive passwords not readable in log files etc.
 */
public class PasswordFilter implements Serializable {
	public static String toLogString(Map map) {
		// A null map gives the text "null" rather than an exception.
		if (map == null) return "null";
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		Set keys = map.keySet();
		Iterator i = keys.iterator();
		Object key;
		Object value;
		while (i.hasNext()) {
			key = i.next();
			buf.append(key);
			buf.append("=");
			// The match ignores case and can occur anywhere in the key, so
			// "trustkeystore.password" and "DbPassord" are both masked. Keys that are not Strings
			// are never masked.
			if (key instanceof String && 
				(((String)key).toLowerCase().lastIndexOf("password") >= 0 || ((String)key).toLowerCase().lastIndexOf("passord") >= 0)) {
				value = "********";
			} else {
				value = map.get(key);
			}
			buf.append(value);
			if (i.hasNext()) buf.append(", ");
		}
		buf.append("}");
		return buf.toString();
	}
}
