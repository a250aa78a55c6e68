/*
 * Pools instances of any class named by string, keeping one ObjectEntry per class name in a shared
 * concurrent map filled on first acquire. Classes that implement GenericPoolable get a
 * ClassObjectFactory sized from their POOL_DEFAULT_SIZE field, whose clearObject hook calls
 * cleanForReuse. Other classes get a new instance from their no-arg constructor on each acquire,
 * and release drops them. A name that cannot be loaded still gets an entry, whose acquire returns
 * null.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

public class GenericObjectFactoryPool  {
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: GenericObjectFactoryPool.java 0 2019-10-10 14:59:45Z - $");

	// static singleton instance of this class
	private static final GenericObjectFactoryPool gof = new GenericObjectFactoryPool();
	private static final LogHelper oLog = new LogHelper(GenericObjectFactoryPool.class);
	protected static final LogHelper eLog = new LogHelper(ObjectEntry.class);
	/**
	 * Keyed by fully qualified class name; release looks up aInstance.getClass().getName(), so an
	 * instance is only taken back under the name its class reports.
	 */
	private static final ConcurrentHashMap<String,ObjectEntry> mPOJOs = new ConcurrentHashMap<String,ObjectEntry>();
	
	// Constructor
	private GenericObjectFactoryPool() { }
	
	public static Object acquire(String aPOJOClassName) {
	    if (aPOJOClassName == null) {
	        return null;
	    }
	    Object theInstance = null;
	    Class thePOJOClass = null;
	    ObjectEntry oe = mPOJOs.get(aPOJOClassName);
	    if (oe == null) {
	    	try {
	    		// A load failure is logged only at debug level and leaves thePOJOClass null, which
	    		// makes the entry's acquire return null.
	    		thePOJOClass = Class.forName(aPOJOClassName);
	    	} catch (Throwable e) {
	    		// no operation
	    		if (oLog.isDebugEnabled()) {
	    			oLog.debug(StringUtils.concat(0, "Exception during GenericObjectFactoryPool.acquire \"",aPOJOClassName, "\""), e);
	    		}
	    	}
	    	oe = gof.new ObjectEntry(thePOJOClass, eLog);
	        // putIfAbsent keeps the first entry stored for a name, so later acquires of that name
	        // all find it.
	        mPOJOs.putIfAbsent(aPOJOClassName, oe);
	    }
	    theInstance = oe.acquire();
	    
	    if (oLog.isDebugEnabled()) {
		    oLog.debug(StringUtils.concat(0, "acquire POJO returns: ", theInstance));
	    }
	    
	    return theInstance;
	}

	public static void release(Object aInstance) {
		if (aInstance == null) {
			return;
		}
		String aPOJOClassName = aInstance.getClass().getName();
		ObjectEntry oe = mPOJOs.get(aPOJOClassName);
		// An instance whose class was never acquired by name, or whose class has no pool, is
		// dropped and only logged.
		if (oe == null || !oe.hasPool()) {
			if (oLog.isDebugEnabled()) {
				oLog.debug(StringUtils.concat(0, "ignoring return of ", oe == null ? "null POJO: " : "non-poolable POJO: ", aInstance));
			}
		} else {
			oe.release(aInstance);
		}
	}

	/**
	 * Any failure, including a null class or a missing no-arg constructor, yields null.
	 */
	protected static Object createInstance(Class aClass) {
		Object instance = null;
		try {
			instance = aClass.newInstance();
		} catch (Throwable theException) {
			//      No operation
			instance = null;
		}
		return instance;
	}
	
	
	///////////////////////////////////////////////////////////////////////
	////  ObjectEntry:  inner class for each object factory (one per class)
	////    1. delegates acquire and release calls to object factory (if one exists)
	////    2. figures out pool size from the class's GenericPoolable fields
	////
	private class ObjectEntry {
		private final LogHelper oLog;
		protected Class mClass;
		private ClassObjectFactory mFactory;

		ObjectEntry(Class aClass, LogHelper aLog) {
			this.oLog = aLog;
			this.mClass = aClass;
			this.mFactory = null;

			// Only GenericPoolable classes get a factory; for all others hasPool stays false.
			if (mClass != null && GenericPoolable.class.isAssignableFrom(aClass)) {
				String className = mClass.getName();

				int idx = className.lastIndexOf('.');
				// The factory is named by the simple class name, so "a.b.Foo" gives "Foo".
				String factoryName = (idx >= 0 ? className.substring(idx+1) : className);

				int poolSize = GenericPoolable.POOL_DEFAULT_SIZE;
				int poolLimit = GenericPoolable.POOL_LIMIT_SIZE;

				try {
					// getField also finds public fields inherited from GenericPoolable, so a class
					// that does not declare its own gets 10 and 20. If a read fails, the values
					// read before the failure stay and the rest keep these defaults.
					Field fld = mClass.getField("POOL_DEFAULT_SIZE");
					poolSize = fld.getInt(null);   // must use null -- static fields have no instance
					fld = mClass.getField("POOL_LIMIT_SIZE");
					poolLimit = fld.getInt(null);  // must use null -- static fields have no instance
				}
				catch (Exception e) {
					oLog.error(StringUtils.concat(0, "Problem with class ",  className
							, ", GenericPoolable size fields are not readable"), e);
				}
				LogHelper logger = new LogHelper(mClass);
				mFactory = new ClassObjectFactory(factoryName, poolSize, poolLimit, 60000, logger);
			}
		}


		public Object acquire() {
			return (hasPool() ? mFactory.acquireObject() : GenericObjectFactoryPool.createInstance(mClass));
		}

		/**
		 * Requires a factory; the static release checks hasPool before calling this.
		 */
		public void release(Object aRef) {
			mFactory.releaseObject(aRef);
		}

		protected boolean hasPool() {
			return (mFactory != null);
		}
		/**
		 * After this, hasPool is false, so acquire creates new instances and the static release
		 * ignores returned ones.
		 */
		protected void shutdown() {
			mFactory = null;
		}
		///////////////////////////////////////////////////////////////////////
		////  ClassObjectFactory:  inner class for generic object pooling
		////
		public class ClassObjectFactory extends AbstractObjectFactory {
			ClassObjectFactory(String aType, int aPoolSize, int aPoolLimit, int aPruneWaitTimeMillis, LogHelper aLog) {
				super(aType, aPoolSize, aLog);
			}

			@Override protected void clearObject(Object aInstance) {
				((GenericPoolable)aInstance).cleanForReuse();
			}

			@Override protected Object newProduct() {
				return GenericObjectFactoryPool.createInstance(mClass);
			}
		}  // ClassObjectFactory
	}  // ObjectEntry
}
