/*
 * Starts an agent from premain: it builds an agent class loader over the jars named in the agent
 * argument, pre-loads its classes and loads one class through it, then retransforms boot classes
 * through ABootClassRetransformer. A recording transformer is registered with retransform
 * capability before retransform() runs and removed right after it, so it notes only the classes
 * handed to it during that call. The class names it saw, and those retransform() gives back as not
 * retransformed, are printed to System.out.
 */
package com.fenvetra.ee.agent.appagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Example of an agent entry class that uses this library (see README.md).
 * Agent argument: <jar>[<path separator><jar>...][,<class to load>]; the install folder is the first jar's folder.
 */
public class ExampleAgent {
	
	public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
		// For an argument such as a.jar:b.jar,com.x.Y on a system whose path separator is a colon,
		// args[0] is a.jar:b.jar, jars is {a.jar, b.jar} and args[1] is com.x.Y.
		String[] args = agentArgs.split(",");
		String[] jars = args[0].split(File.pathSeparator);
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			urls[i] = new File(jars[i]).toURI().toURL();
		}
		// The first jar fixes the install folder: for lib/a.jar it is the absolute path of lib.
		String installDir = new File(jars[0]).getAbsoluteFile().getParent();
		AgentClassLoader agentClassLoader = AgentClassLoader.getAgentClassLoader(urls, ExampleAgent.class.getClassLoader(), installDir);
		agentClassLoader.preLoadAgentClasses();
		// With no class named after the comma, ClassToRetransform is loaded.
		Class<?> loadedClass = agentClassLoader.loadClass(args.length > 1 ? args[1] : ClassToRetransform.class.getName());
		System.out.println("ExampleAgent: " + loadedClass.getName() + " came from " + loadedClass.getClassLoader());
		
		//A transformer that only notes the classes it is handed again
		final List<String> seen = new ArrayList<String>();
		ClassFileTransformer transformer = new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
									ProtectionDomain protectionDomain, byte[] classfileBuffer) {
				// classBeingRedefined is null when a class is first defined, so only retransformed
				// or redefined classes are recorded; returning null keeps the class bytes as they
				// are.
				if (classBeingRedefined != null) {
					seen.add(className);
				}
				return null;
			}
		};
		// The second argument lets this transformer be called on retransformation.
		instrumentation.addTransformer(transformer, true);
		ABootClassRetransformer retransformer = ABootClassRetransformer.getBootClassTransformer(instrumentation, agentClassLoader, transformer);
		System.out.println("ExampleAgent: retransformer " + retransformer.getClass().getSimpleName());
		
		List<ClassToRetransform> classes = new ArrayList<ClassToRetransform>();
		// The bytes are read only when the chosen retransformer asks for them; the second entry
		// names no existing class, so it is expected back among those not retransformed.
		classes.add(new ClassToRetransform("java.util.Date", retransformer.areClassBytesRequired() ? bootClassBytes("java/util/Date.class") : null));
		classes.add(new ClassToRetransform("com.example.NoSuchBootClass", null));
		Collection<ClassToRetransform> notRetransformed = retransformer.retransform(classes);
		instrumentation.removeTransformer(transformer);
		System.out.println("ExampleAgent: transformer saw " + seen);
		for (ClassToRetransform classToRetransform : notRetransformed) {
			System.out.println("ExampleAgent: not retransformed " + classToRetransform.getClassName());
		}
	}
	
	/**
	 * Reads the whole resource from the system class loader in 4096-byte chunks until read()
	 * returns no more bytes.
	 */
	private static byte[] bootClassBytes(String resourceName) throws Exception {
		ByteArrayOutputStream returnObject = new ByteArrayOutputStream();
		InputStream is = ClassLoader.getSystemResourceAsStream(resourceName);
		byte[] buffer = new byte[4096];
		int numRead;
		while ((numRead = is.read(buffer)) > 0) {
			returnObject.write(buffer, 0, numRead);
		}
		is.close();
		return returnObject.toByteArray();
	}
	
}
