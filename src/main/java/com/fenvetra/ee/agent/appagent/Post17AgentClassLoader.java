package com.fenvetra.ee.agent.appagent;

import java.net.URL;

/**
 * Agent class loader for JVMs at or above 1.7: loads under the Java 7 class-loading lock.
 */
class Post17AgentClassLoader extends AgentClassLoader {
	
	Post17AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
		super(urls, parent, agentInstallDir);
	}
	
	protected Class<?> loadClassParentLast(String className, boolean resolve)
			throws ClassNotFoundException {
		// getClassLoadingLock() is Java 7 API. It locks per class name where the loader is
		// parallel capable, otherwise the loader itself.
		synchronized (getClassLoadingLock(className)) {
			return loadClassInternal(className, resolve);
		}
	}
	
	protected String[] getIBMBootClassLoaderFieldNames() {
		//Static field of IBM J9's java.lang.ClassLoader holding the boot loader object
		return new String[] {"bootstrapClassLoader"};
	}
	
}
