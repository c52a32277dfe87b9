/*
 * Uses the JVM's own retransformation, invoked by reflection through the method the factory found,
 * so the JVM supplies the current bytes to its registered transformers. Non-interface classes
 * found in the bootstrap loader are retransformed in one batch, and names not found are returned.
 */
package com.fenvetra.ee.agent.appagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class BootClassRetransformer extends ABootClassRetransformer {
	
   /**
    * Instrumentation.retransformClasses(Class[]), found and made accessible by the factory.
    */
   private final Method retransformMethod;
	
	BootClassRetransformer(Instrumentation instrumentation,
				           AgentClassLoader agentClassLoader,
				           ClassFileTransformer transformer,
				           Method retransformMethod) {
		super(instrumentation, agentClassLoader, transformer);
		this.retransformMethod = retransformMethod;
	}
	
	public Collection<ClassToRetransform> retransform (Collection<ClassToRetransform> classes) {
		List<ClassToRetransform> notRetransformed = new ArrayList<ClassToRetransform>();
		List<Class<?>> classesToRetransform = new ArrayList<Class<?>>();
		for (ClassToRetransform classToRetransform : classes) {
			Class<?> clazz = getBootClass(classToRetransform.getClassName());
			if (clazz == null) {
				notRetransformed.add(classToRetransform);
			} else if ( !clazz.isInterface()) {  //Interfaces are not retransformed
				classesToRetransform.add(clazz);
			}
		}
		if (classesToRetransform.size() > 0) {
    		Class<?>[] arrayOfClasses = classesToRetransform.toArray(new Class<?>[classesToRetransform.size()]);
    		try {
    			// Wrapping the array in Object[] passes it as the single argument instead of
    			// having reflection spread its elements as separate arguments.
    			retransformMethod.invoke(instrumentation, new Object[]{arrayOfClasses});
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}   
    	}
		return notRetransformed;

    }
	
	/**
	 * False because the JVM supplies the current class bytes during retransformation.
	 */
	public boolean areClassBytesRequired() {
		return false;
	}
	
}
