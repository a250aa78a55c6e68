package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * GenericObjectFactoryPool manages a set of POJO factories.
 * POJOs implementing GenericPoolable are pooled; their classes provide the static fields:
 *   int POOL_LIMIT_SIZE;
 *   int POOL_DEFAULT_SIZE;
 *
 * and instance method
 *   void cleanForReuse()
 *
 * Other POJOs are created without pooling.
 *
 */
public class GenericObjectFactoryPool
{
	/**
	 * class identity
	 */
	private static final String VERSION = ModuleVersion.register("$Id: GenericObjectFactoryPool.java 12535 2011-07-27 16:11:04Z asmith $");

	/** This is a singleton factory **/
	private static final GenericObjectFactoryPool gof = new GenericObjectFactoryPool();

	/** Loggers */
	private static final LogHelper oLog = new LogHelper(GenericObjectFactoryPool.class);
	/**
	 * Shared by every ObjectEntry as its error logger.
	 */
	protected static final LogHelper eLog = new LogHelper(ObjectEntry.class);

	/** Map of POJO classes to their singleton factory entry.
	 *  Note that there is never any deletion from this cache map.
	 **/
	private static final ConcurrentHashMap<String, ObjectEntry> mPOJOs =
		new ConcurrentHashMap<String, ObjectEntry>();

	/** private constructor for static use **/
	private GenericObjectFactoryPool(){
		// singleton only
	}

	/**
	 * Acquires a POJO of a particular POJO class name.
	 * Certain POJO classes may utilize a factory pool.
	 * Default returns unpooled instance.
	 *
	 * This method only generates the factory for the first-time acquisition.
	 *
	 * @param  aPOJOClassName - the name of the POJO to acquire
	 * @return an initialized instance that needs to get released later
	 */
	public static Object acquire(String aPOJOClassName)
	{
		if (aPOJOClassName == null){
			return null;
		}

		Object theInstance = null;
		Class thePOJOClass = null;

		ObjectEntry oe = mPOJOs.get(aPOJOClassName);
		// Two threads may both build an entry for a new name; putIfAbsent keeps the first, but
		// this thread goes on to use its own possibly unstored entry.
		if (oe == null) {
			try {
				// A class that cannot load is logged only at debug level and leaves a null class;
				// the entry is still cached, so later acquires for the name return null without
				// another lookup.
				thePOJOClass = Class.forName(aPOJOClassName);
			} catch(Throwable e){
				if (oLog.isDebugEnabled()){
					oLog.debug(StringUtils.concat(0, "Exception during GenericObjectFactoryPool.acquire \"",aPOJOClassName,"\""), e); 
				}
			}

			oe = gof.new ObjectEntry(thePOJOClass, eLog);
			mPOJOs.putIfAbsent(aPOJOClassName, oe);
		}

		theInstance = oe.acquire();
		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "acquire POJO returns: ", theInstance));
		}
		return theInstance;
	}

	/**
	 * Releases a POJO into the pool.
	 * Check to see if the POJO is poolable, and then cast to GenericPoolable etc.
	 * POJOs should return if they can, even if already cleaned for reuse.
	 * For POJOs for which there is no pool management, it is ignored.
	 * For POJOs type not in the set, it is also ignored.
	 */
	public static void release(Object aInstance)
	{
		if (aInstance == null) {
			return;
		}

		String aPOJOClassName = aInstance.getClass().getName();

		ObjectEntry oe = mPOJOs.get(aPOJOClassName);
		// Only entries with a factory take instances back; unknown or non-poolable classes are
		// just ignored.
		if ((oe != null) && (oe.hasPool() == true))
		{
			oe.release(aInstance);
			return;
		}
		// Not defined if not even first generates instance above,
		// then ignore release, just like if not poolable.
		if (oLog.isDebugEnabled())
		{
			oLog.debug(StringUtils.concat(0, "ignoring return of ", ((oe == null) ? "null POJO: " : "non-poolable POJO: "), aInstance));
		}
	}

	/**
	 * Constructs instance of low-level factories for POJO pools.
	 * This is also the common base for acquire/release of POJOs without pooling,
	 * which is invoked by having a null mFactory.
	 */
	private class ObjectEntry
	{
		private final LogHelper oLog;
		protected Class mClass;
		private ClassObjectFactory mFactory;

		/**
		 * creates an entry specific to an enclosed class
		 */
		ObjectEntry(Class aClass, LogHelper aLog)
		{
			oLog = aLog;
			mClass = aClass;
			mFactory = null;
			if (mClass != null)
			{
				// Non-poolable classes get no factory, so acquire makes a fresh instance each time
				// and release ignores them.
				if (GenericPoolable.class.isAssignableFrom(aClass))
				{
					String className = mClass.getName();
					int idx = className.lastIndexOf('.');
					// The factory is named by the simple class name, so "a.b.Foo" gives "Foo".
					String factoryName = (idx >= 0) ? className.substring(idx + 1) : className;
					int poolSize = GenericPoolable.POOL_DEFAULT_SIZE;
					int poolLimit = GenericPoolable.POOL_LIMIT_SIZE;
					try
					{
						// Use the fields of the class defined by interface:
						Field fld = mClass.getField("POOL_DEFAULT_SIZE");
						poolSize = fld.getInt(null);
						fld = mClass.getField("POOL_LIMIT_SIZE");
						poolLimit = fld.getInt(null);
					}
					catch (Exception e)
					{
						// We want to know.
						oLog.error(StringUtils.concat(0, "Problem with class ", className, ", GenericPoolable size fields are not readable"), e);
					}
					LogHelper logger = new LogHelper(mClass);
					// The limit and 60000 ms prune wait reach the constructor but are not passed
					// to the superclass.
					mFactory = new ClassObjectFactory(factoryName, poolSize, poolLimit, 60000, logger);
				}
			}
		}

		public Object acquire()
		{
			return hasPool() ? mFactory.acquireObject() : GenericObjectFactoryPool.createInstance(mClass);
		}

		public void release(Object aRef)
		{
			// Calling this with no factory would fail; GenericObjectFactoryPool.release checks
			// hasPool first.
			mFactory.releaseObject(aRef);
		}

		protected boolean hasPool()
		{
			return mFactory != null;
		}

		protected void shutdown()
		{
			mFactory = null;
		}
		public class ClassObjectFactory
        extends AbstractObjectFactory
        {
	        ClassObjectFactory(String aType, int aPoolSize, int aPoolLimit, int aPruneWaitTimeMillis, LogHelper aLog)
			{
				super(aType, aPoolSize, aLog);
				// To-do, consider removing defined aPoolLimit from constructor argument.
			}

			@Override
            protected void clearObject(Object aInstance)
			{
				// Cast as GenericPoolable interface function to perform reuse cleaning:
				((GenericPoolable)aInstance).cleanForReuse();
			}

			@Override
            protected Object newProduct()
			{
				// Create a new instance of the contained class:
				return GenericObjectFactoryPool.createInstance(ObjectEntry.this.mClass);
			}
        }
	}
	
	/**
	 * Utility routine to actually create the instance.
	 * Also used to coerce creation when no pooling is defined.
	 */
	protected static Object createInstance(Class aClass)
	{
		Object instance = null;
		try {
			// Any failure, including a null class or no public no-arg constructor, gives null.
			instance = aClass.newInstance();
		} catch (Throwable e) {
			;   // Intentionally ignored
		}
		return instance;
	}
}
