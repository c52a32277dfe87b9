package com.fenvetra.ee.agent.appagent;

import java.net.URL;

/**
 * Agent class loader for JVMs before 1.7, which lock the class loader itself:
 * loads under the loader's own monitor and calls no Java 7 method.
 */
class Pre17AgentClassLoader extends AgentClassLoader {
	
	Pre17AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
		super(urls, parent, agentInstallDir);
	}
	
	protected Class<?> loadClassParentLast(String className, boolean resolve)
			throws ClassNotFoundException {
		// getClassLoadingLock() is not present before Java 7, so the loader's own monitor is
		// taken; every load through this loader runs one at a time.
		synchronized (this) {
			return loadClassInternal(className, resolve);
		}
	}
	
	protected String[] getIBMBootClassLoaderFieldNames() {
		//Static field of IBM J9's java.lang.ClassLoader holding the boot loader object
		return new String[] {"bootstrapClassLoader"};
	}
	
}
