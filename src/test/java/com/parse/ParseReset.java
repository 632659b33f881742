/*
 * Clears Parse's static state so that the next test's application can call Parse.initialize again.
 */
package com.parse;

/** Parse keeps static state across tests in one JVM; each test's application initialises it anew. */
public class ParseReset {
	public static void reset() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// ParseCommandCache fails to stop where it could not read the network state
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}
