package com.fenvetra.ee.agent.appagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Builds the jars that the tests hand to the agent class loader and to the bootstrap path.
 */
final class TestJars {
	private static File agentInstallDir;
	
	static byte[] classBytes(Class<?> clazz) throws IOException {
		ByteArrayOutputStream returnObject = new ByteArrayOutputStream();
		// The leading "/" makes the name absolute instead of relative to clazz's package.
		InputStream is = clazz.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class");
		try {
			byte[] buffer = new byte[4096];
			int numRead;
			// read() returns -1 at the end of the stream, which ends the loop.
			while ((numRead = is.read(buffer)) > 0) {
				returnObject.write(buffer, 0, numRead);
			}
		} finally {
			is.close();
		}
		return returnObject.toByteArray();
	}
	
	static File jar(File jarFile, Class<?>... classes) throws IOException {
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile));
		try {
			for (Class<?> clazz : classes) {
				jos.putNextEntry(new ZipEntry(clazz.getName().replace('.', '/') + ".class"));
				jos.write(classBytes(clazz));
			}
		} finally {
			jos.close();
		}
		return jarFile;
	}
	
	/**
	 * An install folder whose javaagent.jar holds the boot targets; the jar is also put on the bootstrap path, once.
	 */
	static synchronized File agentInstallDir() throws IOException {
		// Done once per JVM, because the bootstrap search path can only be appended to.
		// Synchronized so that two callers can't both append.
		if (agentInstallDir == null) {
			// Relative to the working folder; the jar is written over on each run.
			File dir = new File("target/agent-install");
			dir.mkdirs();
			File javaAgentJar = jar(new File(dir, "javaagent.jar"),
									BootTargetKept.class, BootTargetRetransformed.class, BootTargetRedefined.class);
			ByteBuddyAgent.install().appendToBootstrapClassLoaderSearch(new JarFile(javaAgentJar));
			agentInstallDir = dir;
		}
		return agentInstallDir;
	}
	
}
