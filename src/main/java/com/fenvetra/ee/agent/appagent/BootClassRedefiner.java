/*
 * Re-applies the transformer by hand and redefines boot classes with the bytes it produces. Each
 * named class must be found in the bootstrap loader and must not be an interface. Its
 * caller-supplied bytes are passed through the transformer, and only results that differ are kept.
 * All kept results go to a single redefineClasses call, and the names that were not found are
 * returned.
 */
package com.fenvetra.ee.agent.appagent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class BootClassRedefiner extends ABootClassRetransformer {
	
	BootClassRedefiner(Instrumentation instrumentation,
					   AgentClassLoader agentClassLoader,
					   ClassFileTransformer transformer) {
		super(instrumentation, agentClassLoader, transformer);
	}
	
	public Collection<ClassToRetransform> retransform (Collection<ClassToRetransform> classes) {
		List<ClassToRetransform> notRetransformed = new ArrayList<ClassToRetransform>();
		List<ClassDefinition> classDefinitions = new ArrayList<ClassDefinition>();
		for (ClassToRetransform classToRetransform : classes) {
			Class<?> clazz = getBootClass(classToRetransform.getClassName());
			if (clazz == null) {
				notRetransformed.add(classToRetransform);
			} else if ( !clazz.isInterface()) {    //Interfaces are not redefined
				try {
					// The null loader stands for the bootstrap loader; the transformer receives
					// the slash-separated name, e.g. "java.lang.Thread" becomes
					// "java/lang/Thread".
					byte[] newClassBytes = transformer.transform(null, 
																 classToRetransform.getClassName().replace('.', '/'), 
																 clazz, 
																 clazz.getProtectionDomain(), 
																 classToRetransform.getClassBytes());
					// Null means no change; the identity check skips the byte comparison when the
					// same array comes back, and equal bytes are also left out.
					if ((newClassBytes != null) &&
						(newClassBytes != classToRetransform.getClassBytes()) &&
						!Arrays.equals(newClassBytes, classToRetransform.getClassBytes())) {
						classDefinitions.add(new ClassDefinition(clazz, newClassBytes));
					}
				} catch (IllegalClassFormatException e) {
					System.err.println("Unable to redefine class " + classToRetransform.getClassName());
					e.printStackTrace(System.err);
				}
			}
		}
		if (classDefinitions.size() > 0) {
    		ClassDefinition[] classDefinitionArray = classDefinitions.toArray(new ClassDefinition[classDefinitions.size()]);
    		try {
    			// One batch call, so a failure affects every class in it; the error is printed,
    			// and those classes are not added to the returned collection.
    			instrumentation.redefineClasses(classDefinitionArray);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}   
    	}
		
		return notRetransformed;
	}
	
	/**
	 * True because the bytes given to transform come from each ClassToRetransform, not from the
	 * JVM.
	 */
	public boolean areClassBytesRequired() {
		return true;
	}
		
}
