package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * The default boot logger: each warning goes to System.out.
 */
public class SysOutAgentBootLogger implements IAgentBootLogger {
	
	public void warn(String message) {
		System.out.println(message);
	}
	
	public void warn(String message, Throwable t) {
		System.out.println(message);
		if (t != null) {
			// The trace goes to System.out too, so it stays next to its message.
			t.printStackTrace(System.out);
		}
	}
	
}
