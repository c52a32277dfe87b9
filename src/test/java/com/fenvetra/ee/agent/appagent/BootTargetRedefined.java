package com.fenvetra.ee.agent.appagent;

/**
 * A class that the tests put in javaagent.jar and on the bootstrap path.
 */
public class BootTargetRedefined {
	
	/**
	 * Rewritten in the class bytes by the redefiner tests; the string must stay "unchanged".
	 */
	public static String value() {
		return "unchanged";
	}
	
}
