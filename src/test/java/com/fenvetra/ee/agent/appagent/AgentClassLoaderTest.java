/*
 * Checks AgentClassLoader against a temporary jar holding KernelProbe. The factory picks
 * Post17AgentClassLoader or Pre17AgentClassLoader from the java.version property, and loading
 * looks in the agent jars before the parent. tryToLock() blocks other loads until releaseLock(),
 * and after pre-loading a boot target is resolved by the bootstrap loader. Reflective bootstrap
 * lookups either work or warn. Tests that change JVM-wide state, such as system properties, the
 * static logger or System.out, restore it in a finally block.
 */
package com.fenvetra.ee.agent.appagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;
import com.fenvetra.ee.agent.appagent.kernel.KernelProbe;

public class AgentClassLoaderTest {
	private static final String KERNEL_PROBE = KernelProbe.class.getName();
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ClassLoader parent = getClass().getClassLoader();
	
	/**
	 * Each call writes a new jar into a fresh temporary folder, so loaders built from it share no
	 * files.
	 */
	private URL[] agentJar() throws Exception {
		return new URL[] {TestJars.jar(new File(folder.newFolder(), "agent.jar"), KernelProbe.class).toURI().toURL()};
	}
	
	@Test
	public void createsTheLoaderForTheJavaVersion() {
		// The running JVM is expected to be 1.7 or later; setting java.version to a 1.6 value must
		// switch the factory to the pre-1.7 loader, and the property is restored because it is
		// JVM-wide.
		assertTrue(AgentClassLoader.getAgentClassLoader(new URL[0], parent, null) instanceof Post17AgentClassLoader);
		String version = System.getProperty("java.version");
		System.setProperty("java.version", "1.6.0_45");
		try {
			assertTrue(AgentClassLoader.getAgentClassLoader(new URL[0], parent, null) instanceof Pre17AgentClassLoader);
		} finally {
			System.setProperty("java.version", version);
		}
	}
	
	@Test
	public void loadsParentLast() throws Exception {
		AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(agentJar(), parent, null);
		// KernelProbe is on the test class path too, so getting the loader's own copy shows the
		// jar is searched before the parent; a class missing from the jar comes from the parent as
		// the very same Class object.
		assertSame(loader, loader.loadClass(KERNEL_PROBE).getClassLoader());
		assertSame(AgentClassLoaderTest.class, loader.loadClass(AgentClassLoaderTest.class.getName()));
		// With a null parent the bootstrap loader supplies core classes.
		assertSame(String.class, AgentClassLoader.getAgentClassLoader(new URL[0], null, null).loadClass("java.lang.String"));
		try {
			loader.loadClass("com.fenvetra.NoSuchClass");
			fail("ClassNotFoundException expected");
		} catch (ClassNotFoundException expected) {
		}
		//With no parent a class the bootstrap loader lacks is not found either
		try {
			AgentClassLoader.getAgentClassLoader(new URL[0], null, null).loadClass("java.lang.NoSuchClass");
			fail("ClassNotFoundException expected");
		} catch (ClassNotFoundException expected) {
		}
	}
	
	@Test
	public void tryToLockHoldsClassLoading() throws Exception {
		final AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(agentJar(), parent, null);
		// While this thread holds the lock, the other thread's loadClass() must block: after 500
		// ms it is still alive, and releaseLock() lets it finish.
		assertTrue(loader.tryToLock());
		Thread other = new Thread() {
			public void run() {
				try {
					loader.loadClass(KERNEL_PROBE);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		};
		other.start();
		other.join(500);
		assertTrue(other.isAlive());    //Waits for the lock
		loader.releaseLock();
		other.join();
	}
	
	@Test
	public void preLoadsAgentClassesAndSendsBootClassesToTheBootstrapLoader() throws Exception {
		// The install folder's javaagent.jar holds the boot targets, which TestJars also puts on
		// the bootstrap path; a null class loader shows the kept target was resolved by the
		// bootstrap loader, while KernelProbe stays with the agent loader.
		AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(agentJar(), parent, TestJars.agentInstallDir().getPath());
		loader.preLoadAgentClasses();
		assertSame(loader, loader.loadClass(KERNEL_PROBE).getClassLoader());
		assertNull(loader.loadClass(BootTargetKept.class.getName()).getClassLoader());
		
		final List<String> warnings = new ArrayList<String>();
		// The logger is static, so it is swapped for one that collects messages and set back to
		// the default in finally.
		AgentClassLoader.setLogger(new IAgentBootLogger() {
			public void warn(String message) {
				warnings.add(message);
			}
			public void warn(String message, Throwable t) {
				warnings.add(message);
			}
		});
		try {
			// A fresh empty folder has no javaagent.jar, which must yield exactly one warning.
			AgentClassLoader.getAgentClassLoader(agentJar(), parent, folder.newFolder().getPath()).preLoadAgentClasses();
		} finally {
			AgentClassLoader.setLogger(new SysOutAgentBootLogger());
		}
		assertEquals(Arrays.asList("Unable to determine the names of AD Agent boot classes because javaagent.jar could not be located"), warnings);
	}
	
	@Test
	public void reachesTheBootstrapLoader() throws Throwable {
		AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(new URL[0], parent, null);
		// A found class comes back as the bootstrap's own Class object; an unknown name gives null
		// rather than an exception.
		assertSame(String.class, loader.findBootstrapClassWithReflection("java.lang.String"));
		assertNull(loader.findBootstrapClassWithReflection("com.fenvetra.NoSuchClass"));
		
		//Java 9+ has neither ClassLoader.getBootstrapResource() nor the IBM boot loader field: the default logger warns
		PrintStream out = System.out;
		// The default logger writes to System.out, so it is captured to check the warning text.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertNull(loader.getBootstrapResource("java/lang/Object.class"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Unable to locate IBM Boot ClassLoader"));
	}
	
}
