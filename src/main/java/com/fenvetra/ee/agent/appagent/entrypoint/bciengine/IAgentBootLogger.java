package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Receives the warnings of the agent's boot layer (see AgentClassLoader.setLogger()).
 */
public interface IAgentBootLogger {
	
	public void warn(String message);
	
	/**
	 * t may be null; SysOutAgentBootLogger then prints only the message.
	 */
	public void warn(String message, Throwable t);
	
}
