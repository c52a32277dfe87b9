package com.fenvetra.ee.agent.appagent;

/**
 * A boot class to hand to ABootClassRetransformer.retransform(): its name and, where
 * areClassBytesRequired() is true, its class file bytes (else null).
 */
public class ClassToRetransform {
	private final String className;
	private final byte[] classBytes;
	
	/**
	 * Neither argument is checked; the array is kept as given, not copied.
	 */
	public ClassToRetransform(String className, byte[] classBytes) {
		this.className = className;
		this.classBytes = classBytes;
	}
	
	public String getClassName() {
		return className;
	}
	
	//The array as it was given: BootClassRedefiner compares it by identity
	public byte[] getClassBytes() {
		return classBytes;
	}
	
}
