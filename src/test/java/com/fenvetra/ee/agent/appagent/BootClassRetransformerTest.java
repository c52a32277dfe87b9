/*
 * Tests both kinds of ABootClassRetransformer against a live Instrumentation from ByteBuddyAgent
 * and the boot target classes, whose value() returns unchanged until REWRITER edits that string in
 * their class bytes. A proxy over the same Instrumentation reports that retransformation is
 * unsupported, which makes the factory return BootClassRedefiner, which needs the class bytes,
 * instead of BootClassRetransformer. Each test checks its outcome by calling value() on the
 * bootstrap copy of a target and by the names retransform() hands back as not retransformed. The
 * instrumentation, the proxy and the agent class loader are static state made once in setUp().
 */
package com.fenvetra.ee.agent.appagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collection;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootClassRetransformerTest {
	private static final String KEPT = BootTargetKept.class.getName();
	private static final String RETRANSFORMED = BootTargetRetransformed.class.getName();
	private static final String REDEFINED = BootTargetRedefined.class.getName();
	private static final String MISSING = "com.fenvetra.NoSuchBootClass";
	
	private static Instrumentation instrumentation;
	private static Instrumentation cannotRetransform;
	private static AgentClassLoader agentClassLoader;
	
	//Turns the boot targets' "unchanged" into "rewritten"; other bytes come back as an equal copy
	private static byte[] rewrite(byte[] classBytes) {
		// The copy leaves the caller's array untouched, and a new array is returned even when
		// nothing matched.
		byte[] returnObject = classBytes.clone();
		// Both words are nine bytes long, so the class file's length fields stay valid after the
		// swap; every offset where a full match fits is checked.
		byte[] from = "unchanged".getBytes();
		for (int i = 0; i + from.length <= returnObject.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(returnObject, i, i + from.length), from)) {
				System.arraycopy("rewritten".getBytes(), 0, returnObject, i, from.length);
			}
		}
		return returnObject;
	}
	
	private static final ClassFileTransformer REWRITER = new ClassFileTransformer() {
		public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
								ProtectionDomain protectionDomain, byte[] classfileBuffer) {
			// className can be null, so it is tested before the prefix; the prefix is in internal
			// slash form and matches the boot targets, and returning null leaves any other class
			// as it is.
			if ((className == null) || !className.startsWith("com/fenvetra/ee/agent/appagent/BootTarget")) {
				return null;
			}
			return rewrite(classfileBuffer);
		}
	};
	
	@BeforeClass
	public static void setUp() throws Exception {
		// The jar must be on the bootstrap path before any boot target is looked up; TestJars does
		// this once per JVM.
		TestJars.agentInstallDir();    //Puts the boot targets on the bootstrap path
		instrumentation = ByteBuddyAgent.install();
		//The JVM's Instrumentation, but for saying that it can't retransform
		cannotRetransform = (Instrumentation) Proxy.newProxyInstance(BootClassRetransformerTest.class.getClassLoader(),
			new Class<?>[] {Instrumentation.class},
			new InvocationHandler() {
				// Every method but isRetransformClassesSupported() is forwarded to the real
				// instrumentation, so redefinition still works through the proxy.
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getName().equals("isRetransformClassesSupported")) {
						return Boolean.FALSE;
					}
					return method.invoke(instrumentation, args);
				}
			});
		// The loader holds no jars and no install folder.
		agentClassLoader = AgentClassLoader.getAgentClassLoader(new URL[0], BootClassRetransformerTest.class.getClassLoader(), null);
	}
	
	private static String valueOf(String bootClassName) throws Exception {
		// Calls the static value() of the bootstrap copy, so the result shows which bytes that
		// class now runs.
		return (String) agentClassLoader.findBootstrapClassWithReflection(bootClassName).getMethod("value").invoke(null);
	}
	
	private static String names(Collection<ClassToRetransform> classes) {
		// Names are joined without a separator, so a single returned class compares equal to its
		// bare name.
		StringBuilder returnObject = new StringBuilder();
		for (ClassToRetransform classToRetransform : classes) {
			returnObject.append(classToRetransform.getClassName());
		}
		return returnObject.toString();
	}
	
	@Test
	public void choosesTheRetransformerWhenTheInstrumentationCanRetransform() {
		ABootClassRetransformer retransformer = ABootClassRetransformer.getBootClassTransformer(instrumentation, agentClassLoader, REWRITER);
		assertTrue(retransformer instanceof BootClassRetransformer);
		// The retransformer asks for no bytes; the redefiner needs them handed in.
		assertFalse(retransformer.areClassBytesRequired());
		
		ABootClassRetransformer redefiner = ABootClassRetransformer.getBootClassTransformer(cannotRetransform, agentClassLoader, REWRITER);
		assertTrue(redefiner instanceof BootClassRedefiner);
		assertTrue(redefiner.areClassBytesRequired());
	}
	
	@Test
	public void retransformerRunsBootClassesThroughTheRegisteredTransformer() throws Exception {
		assertEquals("unchanged", valueOf(RETRANSFORMED));    //Loaded before the transformer is registered
		// Registering with true makes REWRITER eligible for retransformation of the already loaded
		// class.
		instrumentation.addTransformer(REWRITER, true);
		try {
			Collection<ClassToRetransform> notRetransformed = ABootClassRetransformer.getBootClassTransformer(instrumentation, agentClassLoader, REWRITER)
				.retransform(Arrays.asList(new ClassToRetransform(RETRANSFORMED, null), new ClassToRetransform(MISSING, null)));
			// The missing class is the only one handed back.
			assertEquals(MISSING, names(notRetransformed));
		} finally {
			// Removed in finally so REWRITER does not touch classes in other tests.
			instrumentation.removeTransformer(REWRITER);
		}
		assertEquals("rewritten", valueOf(RETRANSFORMED));
	}
	
	@Test
	public void redefinerRedefinesOnlyClassesWhoseBytesTheTransformerChanged() throws Exception {
		// These targets differ from the one the retransformer test rewrites, so each starts from
		// its original bytes.
		ABootClassRetransformer redefiner = ABootClassRetransformer.getBootClassTransformer(cannotRetransform, agentClassLoader, REWRITER);
		//The kept class is given bytes that already say "rewritten": the transformer leaves them so, and they are not redefined
		Collection<ClassToRetransform> notRetransformed = redefiner.retransform(Arrays.asList(
			new ClassToRetransform(REDEFINED, TestJars.classBytes(BootTargetRedefined.class)),
			new ClassToRetransform(KEPT, rewrite(TestJars.classBytes(BootTargetKept.class))),
			new ClassToRetransform(MISSING, null)));
		assertEquals(MISSING, names(notRetransformed));
		// Only the target whose bytes REWRITER changed is redefined; the loaded KEPT class keeps
		// its original value.
		assertEquals("rewritten", valueOf(REDEFINED));
		assertEquals("unchanged", valueOf(KEPT));
	}
	
	@Test
	public void redefinerReportsTransformerFailures() throws Exception {
		ABootClassRetransformer redefiner = ABootClassRetransformer.getBootClassTransformer(cannotRetransform, agentClassLoader,
			new ClassFileTransformer() {
				public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
										ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
					throw new IllegalClassFormatException(className);
				}
			});
		// Failures are reported on System.err, which is captured here.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			// A class whose transform throws is reported on System.err but not handed back as not
			// retransformed.
			assertTrue(redefiner.retransform(Arrays.asList(new ClassToRetransform(KEPT, TestJars.classBytes(BootTargetKept.class)))).isEmpty());
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("Unable to redefine class " + KEPT));
	}
	
}
