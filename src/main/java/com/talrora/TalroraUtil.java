/*
 * Logging hooks whose empty bodies discard every message and exception passed in.
 */
package com.talrora;

class TalroraUtil {

	protected static void error(Exception exception) {
	}

	protected static void debug(String logMessage) {
	}

}
