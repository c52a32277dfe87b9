/*
 * Chooses and provides a strategy for re-applying a ClassFileTransformer to classes already loaded
 * by the bootstrap class loader. getBootClassTransformer probes the Instrumentation object
 * reflectively. It returns a BootClassRetransformer when retransformation is reported as
 * supported, and a BootClassRedefiner otherwise. Both subclasses find each named class through
 * getBootClass, which goes through the shared AgentClassLoader, and both return the entries they
 * could not find. areClassBytesRequired tells callers whether each ClassToRetransform must carry
 * the class bytes.
 */
package com.fenvetra.ee.agent.appagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collection;

public abstract class ABootClassRetransformer {
	protected Instrumentation instrumentation;
    protected ClassFileTransformer transformer;
	protected final AgentClassLoader agentClassLoader;
	
	protected ABootClassRetransformer(Instrumentation instrumentation,
									  AgentClassLoader agentClassLoader,
								      ClassFileTransformer transformer) {
		this.instrumentation = instrumentation;
		this.agentClassLoader = agentClassLoader;
		this.transformer = transformer;
	}
	
	/**
	 * True when callers must fill in each entry's class bytes before calling retransform, because
	 * the implementation feeds those bytes to the transformer itself.
	 */
	public abstract boolean areClassBytesRequired();
    /**
     * Returns the entries whose class the bootstrap loader could not supply; entries that were
     * found are not returned, whether or not they changed.
     */
    public abstract Collection<ClassToRetransform> retransform(Collection<ClassToRetransform> classes);

	/**
	 * Turns a failed lookup into null, which both subclasses treat as "not found" and put into
	 * their not-retransformed result.
	 */
	protected Class<?> getBootClass(String className) {
		try {
			return agentClassLoader.findBootstrapClassWithReflection(className);
		} catch (ClassNotFoundException e) {
			return null;
		} 
	}
	
	 public static ABootClassRetransformer getBootClassTransformer(Instrumentation instrumentation,
	            													   AgentClassLoader agentClassLoader,
	            													   ClassFileTransformer transformer) {
		 ABootClassRetransformer returnObject = null;
		 try {
			 // Both methods are reached by reflection, so a missing method or a failed invoke ends
			 // in the catch below and leads to the redefinition fallback.
			 Method retransformMethod = instrumentation.getClass().getMethod("retransformClasses", new Class[] {Class[].class});
			 retransformMethod.setAccessible(true);    //In case Instrumentation object does not override the 'retransformClasses()' method
			 Method isRetransformClassesSupportedMethod = instrumentation.getClass().getMethod("isRetransformClassesSupported");
			 isRetransformClassesSupportedMethod.setAccessible(true);    //In case Instrumentation object does not override the 'isRetransformClassesSupported()' method
			 Boolean retransformSupported = (Boolean)isRetransformClassesSupportedMethod.invoke(instrumentation);
			 if (retransformSupported) {
				 returnObject =  new BootClassRetransformer(instrumentation, agentClassLoader, transformer, retransformMethod);
			 }
		 } catch (Exception e) {
			 //Ignore - we'll return the BootClassRedefiner object
		 }
		//Retransformation unavailable, fall back to class redefinition
        if (returnObject == null) {
      	  returnObject = new BootClassRedefiner(instrumentation, agentClassLoader, transformer);      
        }
        return returnObject;
    }

}
