/*
 * Loads agent classes from its own URLs and reaches the bootstrap loader through whichever
 * non-public hook the running JVM offers. preLoadAgentClasses defines every class under a fixed
 * set of package prefixes from jar and zip URLs into a map. It also reads the class names in
 * javaagent.jar into a set of boot class names. Afterwards loadClass serves map entries directly,
 * sends java.* and boot names to the bootstrap loader, and passes everything else to the
 * subclass's parent-last loading. Bootstrap lookups try ClassLoader methods, then
 * jrockit.vm.Classes, then a loader object read from a static field, caching the route found in
 * volatile fields.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class AgentClassLoader extends URLClassLoader {
			
	/**
	 * Static, so every instance shares it and setLogger replaces it for all of them.
	 */
	protected static IAgentBootLogger logger = new SysOutAgentBootLogger();
	/**
	 * Only classes whose names start with one of these prefixes are defined eagerly by
	 * preLoadAgentClasses; other classes load on demand.
	 */
	private static final String[] CLASS_PREFIXES_TO_PRELOAD = 
		new String [] {"com.fenvetra.ee.agent.appagent.kernel.",
		               "com.fenvetra.ee.agent.appagent.services.bciengine.",
		               "com.fenvetra.ee.agent.util.",
		               "com.fenvetra.ee.util.",
		               "com.fenvetra.org.objectweb.asm."};
	private static String JAVA_AGENT_JAR_FILE_NAME = "javaagent.jar";

	/**
	 * Set while preloading, so loads triggered by defineClass (for example of supertypes) take the
	 * parent-last route instead of reading a half-filled map.
	 */
	private volatile boolean preLoadInProgress;
	/**
	 * Null until preLoadAgentClasses runs; loadClass only consults it after that.
	 */
	private Map<String, Class<?>> mapOfPreLoadedClasses;
	private final Lock lock;
    /**
     * Cached reflective routes to the bootstrap loader; the Missing and error flags record a
     * failed probe so it is not repeated on later calls.
     */
    private volatile Method findBootstrapClassMethod;
		private volatile Method getBootstrapResourceMethod;
		private volatile boolean findBootstrapClassMethodMissing;
		private volatile ClassLoader bootClassLoader;
		private volatile boolean errorGettingBootClassLoader;
    private volatile boolean errorGettingBootstrapResourceMethod;
    
    private final String agentInstallDir;
    
    /**
     * Class names read from javaagent.jar; a requested name in this set goes to the bootstrap
     * loader. Null when the jar was not found.
     */
    private Set<String> adBootstrapClassNames;
    
    private volatile Method jrockitFindBootstrapClassMethod;
		private volatile boolean jrockitFindBootstrapClassMethodMissing;
		
		protected AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
			super(urls, parent);
			this.agentInstallDir = agentInstallDir;
			lock = new ReentrantLock();
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
		 */
	  protected Class<?> loadClass(String className, boolean resolve)
	        throws ClassNotFoundException {
			Class<?> returnObject = null;
			// The preload path is taken only after preloading has finished and produced a map.
			if (!preLoadInProgress && (mapOfPreLoadedClasses != null)) {
				returnObject = loadClassSpecial(className, resolve);
			}
			//If we get here the class has not yet been pre-loaded
			if (returnObject == null) {
				// Skips the ReentrantLock when the thread already holds this loader's monitor; the
				// returned flag makes sure only a lock taken here is released.
				boolean lockGrabbed = acquireLockIfNotSynchronized();
				try {
					returnObject = loadClassParentLast(className, resolve);
				} finally {
					releaseLockIfAcquired(lockGrabbed);
				}
			}
			return returnObject;
	  }
	  
	  /**
	   * Special handling of bootstrap class requests.  Requests for java.* classes and agent boot classes
	   * go straight to the JVM; pre-loaded agent classes are served from the pre-load map.
	   */
	  private Class<?> loadClassSpecial(String className, boolean resolve) throws ClassNotFoundException {
	  	Class<?> returnObject = null;
	  	
        // Example: "java.util.List", or any name in adBootstrapClassNames, counts as a boot class;
        // a "com.fenvetra..." name is looked up in the map; any other name yields null, so
        // loadClass falls back to parent-last loading.
        boolean isBootClass = className.startsWith("java.") ||
                              ((adBootstrapClassNames != null) && adBootstrapClassNames.contains(className));
        if (!isBootClass) {
        	if (className.startsWith("com.fenvetra")) {
        		returnObject = mapOfPreLoadedClasses.get(className);
        	}
        } else
        {
        	// A miss throws instead of returning null, so boot class names never reach the
        	// parent-last path.
        	returnObject = findBootstrapClassWithReflection(className);
          if (returnObject == null) {
             throw new ClassNotFoundException("Unable to find class " + className);
        	}
        }
        
        if ((returnObject != null) && (resolve)) {
            resolveClass(returnObject);
        }

      return returnObject;

    }

	  /**
	   * Called by loadClass with the lock held, unless the caller already holds this loader's
	   * monitor.
	   */
	  protected abstract Class<?> loadClassParentLast(String className, boolean resolve)
	        throws ClassNotFoundException;
	  
  /**
   * Parent-last lookup for subclasses. An already loaded class wins. Next, when there is no
   * parent, java.* names go to the bootstrap loader. Otherwise this loader's own URLs are tried,
   * and only after that the parent.
   */
  protected Class<?> loadClassInternal(String className, boolean resolve)
    throws ClassNotFoundException{

    Class<?> returnClass = null;

    // First, check if the class has already been loaded

    returnClass = findLoadedClass(className);

    if (returnClass == null) {
       // Without a parent, java.* names skip findClass, so they always come from the bootstrap
       // loader.
       if (className.startsWith("java.") && (getParent() == null)) {
          returnClass = delegateLoadToParent(className);
       }
       else {
          try {
             returnClass = findClass(className);
          } catch(ClassNotFoundException e) {
             try {
               returnClass = delegateLoadToParent(className);
             } catch (ClassNotFoundException e1) {
             // When the parent also fails, the original findClass exception is rethrown rather
             // than the parent's.
             throw e;
             }
          }
        }
    }

    if (resolve) {
       resolveClass(returnClass);
    }

    return returnClass;
  }
  
  /**
   * A null parent stands for the bootstrap loader, which is reached through reflection.
   */
  private Class<?> delegateLoadToParent(String className) throws ClassNotFoundException {
  			
     Class<?> returnClass;

     if (getParent() != null) {
        returnClass = getParent().loadClass(className);
     }
     else {
        returnClass = findBootstrapClassWithReflection(className);
        if (returnClass == null) {
           throw new ClassNotFoundException("Unable to find class " + className);
        }
     }
            
     return returnClass;
  }

    /**
     * Route order on first use: ClassLoader.findBootstrapClassOrNull, then findBootstrapClass0,
     * then the static findBootstrapClass of jrockit.vm.Classes, then a boot ClassLoader object
     * from a static field. Every failure surfaces as ClassNotFoundException, and the method can
     * still return null when the invoked method does.
     */
    public Class<?> findBootstrapClassWithReflection(String className) throws ClassNotFoundException {

        Class<?> returnClass = null;
        try {
          // Probing runs only while neither the method nor the missing flag is set, so later calls
          // go straight to the cached route.
          if ((findBootstrapClassMethod == null) && !findBootstrapClassMethodMissing) {  //First time through...   
             Method newFindBootstrapClassMethod;
                String methodName = "findBootstrapClassOrNull";
             try {
                   newFindBootstrapClassMethod = ClassLoader.class.getDeclaredMethod(methodName, new Class[] {String.class});
                } catch (NoSuchMethodException nsme) {
              methodName = "findBootstrapClass0";
                   try {
                       newFindBootstrapClassMethod = ClassLoader.class.getDeclaredMethod(methodName, new Class[] {String.class});
                   } catch (NoSuchMethodException nsme1) {
                       newFindBootstrapClassMethod = null;
                       // Set only after both ClassLoader method names are absent; from then on
                       // only the JRockit and field-based routes are tried.
                       findBootstrapClassMethodMissing = true;
                       if (!findJRockit15FindBootstrapClassMethod()) {
                           setBootClassLoaderObject();
                       }
                   }
              }
              if (newFindBootstrapClassMethod != null) {
                  newFindBootstrapClassMethod.setAccessible(true);
                  findBootstrapClassMethod = newFindBootstrapClassMethod;
               }
         }  //End of 'if (findBootstrapClassMethod == null)'

          if (findBootstrapClassMethod != null) {
             // This is an instance method of ClassLoader, so it is invoked on this loader; the
             // JRockit method below is static, hence its null target.
             returnClass = (Class) findBootstrapClassMethod.invoke(this, new Object[] {className});
          } else if (jrockitFindBootstrapClassMethod != null) {
              returnClass = (Class) jrockitFindBootstrapClassMethod.invoke(null, new Object[] {className});
          } else 
            if (bootClassLoader != null) {
            	returnClass = bootClassLoader.loadClass(className);
            } else {
            	//No way was found to reach the bootstrap ClassLoader
            	throw new ClassNotFoundException("Unable to load class " + className + " because of unsupported ClassLoader implementation");
            }
        } catch (ClassNotFoundException cnfe) {
          throw cnfe;
        } catch (InvocationTargetException ite) {
           // A ClassNotFoundException thrown inside the invoked method is rethrown unwrapped; any
           // other cause is wrapped together with the class name.
           Throwable t1 = ite.getCause();
           if (t1 instanceof ClassNotFoundException) {
              throw (ClassNotFoundException)t1;
           } else {
              throw new ClassNotFoundException("Unable to load class " + className, t1);
           }
        } catch (Throwable t) {
           throw new ClassNotFoundException("Unable to load class " + className, t);
        }
        
        return returnClass;
    }
    
    /**
     * Tries each name from getIBMBootClassLoaderFieldNames in order as a static ClassLoader field.
     * A missing field moves on to the next name, while any other failure is logged and stops the
     * search. When no loader results, the error flag prevents further attempts.
     */
    private final ClassLoader setBootClassLoaderObject() {
   	 if ((bootClassLoader == null) && !errorGettingBootClassLoader) {
   		 String[] bootClassLoaderFieldNames = getIBMBootClassLoaderFieldNames();
   		 for (String fieldName : bootClassLoaderFieldNames) {
   			 try {
   				 Field bootClassLoaderField = ClassLoader.class.getDeclaredField(fieldName);
     			 bootClassLoaderField.setAccessible(true);
     			 bootClassLoader = (ClassLoader)bootClassLoaderField.get(null);
     			 break;    //Successfully determined the bootstrap ClassLoader object
   			 } catch (Throwable e){
   				 Throwable e1 = e;
   				 if (e1 instanceof InvocationTargetException) {
   					 e1 = ((InvocationTargetException)e1).getCause();
   				 }
   				 if (!(e1 instanceof NoSuchFieldException)) {         //A missing field means try the next name
   					 logger.warn("Exception caught : " + e1.toString() + " trying to locate bootstrap ClassLoader object using field name " + fieldName, e1);
   					 break;
   				 }
   			 }
   		 }
   	 }
   	 
		 if (bootClassLoader == null) {
   		  logger.warn("Unable to locate IBM Boot ClassLoader");
     	  errorGettingBootClassLoader = true;
     }
   	 
   	 return bootClassLoader;
   	 
    }
    
    /**
     * Candidate static field names on ClassLoader, tried in the order given.
     */
    protected abstract String[] getIBMBootClassLoaderFieldNames();

   

	/**
	 * Mirrors the class lookup for resources. It uses the static ClassLoader.getBootstrapResource
	 * when present and the boot loader object otherwise. It returns null when neither route exists
	 * or the resource is absent, and reflective failures propagate as Throwable.
	 */
	public InputStream getBootstrapResource(String resourceName) throws Throwable {
   	 InputStream returnIS = null;
       if ((getBootstrapResourceMethod == null) && !errorGettingBootstrapResourceMethod) {
       	try {
       		getBootstrapResourceMethod = ClassLoader.class.getDeclaredMethod("getBootstrapResource", new Class[] {String.class});
       		getBootstrapResourceMethod.setAccessible(true);
       	} catch (NoSuchMethodException e) {
       		errorGettingBootstrapResourceMethod = true;
       		setBootClassLoaderObject();
       	}
       }
       
       if (getBootstrapResourceMethod != null) {
          URL url = (URL)getBootstrapResourceMethod.invoke(null, new Object[] {resourceName});
          if (url != null) {
        	  returnIS = url.openStream();
          }
       } else
         if (bootClassLoader != null) {
       	   returnIS = bootClassLoader.getResourceAsStream(resourceName);
         }

      return returnIS;
   }
   
   /**
    * Lets callers outside loadClass take the same lock without blocking; a true result must be
    * paired with releaseLock.
    */
   public boolean tryToLock() {
   	return lock.tryLock();
   }
   
   public void releaseLock() {
   	lock.unlock();
   }

		/**
		 * Picks the subclass by a Collator comparison of java.version with "1.7". For "1.8.0_202"
		 * the first differing character is 8 against 7, so a Post17AgentClassLoader is built;
		 * "1.6.0_45" gives a Pre17AgentClassLoader.
		 */
		static AgentClassLoader getAgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
	   		AgentClassLoader returnObject = null;
			
			String version = System.getProperty("java.version");
			if (Collator.getInstance().compare(version, "1.7") >= 0) {
				returnObject = new Post17AgentClassLoader(urls, parent, agentInstallDir);
			} else {
				returnObject = new Pre17AgentClassLoader(urls, parent, agentInstallDir);
	   		}
	   		
	   		return returnObject;
			}
		
		protected boolean acquireLockIfNotSynchronized() {
			boolean bReturn = false;
			// Checks the loader's monitor, not the ReentrantLock; the result tells
			// releaseLockIfAcquired whether to unlock.
			if (!Thread.holdsLock(this)){
				lock.lock();
				bReturn = true;
			}
			
			return bReturn;
		}
		
		protected void releaseLockIfAcquired(boolean lockAcquired) {
			if (lockAcquired) {
				lock.unlock();
			}
		}

    /**
     * Each call replaces the map. Any Exception is logged, and the classes defined before it
     * remain in the map.
     */
    public void preLoadAgentClasses() {
    	preLoadInProgress = true;
    	try {
    		URL[] classPath = getURLs();
    		mapOfPreLoadedClasses = new HashMap<String, Class<?>>();
    		for (URL nextURL : classPath) {
    			defineClassesFromURL(nextURL);    			
    		}
        getADBootstrapClassNames();
    	} catch (Exception e) {
    		logger.warn("Exception caught : " + e.toString() + " trying to preload agent classes", e);
    	} finally {
    		// Cleared even on failure, so loadClass can start using the map.
    		preLoadInProgress = false;
    	}    		
    }
    
    private final void defineClassesFromURL(URL url) throws IOException {
		// Only paths ending in .jar or .zip are scanned; directory URLs contribute nothing to the
		// preload.
		File nextClassPathFile = new File(url.getFile());
		if (nextClassPathFile.getName().endsWith(".jar") || 
				nextClassPathFile.getName().endsWith(".zip")){
			ZipFile zipFile = new ZipFile(nextClassPathFile);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				defineClassFromZipEntry(zipFile, zipEntry, url);
			}
			zipFile.close();
		}
		
    }
    
    private final void defineClassFromZipEntry(ZipFile zipFile, 
    										   ZipEntry zipEntry, 
    										   URL url) throws IOException {
		String className = getClassNameFromZipEntry(zipEntry);
    	if (className == null) {
    		return;   //Not a class entry
    	}
    	//First check if the class is already loaded ...
    	boolean preload = false;
    	// Skips classes this loader has already defined and names already in the map, because
    	// defining the same name twice in one loader raises LinkageError.
    	if (findLoadedClass(className) == null) {    		
        	for (String nextClassPrefix  : CLASS_PREFIXES_TO_PRELOAD) {
        		if (className.startsWith(nextClassPrefix)) {
        			preload = true;
        			break;
        		}
        	}
    		if (preload) {
    			if (mapOfPreLoadedClasses.get(className) == null) {
    				byte classFileImage[] = getBytes(zipEntry, zipFile);
    				try {
						// Each class gets a CodeSource for its jar URL with no certificates; when
						// an Exception is caught the class stays out of the map, and later loads
						// of it take the parent-last route.
						Class<?> clazz = defineClass(className, classFileImage, 0, classFileImage.length, new CodeSource(url, (Certificate[]) null));
	    				mapOfPreLoadedClasses.put(className, clazz);
					} catch (Exception e) {
						logger.warn("Exception caught : " + e.toString() + " in defineClassFromZipEntry() trying to define class " + className, e);
					}
    			}
    		}
    	}
    }

	private static final String getClassNameFromZipEntry(ZipEntry zipEntry) {
		String zipEntryName = zipEntry.getName();
    	if (zipEntryName.endsWith(".class")) {
    		// Drops the 6-character ".class" suffix and turns slashes into dots, so
    		// "com/fenvetra/ee/util/Text.class" yields "com.fenvetra.ee.util.Text"; entries that
    		// are not classes give null.
    		return zipEntryName.substring(0, zipEntryName.length() - 6).replace('/','.');
    	} else
    		return null;
	}

	/**
	 * Reads in chunks sized by available() until it reports zero or read reaches end of stream;
	 * closing bos flushes the buffered bytes into baos before toByteArray.
	 */
	private static byte[] getBytes(ZipEntry zipEntry, ZipFile zipFile) throws IOException {
    	byte[] returnArray = null;
    	BufferedInputStream bis = null;
    	BufferedOutputStream bos = null;
    	try {
    		InputStream is = zipFile.getInputStream(zipEntry);
    		bis = new BufferedInputStream(is);
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	bos = new BufferedOutputStream(baos);
	    	int numLeft;
	    	while ((numLeft = bis.available()) != 0) {
	    		byte[] nextBuf = new byte[numLeft];
	    		int numRead = bis.read(nextBuf);
	    		if (numRead < 0) {
	    			break;
	    		}
	    		bos.write(nextBuf, 0, numRead);
	    	}
	    	bos.close();
	    	// Nulled so the finally block does not close it a second time.
	    	bos = null;
	    	returnArray = baos.toByteArray();
    	} finally {
    		if (bis != null) {
    			bis.close();
    		}
    		if (bos != null) {
    			bos.close();
    		}
    	}
    	
    	return returnArray;
    }
    
    /**
     * Creates the set before reading the jar, so an IOException leaves a partial or empty set
     * rather than null.
     */
    private void getADBootstrapClassNames() {
    	if (agentInstallDir != null) {
    		File installDirFile = new File(agentInstallDir);
    		if (installDirFile.exists() && installDirFile.isDirectory()) {
    			File javaAgentJar = new File(installDirFile, JAVA_AGENT_JAR_FILE_NAME);
    			if ((javaAgentJar.exists()) && !javaAgentJar.isDirectory()) {
    	    		adBootstrapClassNames = new HashSet<String>();
    	    		ZipFile zipFile = null;
    	    		try {
    	    			try {
    		    		zipFile = new ZipFile(javaAgentJar);
    		    		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
    		    		while (zipEntries.hasMoreElements()) {
    		    			ZipEntry zipEntry = zipEntries.nextElement();
    		    			String className = getClassNameFromZipEntry(zipEntry);
    		    			if (className != null) {
    		    				adBootstrapClassNames.add(className);
    		    			}
    		    		}
    	    			} finally {
    	    				if (zipFile != null) {
    	    					zipFile.close();
    	    				}
    	    			}
    	    		} catch (IOException e) {
    	    			logger.warn("Exception caught : " + e.toString() + " in getADBootstrapClassNames()", e);
    	    			e.printStackTrace(System.err);
    	    		}
    	    			
    			}
    		}
    	}
    	// Still null only when there is no install directory or no javaagent.jar file in it.
    	if (adBootstrapClassNames == null) {
    		logger.warn("Unable to determine the names of AD Agent boot classes because " + JAVA_AGENT_JAR_FILE_NAME + " could not be located");
    	}
    }
    
    private boolean findJRockit15FindBootstrapClassMethod() {
    	boolean bReturn = false;
    	if (!jrockitFindBootstrapClassMethodMissing) {
    		//JRockit 1.5
    		try {
    			// super.loadClass bypasses this class's override, so the lookup avoids the preload
    			// map and the bootstrap routes that are still being probed.
    			Class<?> jrockitClassesClass = super.loadClass("jrockit.vm.Classes", true);
    			jrockitFindBootstrapClassMethod = jrockitClassesClass.getDeclaredMethod("findBootstrapClass", new Class[] {String.class});
    			jrockitFindBootstrapClassMethod.setAccessible(true);
    			bReturn = true;
    		} catch (Exception e) {
    			//Not JRockit; remember so the lookup is not repeated
    			jrockitFindBootstrapClassMethodMissing = true;
    		}
    	}
    	return bReturn;
    }

	public static void setLogger(IAgentBootLogger newLogger) {
		logger = newLogger;
	}

}
