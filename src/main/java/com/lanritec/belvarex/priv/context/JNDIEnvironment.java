package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericObjectFactoryPool;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBObject;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * An environment that uses JNDI binding to provide configuration information.
 */

public abstract class JNDIEnvironment
    extends BaseEnvironment
{
   
    private static final String VERSION = ModuleVersion.register("$Id: JNDIEnvironment.java 85015 2014-03-25 07:38:04Z jdoe $");

    private static final LogHelper oLog = new LogHelper(JNDIEnvironment.class);

    private ConcurrentHashMap mEJBCreateMethod = new ConcurrentHashMap();
    private ConcurrentHashMap mHomeInterfaces = new ConcurrentHashMap();
    private ConcurrentHashMap mHomeClasses = new ConcurrentHashMap();
    private ConcurrentHashMap mLocalBeanName = new ConcurrentHashMap();
    private ConcurrentHashMap mPOJOClassName = new ConcurrentHashMap();

    /**
     * Lazily built from the preferObjectLookup binding on first use of getDelegate and reset by
     * clearCaches; each entry is 0 for local EJB, 1 for remote EJB or 2 for POJO, and exactly
     * three entries are always read.
     */
    private int[] mLookupOrder = null;
    /**
     * Real bean name that the alias "Engine" resolves to in getDelegate.
     */
    private String mDefaultEngineBean = "EngineBMT";

    /**
     * Null when the EJB API is not on the classpath; removeDelegate then treats every delegate as
     * a POJO.
     */
    private static final Class gEJBObjectClass; // may be null if class doesn't actually exist
    private static final Class[] gEmptyClassArray = new Class[0]; // used to implement a no-arg method
    /**
     * Sentinel stored in the caches to record a failed lookup, because ConcurrentHashMap rejects
     * null values; every reader has to translate it back to null.
     */
    private static final Object NULL_VALUE = new Object();

    // This allows the class to load and work even if the host environment doesn't have the EJB class
    static
    {
	Class cl = null;
	try
	{
	    // Loaded reflectively so that this class still loads and works in a host without the EJB
	    // API.
	    cl = Class.forName("javax.ejb.EJBObject");
	}
	catch (Throwable t)
	{
	    cl = null;
	}
	gEJBObjectClass = cl;
    }
    // end EJB static setup

    public void clearCaches()
    {
        // Nulling the order makes the next getDelegate read preferObjectLookup again, so a changed
        // binding takes effect after a cache clear.
        mLookupOrder = null;
        mEJBCreateMethod.clear();
        mHomeClasses.clear();
        mHomeInterfaces.clear();
        mLocalBeanName.clear();
        mPOJOClassName.clear();
    }

    /**
     * Get the name of the currently registered default bean for the Engine interface.
     */
    public String getDefaultEngineBeanName()
    {
        return mDefaultEngineBean;
    }

    /**
     * Set the name of the bean to be used for the Engine interface.
     */
    public void setDefaultEngineBeanName(String aTier, String aName)
    {
        String verb = "is";
        // A null or blank name keeps the current default, and the log line then reports the
        // unchanged value with "is" instead of "set to".
        if (aName != null)
        {
            aName = aName.trim();
            if (aName.length() > 0)
            {
                mDefaultEngineBean = aName;
                verb = "set to";
            }
        }
        oLog.infoForced(aTier + "-tier default Engine bean name " + verb + " " + mDefaultEngineBean);
    }

    /**
     * Invokes the Engine with the given name through the Application Server's default Engine bean.
     *
     * @param aClassName class name of Engine to be invoked
     * @param aInput argument to form invocation
     *
     * @return result from invocation
     */
    public Object invokeEngine(String aClassName, Object aInput)
      throws Exception
    {
        return invokeEngineInner("Engine", aClassName, aInput);
    }

    /**
     * Invokes the Engine with the given name using the Bean Managed Transaction version.
     *
     * @param aClassName class name of Engine to be invoked
     * @param aInput argument to form invocation
     *
     * @return result from invocation
     */
    public Object invokeEngineBMT(String aClassName, Object aInput)
      throws Exception
    {
        return invokeEngineInner("EngineBMT", aClassName, aInput);
    }

    /**
     * Invokes the Engine with the given name using the Container Managed Transaction version.
     *
     * @param aClassName class name of Engine to be invoked
     * @param aInput argument to form invocation
     *
     * @return result from invocation
     */
    public Object invokeEngineCMT(String aClassName, Object aInput)
      throws Exception
    {
        return invokeEngineInner("EngineCMT", aClassName, aInput);
    }

    private Object invokeEngineInner(String aBeanName, String aClassName, Object aInput)
      throws Exception
    {
        EngineBI engineImpl = null;
        Object results = null;
        try
        {
            // Any delegate found here, whether EJB or POJO, has to be handed back through
            // removeDelegate, which the finally block does even when the invocation throws.
            engineImpl = (EngineBI)getDelegate(aBeanName);
            if (engineImpl == null)
            {
                oLog.fatal("Unable to locate implementation of BelvaRex Engine class");
                throw new InvalidClassInvocationException("Unable to locate implementation of BelvaRex Engine class");
            }
            // Single-element request array taken from a pool; it is released after the call, so
            // the engine must not keep a reference to it.
            Object[] requestList = ObjectArrayFactory.acquire(aInput);
            Object[] resultList = null;
            resultList = engineImpl.invokeEngine(aClassName, requestList);
            if (resultList != null)
            {
                // Only the first element of the result array is returned; the array itself is
                // given back to the pool.
                results = resultList[0];
                ObjectArrayFactory.release(resultList);
            }
            ObjectArrayFactory.release(requestList);
        }
        finally
        {
            removeDelegate(engineImpl);
        }

        return results;
    }

    /**
     * Instantiates or returns a delegate bean instance, if one is bound, or the name matches one of the bean names
     * specifically referenced within the Pega Rules Engine. Returns null if a bean of the given name does not exist
     * or cannot be accessed. Note that for the aBeanName "Engine", the bean class to be used will be that which was
     * registered via the <code>setDefaultEngineBeanName</code> method.
     */
    public Object getDelegateBean(String aBeanName)
    {
        // Search for bean, and suppress any POJO lookup
        Object bean = getDelegate(aBeanName, null, null, true);
        // A failed lookup for the default engine drops every cached miss, so a bean deployed later
        // can still be found on a following call.
        if (bean == null && "Engine".equals(aBeanName))
        {
            // clear caches if unable to find the default engine
            clearCaches();
        }
        return bean;
    }

    /**
     * Returns a delegate bean instance or POJO class as necessary to pass on the provided aBeanName. This is the
     * same name used to describe the bean type throughout the BelvaRex Engine, and may commonly be any of
     * "Engine", "EngineBMT", "EngineCMT", "User", "Token", or "System".<br/><br/>
     * By default the following are tried, in order:
     * <ol>
     * <li>Local EJB - the bean name with the suffix "Local"</li>
     * <li>Remote EJB - the bean name itself</li>
     * <li>POJO - a plain implementation class loaded in the same ClassLoader</li>
     * </ol>
     * The order may be changed through the binding java:comp/env/pega/preferObjectLookup ("pojo" or "remote").
     *
     * @param aBeanName name of the bean to search for
     *
     * @return bean reference, either an EJBObject or POJO instance
     */
    public Object getDelegate(String aBeanName)
    {
        return getDelegate(aBeanName, null, null, false);
    }

    /**
     * Instantiates or returns a delegate bean instance, if one is bound, or the name matches one of the bean names
     * specifically referenced within the Pega Rules Engine. Returns null if a bean of the given name does not exist
     * or cannot be accessed.
     *
     * @param aBeanName name of the bean to search for
     * @param aBeanHomePackage use this package as hint in determining home interface class to use, may be
     * null if none is used; typically only specified to override the default behavior of looking up home class
     * @param aBeanOnly if true, will search only for an EJB bean instance of the given name, otherwise
     * if no bean is available for that name, will attempt to return the associated POJO class
     *
     * @return bean reference, either an EJBObject or POJO instance
     */
    public Object getDelegate(String aBeanName, String aBeanHomePackage, String aPOJOClassName, boolean aBeanOnly)
    {
        return getDelegate(aBeanName, aBeanHomePackage, aPOJOClassName, aBeanOnly, false);
    }

    /**
     * Instantiates or returns a delegate bean instance, if one is bound, or the name matches one of the bean names
     * specifically referenced within the Pega Rules Engine. Returns null if a bean of the given name does not exist
     * or cannot be accessed.
     * @param aBeanName name of the bean to search for
     * @param aBeanHomePackage use this package as hint in determining home interface class to use, may be
     * null if none is used; typically only specified to override the default behavior of looking up home class
     * @param aPOJOClassName explicit POJO class to return if no EBJ bean found, typically this should be passed
     * as null
     * @param aBeanOnly if true, will search only for an EJB bean instance of the given name, otherwise
     * if no bean is available for that name, will attempt to return the associated POJO class
     * @param aReadOnly if true, lookup results are not cached
     *
     * @return bean reference, either an EJBObject or POJO instance
     */
    public Object getDelegate(String aBeanName,
                              String aBeanHomePackage,
                              String aPOJOClassName,
                              boolean aBeanOnly, 
                              boolean aReadOnly)
    {
        Object delegate = null;

        if (aBeanName != null)
        {
            String beanAlias = null;
            String localAlias = null;

            // The various names that can be passed in will be translated into names registered in JNDI
            if ("Engine".equals(aBeanName))
            {
                // "Engine" is a symbolic name: the JNDI name becomes the configured default bean,
                // while "Engine"/"EngineLocal" still pick the home interface and POJO class names.
                aBeanName = mDefaultEngineBean;
                beanAlias = "Engine";
                localAlias = "EngineLocal";
            }
            else if ("EngineBMT".equals(aBeanName) || "EngineCMT".equals(aBeanName))
            {
                // Explicit Engine bean names share the Engine interfaces
                beanAlias = "Engine";
                localAlias = "EngineLocal";
            }

            // check if we have a lookup order defined
            if (mLookupOrder == null)
            {
                // get object lookup from context, if defined
                String ordering = "";

                // Read only once per cache lifetime; any value other than "pojo" or "remote", in
                // any case, falls back to the default order.
                String preference = (String)lookupInLocalContext("java:comp/env/pega/preferObjectLookup");
                if (preference == null)
                {
                    // default setup - attempt local EJB, then remote EJB, then POJO
                    mLookupOrder = new int[] { 0, 1, 2 };
                    ordering = "Local, Remote, POJO (prefer 1-server Enterprise tier)";
                }
                else if (preference.equalsIgnoreCase("pojo"))
                {
                    mLookupOrder = new int[] { 2, 0, 1 };
                    ordering = "POJO, Local, Remote (prefer Web tier)";
                }
                else if (preference.equalsIgnoreCase("remote"))
                {
                    mLookupOrder = new int[] { 1, 0, 2 };
                    ordering = "Remote, Local, POJO (prefer 2-server Enterprise tier)";
                }
                else
                {
                    // default setup - attempt local EJB, then remote EJB, then POJO
                    mLookupOrder = new int[] { 0, 1, 2 };
                    ordering = "Local, Remote, POJO (prefer 1-server Enterprise tier)";
                }

                if (oLog.isInfoEnabled())
                    oLog.info(StringUtils.concat(0, "EJB Lookup order is: ", ordering));
            }

            // perform lookups in the order indicated
            for (int idx = 0; idx < 3; idx++)
            {
                int thisLookup = mLookupOrder[idx];
                switch (thisLookup)
                {
                    case 0:
                        // Only attempt if using the non-local bean name
                        if (!aBeanName.endsWith("Local"))
                        {
                            // try to lookup bean considered local first, so that we optimize the JNDI lookup time 
                            String localName = (String)mLocalBeanName.get(aBeanName);
                            // Cache states for the local name: null means never tried, "" means
                            // tried and missing, and any other value is the local JNDI name to
                            // use.
                            if (localName == null)
                            {
                                // this cache is empty, so apply the default naming recipe of beanNameLocal
                                localName = StringUtils.concat(0, aBeanName, "Local");
                                delegate = getEJB(localName, aBeanHomePackage, localAlias, aReadOnly);
                                if (delegate == null)
                                {
                                    if (!aReadOnly)
                                        mLocalBeanName.putIfAbsent(aBeanName, ""); // flag that local doesn't exist
                                }
                                else if (!aReadOnly && localName != null)
                                    mLocalBeanName.putIfAbsent(aBeanName, localName);  // when we find that the local exists
                            }
                            else if (localName.length() > 0)
                            {
                                // A cached local name is looked up again on each call; only the
                                // name is cached, the created bean instance is not.
                                delegate = getEJB(localName, aBeanHomePackage, localAlias, aReadOnly);
                            }
                            // else we checked the "local"ized version before and it didn't exist
                        }
                        break;
                    case 1:
                        delegate = getEJB(aBeanName, aBeanHomePackage, beanAlias, aReadOnly);
                        break;
                    case 2:
                        // getDelegateBean passes true here, so it never gets back a POJO.
                        if (aBeanOnly == false)
                        {
                            // A null class name from lookupPOJOClass is passed straight into
                            // getPOJO.
                            delegate = getPOJO(lookupPOJOClass(aBeanName, aPOJOClassName, beanAlias, aReadOnly));
                        }
                        break;
                }

                // found something, so stop searching
                if (delegate != null)
                    break;
            }
        }

        return delegate;
    }


    /**
     * Attempts to locate an EJB by the given name and give that bean to the requesting application.
     * The home class is resolved first, then the home interface is looked up in JNDI and used to create the bean.
     *
     * @param aBeanName name of the bean to search for
     * @param aUsePrefix if non-null, the package prefix used to build the home interface class name
     * @param aReadOnly if true, avoid caching data
     */
    private Object getEJB(String aBeanName, String aUsePrefix, String aBeanAlias, boolean aReadOnly)
    {
        Class ejbHomeClass = null;
        Object ejbHome = null;
        Object delegate = null;

        // The home class has to resolve before JNDI is queried, because it picks the narrowing
        // type and the create method.
        ejbHomeClass = lookupHomeClass(aBeanName, aUsePrefix, aBeanAlias, aReadOnly);
        if (ejbHomeClass != null)
        {
            ejbHome = lookupHomeInterface(aBeanName, ejbHomeClass, aReadOnly);
            if (ejbHome != null)
                delegate = getEJBInstance(ejbHome, ejbHomeClass, aReadOnly);
        }

        return delegate;
    }

    /**
     * Instantiates the EJB bean using the given Home by invoking its no-argument create method.
     *
     * @param aEJBHome EJB Home from which to instantiate bean
     * @param aEJBHomeClass the home interface class to use for lookup of the create method
     *
     * @return null if unable to find or instantiate the bean instance, otherwise the interface to the bean
     */
    private Object getEJBInstance(Object aEJBHome, Class aEJBHomeClass, boolean aReadOnly)
    {
        Object theInstance = null;
        // Keyed by home class, so beans that share one home interface, such as EngineBMT and
        // EngineCMT through EngineHome, share a single cached create method.
        Object cachedMethod = mEJBCreateMethod.get(aEJBHomeClass);
        Method createMethod = (cachedMethod instanceof Method) ? (Method)cachedMethod : null;
        Throwable theException = null;

        if (cachedMethod == null)
        {
            // try to find a reflection of the EJB Create method
            try
            {
                // Only the no-argument create() is supported; a home without one gets NULL_VALUE
                // cached and will always give null.
                createMethod = aEJBHomeClass.getMethod("create", gEmptyClassArray);
            }
            catch (Throwable e)
            {
                theException = e;
            }

            if (aReadOnly == false)
                mEJBCreateMethod.putIfAbsent(aEJBHomeClass, createMethod == null ? NULL_VALUE : createMethod);
        }

        // A cached NULL_VALUE here means create() was found missing on an earlier call.
        if ((createMethod != null) && (createMethod != NULL_VALUE))
        {
            // Empty argument array from the pool, matching the no-argument create signature; the
            // finally block always gives it back.
            Object[] args = ObjectArrayFactory.acquire();         
            try
            {
                theInstance = createMethod.invoke(aEJBHome, args);
            }
            catch (Throwable e)
            {
                theException = e;
                // Creation failures are logged at error level; the method still returns null
                // rather than throwing.
                oLog.error(StringUtils.concat(0, "Exception during getEJBInstance \"", aEJBHomeClass.getName(), "\""), theException);
            }
            finally
            {
                ObjectArrayFactory.release(args);
            }
        }

        if (oLog.isDebugEnabled())
        {
            if (theException != null)
                oLog.debug(StringUtils.concat(0, "Exception during getEJBInstance \"", aEJBHomeClass.getName(), "\""), theException);
            oLog.debug(StringUtils.concat(0, "getEJBInstance returns: ", theInstance));
        }

        return theInstance;
    }

    public Object getPOJO(String aPOJOClassName)
    {
        // return new POJO instance of requested class
        return GenericObjectFactoryPool.acquire(aPOJOClassName);
    }

    /** 
     * Return a previously acquired delegate to the pool or free for collection. An EJBObject delegate is
     * removed through EJBObject.remove(); any other delegate is released as a POJO.
     */
    public void removeDelegate(Object aDelegate)
    {
        if (aDelegate != null)
        {
            // Checked through the reflectively loaded class, so the EJBObject cast is reached only
            // when the EJB API is really present.
            if ((gEJBObjectClass != null) && (gEJBObjectClass.isInstance(aDelegate)))
            {
                try
                {
                    ((EJBObject)aDelegate).remove();
                }
                catch(Throwable e)
                {
                    // A failure in remove() is logged and swallowed, so cleanup in
                    // invokeEngineInner's finally cannot hide the original exception.
                    oLog.error("Exception removing delegate", e);
                }
            }
            else
            {
                // not an EJB, so release as POJO
                releasePOJO(aDelegate);
            }
        }
    }

    public void releasePOJO(Object aPOJO)
    {
        GenericObjectFactoryPool.release(aPOJO);
    }

    /**
     * Will attempt to determine the JDNI provider factory class from the friendly name of the JNDI provider.
     *
     * @param providerName friendly name of provider
     *
     * @return null if no known class to use for the given provider, otherwise the class name
     */
    static protected String guessProviderFactory(String providerName)
    {
        String factory = null;

        // Names are matched case-insensitively; an unknown provider returns null and is only
        // logged at debug level.
        if ("WebSphere".equalsIgnoreCase(providerName))
        {
            factory = "com.ibm.websphere.naming.WsnInitialContextFactory";
        }
        else if ("WebLogic".equalsIgnoreCase(providerName))
        {
            factory = "weblogic.jndi.WLInitialContextFactory";
        }
        else if ("JBoss".equalsIgnoreCase(providerName))
        {
            factory = "org.jnp.interfaces.NamingContextFactory";
        }
        else if ("Tomcat".equalsIgnoreCase(providerName))
        {
            factory = "org.apache.naming.java.javaURLContextFactory";
        }
        else if ("OracleAS".equalsIgnoreCase(providerName))
        {
            factory = "oracle.j2ee.rmi.RMIInitialContextFactory";
        }

        if (oLog.isDebugEnabled())
            oLog.debug(StringUtils.concat(0, "guessing JDNI provider factory: ", factory));

        return factory;
    }

    /**
     * Returns the home class to be used for the given bean name. Will cache a null class if no class is found,
     * so that both hits and misses on class searches are cached.
     *
     * @param aBeanName name of the bean whose home class is needed
     * @param aUsePrefix if non-null, the package prefix used to build the home class name
     * @param aBeanAlias if non-null, this name will be used to build the default home class name
     * @param aReadOnly if true, avoid caching data
     *
     * @return the Class to use for the bean home, or null if none is found
     */
    private Class lookupHomeClass(String aBeanName, String aUsePrefix, String aBeanAlias, boolean aReadOnly)
    {
        // Keyed by the bean name only, so after caching, a later call with a different prefix or
        // alias for the same name gets the first result back.
        Object homeClass = mHomeClasses.get(aBeanName);
        Throwable theException = null;

        if (homeClass == null)
        {
            if (aUsePrefix == null)
            {
                // first attempt to find a class name bound at java:comp/env/pega/ejbClassName/<aBeanName>
                String jndiForClass = StringUtils.concat(0, "java:comp/env/pega/ejbClassName/", aBeanName);
                // A String bound at java:comp/env/pega/ejbClassName/<bean> takes priority over the
                // built-in naming scheme; any non-String binding is ignored.
                Object obj = lookupInLocalContext(jndiForClass);
                String homeClassName;
                
                // if a String is bound for ejbClassName/<aBeanName>, use that to perform the lookup
                if (obj instanceof String)
                    homeClassName = (String)obj;
                else
                {
                    // The alias keeps EngineBMT and EngineCMT on the shared EngineHome interface,
                    // for example "com.lanritec.belvarex.internal.etier.interfaces.EngineHome".
                    if (aBeanAlias != null)
                        homeClassName = StringUtils.concat(0, "com.lanritec.belvarex.internal.etier.interfaces.", aBeanAlias, "Home");
                    else
                        homeClassName = StringUtils.concat(0, "com.lanritec.belvarex.internal.etier.interfaces.", aBeanName, "Home");
                }

                try
                {
                    homeClass = Class.forName( homeClassName );
                }
                catch(Throwable cnfe)
                {
                    Throwable firstException = cnfe;

                    // Second try in the "etier.interfaces" package; this also applies to a
                    // JNDI-supplied name that failed to load.
                    if (aBeanAlias != null)
                        homeClassName = StringUtils.concat(0, "com.lanritec.belvarex.etier.interfaces.", aBeanAlias, "Home");
                    else
                        homeClassName = StringUtils.concat(0, "com.lanritec.belvarex.etier.interfaces.", aBeanName, "Home");

                    try
                    {
                        homeClass = Class.forName( homeClassName );
                    }
                    catch(Throwable noop)
                    {
                        // When both attempts fail, the first exception is the one reported, since
                        // it comes from the preferred name.
                        theException = firstException;  // use the first exception thrown
                    }
                }
            }
            else
            {
                // an explicit package prefix was supplied for the home class
                StringBuilder homeClassNameBase = StringBuilderFactory.acquire(256);

                // The trailing dot is optional, so "a.b" and "a.b." both give "a.b.<bean>Home";
                // the alias is not used on this path.
                if (aUsePrefix.endsWith("."))
                    homeClassNameBase.append(aUsePrefix);
                else
                    homeClassNameBase.append(aUsePrefix).append('.');
                homeClassNameBase.append(aBeanName).append("Home");

                String useName = StringBuilderFactory.exchangeForString(homeClassNameBase);

                try
                {
                    homeClass = Class.forName(useName);
                }
                catch(Throwable cnfe)
                {
                    theException = cnfe;
                }
            }

            if (aReadOnly == false)
                mHomeClasses.putIfAbsent(aBeanName, homeClass == null ? NULL_VALUE : homeClass);
        }

        if (oLog.isDebugEnabled())
        {
            if (theException != null)
                oLog.debug(StringUtils.concat(0, "Exception during lookupHomeClass \"", aBeanName, "\""), theException);
            oLog.debug(StringUtils.concat(0, "lookupHomeClass returns: ", (homeClass == NULL_VALUE) ? null : homeClass));
        }

        // NULL_VALUE is a sentinel meaning the lookup was already tried and failed, so it is
        // mapped back to null and never reaches the caller; later calls return null at once
        // instead of repeating the class search.
        return (Class)((homeClass == NULL_VALUE) ? null : homeClass);
    }

    /**
     * Locates the JNDI home associated with the bean name and returns it. If the bean by that name does not have a
     * JNDI EJB binding, then this will return null. The names searched are:<br/>
     * <ol>
     *   <li>Local binding java:comp/env/ejb/aBeanName</li>
     *   <li>ejb/aBeanName in the local, then the remote context</li>
     *   <li>On JBoss, the java:global name of the bean</li>
     * </ol>
     *
     * @param aBeanName bean name used to search in JNDI
     * @param aHomeInterfaceClass EJB home interface class
     * @param aReadOnly if true, will avoid caching the resolved reference
     *
     * @returns the resolved home interface, or null if none found
     */
    private Object lookupHomeInterface(String aBeanName, Class aHomeInterfaceClass, boolean aReadOnly)
    {
        Object homeInterface = mHomeInterfaces.get(aBeanName);

        if (homeInterface == null)
        {
            // first try the local java:comp/env/ejb binding
            String jndiForHome = StringUtils.concat(0, "java:comp/env/ejb/", aBeanName);
            // Lookup order is java:comp/env/ejb/<bean> in the local context, then ejb/<bean>
            // locally and then remotely, then on JBoss the java:global name.
            Object obj = lookupInLocalContext(jndiForHome);

            if (obj == null)
            {
                // no such binding found, so try the ejb/ name in the local and remote contexts
                jndiForHome = StringUtils.concat(0, "ejb/", aBeanName);
                obj = lookupInContext(jndiForHome);
                // JBoss binds beans under a java:global name
                if(obj == null && "JBoss".equals(mEnvironment.get("com.lanritec.web.server_environment"))) {
                	obj = lookupInContext(getJNDINameForJBoss(aBeanName, aHomeInterfaceClass));
                }
            }

            if (obj != null)
            {
                // Remote homes need PortableRemoteObject.narrow because the bound object may be an
                // RMI or IIOP stub; local homes are used as they are.
                if (Remote.class.isAssignableFrom(aHomeInterfaceClass))
                {
                    // in context of EJB this object should always be an EJBHome instance of type aHomeInterfaceClass,
                    // however there are some cases where, depending on how the environment was set up, it might actually be
                    // a wrapped RMI stub object (or other generated class) rather than the actual item expected to implement
                    // aHomeInterfaceClass. If that wrapped item does actually correctly implement that class then this downcast
                    // will be possible. Useful to log a semi-readable error if this does not work.
                    try
                    {
                        // If narrowing fails, homeInterface stays null and NULL_VALUE is cached,
                        // so the bean is not tried again until clearCaches.
                        homeInterface = PortableRemoteObject.narrow(obj, aHomeInterfaceClass);
                    }
                    catch(Exception e)
                    {
                        Class[] interfaces = aHomeInterfaceClass.getInterfaces();
                        // the object does not implement the expected interface, so report what it does implement
                        if ((interfaces.length > 0) && !interfaces[0].isInstance(obj))
                        {
                            Class[] actualInterfaces = obj.getClass().getInterfaces();
                            oLog.error("Error casting home interface - " +
                                       "\ncheck deployment descriptors for references to bean \"" + aBeanName + "\"" +
                                       "\n(the incorrectly defined bean's class name should appear in the traceback)" +
                                       "\nGot object of class: "+obj.getClass().getName() +
                                       "\nwhich implements interface: "+(actualInterfaces.length>0 ? actualInterfaces[0].getName() : "<unknown>") +
                                       "\n        but need interface: "+interfaces[0].getName()+" ("+aHomeInterfaceClass.getName()+")",
                                       e);
                        }
                        else
                        {
                            oLog.error("Error casting home interface - " +
                                       "\ncheck deployment descriptors for references to bean \"" + aBeanName + "\"" +
                                       "\n(the incorrectly defined bean's class name should appear in the traceback)" +
                                       "\nExpected class: "+aHomeInterfaceClass.getName()+
                                       "\nGot object of class: "+obj.getClass().getName(),
                                       e);
                        }
                    }
                }
                else
                {
                    // the home class does not extend Remote, so the narrow approach will not work,
                    // just assume the object is the home
                    homeInterface = obj;
                }
            }

            // The miss is cached only when not read-only, the same as the other caches.
            if (aReadOnly == false)
                mHomeInterfaces.putIfAbsent(aBeanName, (homeInterface == null) ? NULL_VALUE : homeInterface);
        }

        if (oLog.isDebugEnabled())
            oLog.debug(StringUtils.concat(0, "lookupHomeInterface returns: ", (homeInterface == NULL_VALUE) ? null : homeInterface));

        return (homeInterface == NULL_VALUE) ? null : homeInterface;
    }

    /**
     * Do a resource lookup first over the local tier, and only if one isn't found there, then
     * a remote tier lookup, accepting the first one found.
     */
    public Object lookupInContext(String aName)
    {
        Object result = null;

        // The local context takes priority; the remote context is asked only when the local result
        // is null.
        result = lookupInLocalContext(aName);
        if (result == null)
            result = lookupInRemoteContext(aName);

        return result;
    }
	
    public Object lookupInLocalContext(String aName)
    {
        Object result = null;
        Throwable theException = null;

        InitialContext ictx = (InitialContext)mEnvironment.get("com.lanritec.jndi_local_context");

        if (ictx != null)
        {
            try
            {
                // Every lookup failure is swallowed and shows up as null, so a missing name and a
                // naming error cannot be told apart by the caller.
                result = JNDIUtil.lookupUsingRealContextClassLoader(ictx, aName);
            }
            catch (Throwable e)
            {
                theException = e;
            }

            if (oLog.isDebugEnabled())
                oLog.debug(StringUtils.concat(0, "(local context) lookup \"", aName, "\" yields \"", result, "\""), theException);
        }

        return result;
    }

    private Object lookupInRemoteContext(String aName)
    {
        Object result = null;
        Throwable theException = null;

        InitialContext ictx = (InitialContext)mEnvironment.get("com.lanritec.jndi_remote_context");

        // java: names belong to the local component namespace, so they are never sent to the
        // remote context.
        if ((ictx != null) && !aName.startsWith("java:"))
        {
            try
            {
                result = JNDIUtil.lookupUsingRealContextClassLoader(ictx, aName);
            }
            catch (Throwable e)
            {
                theException = e;
            }

            oLog.debug(StringUtils.concat(0, "(remote context) lookup \"", aName, "\" yields \"", result, "\""), theException);
        }

        return result;
    }

    /**
     * Determine the POJO class name to be used when the bean is not found as an EJB in JNDI. The result
     * is cached under the alias name, or the bean name if no alias is given.
     *
     * @param aBeanName bean name being searched for
     * @param aPOJOClassName explicit POJO class name; typically null
     * @param aAliasName if non-null, this name will be used to find the class and will be the name used in
     *      caching the lookup
     *
     * @return name of the class
     */
    private String lookupPOJOClass(String aBeanName, String aPOJOClassName, String aAliasName, boolean aReadOnly)
    {
        // if supplied, just use the provided class
        if (aPOJOClassName != null)
            return aPOJOClassName;

        // The cache key is the alias when one is given, so EngineBMT and EngineCMT both resolve to
        // EngineImpl in the default package.
        String pojoName = (aAliasName == null) ? aBeanName : aAliasName;

        Object pojoClassName = mPOJOClassName.get(pojoName);

        if (pojoClassName == null)
        {
            // use a class name bound in the local context, otherwise the default implementation name
            String jndiForClass = StringUtils.concat(0, "java:comp/env/pega/pojoClassName/", pojoName);
            Object obj = lookupInLocalContext(jndiForClass);

            if (obj instanceof String)
                pojoClassName = (String)obj;
            else
                pojoClassName = StringUtils.concat(0, "com.lanritec.belvarex.session.internal.engineinterface.etier.impl.", pojoName, "Impl");

            // verify the class can be loaded
            try
            {
                // Loaded only to check that the class exists; a failure is logged and cached as a
                // miss, so the error appears once per cache lifetime.
                Class.forName((String)pojoClassName);
            }
            catch (Throwable cnfe)
            {
                pojoClassName = null;
                oLog.error(StringUtils.concat(0, "Exception during lookupPOJOClass for \"", pojoName, "\" (invoked as \"", aBeanName, "\")"), cnfe);
            }

            if (aReadOnly == false)
                mPOJOClassName.putIfAbsent(pojoName, pojoClassName == null ? NULL_VALUE : pojoClassName);
        }

        return (String)(pojoClassName == NULL_VALUE ? null : pojoClassName);
    }

    /**
     * List all of the bindings under the local context, using the given path for a base. If the
     * path is given "java:comp/env/pega/", will only list those bindings under that path. Will
     * do a recursive lookup of all bindings, starting at the base context provided.
     *
     * @param aPath if non-null and non-empty, the path of the base context
     */
    public void listLocalJNDIBindings(StringBuffer out, String aPath)
    {
        InitialContext ictx = (InitialContext)mEnvironment.get("com.lanritec.jndi_local_context");

        if (ictx != null)
        {
            listJNDIBindings(out, ictx, aPath);
        }
        else
            out.append("(no local context)" + "\n");
    }

    /**
     * List all of the bindings under the remote context, using the given path for a base. If the
     * path is given "java:comp/env/pega/", will only list those bindings under that path. Will
     * do a recursive lookup of all bindings, starting at the base context provided.
     *
     * @param aPath if non-null and non-empty, the path of the base context
     */
    public void listRemoteJNDIBindings(StringBuffer out, String aPath)
    {
        InitialContext ictx = (InitialContext)mEnvironment.get("com.lanritec.jndi_remote_context");

        if (ictx != null)
        {
            listJNDIBindings(out, ictx, aPath);
        }
        else
            out.append("(no remote context)" + "\n");
    }

    /**
     * List all of the bindings under a given context, using the given path for a base. If the
     * path is given "java:comp/env/pega/", will only list those bindings under that path. Will
     * do a recursive lookup of all bindings, starting at the base context provided.
     *
     * @param aContext root context from which to start recursion
     * @param aPath if non-null and non-empty, the path of the base context
     */
    public void listJNDIBindings(StringBuffer out, Context aContext, String aPath)
    {
        if (aContext != null)
        {
            Context ctx = null;

            try
            {
                // look up the base path, if not null & non-empty
                if ((aPath != null) && (aPath.length() != 0))
                {
                    // A path that does not name a Context throws a ClassCastException, which the
                    // catch below writes into the output.
                    ctx = (Context)aContext.lookup(aPath);
                }
                else
                    ctx = aContext;

                String ownName = "???";

                try
                {
                    ownName = ctx.getNameInNamespace();
                }
                catch(NamingException e)
                {
                    // keep the placeholder name
                }

                out.append(gLineSeparator);
                out.append("base context: ").append(ownName).append(gLineSeparator);

                // Namespace names of contexts already visited, shared by the whole recursion so
                // that a context reached twice is reported as a cycle instead of being entered
                // again.
                List bindingsSeen = new ArrayList(128);

                recursiveListBindings(out, ctx, bindingsSeen, 0);
            }
            catch(Throwable e)
            {
                out.append(gLineSeparator).append("Error during initial lookup of path \"").append((aPath == null) ? "" : aPath).append("\"");
                out.append(gLineSeparator).append(e).append(gLineSeparator);
            }
        }
    }

    private void recursiveListBindings(StringBuffer out, Context aContext, List aBindingsSeen, int aLevel)
    {
        // Depth guard in addition to the seen list: level 11 and deeper print a single marker line
        // and stop.
        if (aLevel > 10)
        {
            String ownName = "???";

            // if this is reached, that's too far, probably a repeating loop, try to output the reason it's too far
            try
            {
                ownName = aContext.getNameInNamespace();
            }
            catch(NamingException e)
            {
                // keep the placeholder name
            }

            String msg = StringUtils.concat(0, "Depth limit reached, content for: \"", ownName, "\" omitted", gLineSeparator);
            addTabs(out, aLevel);
            out.append(msg);
            return;
        }

        Binding binding = null;
        String bindingName = null;
        // Both maps are TreeMaps, so output is sorted by binding name, with values first and
        // subcontexts after them.
        Map namingContexts = new TreeMap();
        Map valueBindings = new TreeMap();  // use a treemap for a nice sorted list at output time
        List foreignBindings = new ArrayList();
        NamingEnumeration enumBindings = null;

        try
        {
            enumBindings = aContext.listBindings("");

            if (enumBindings == null)
            {
                addTabs(out, aLevel);
                out.append("empty").append(gLineSeparator);
                return;
            }

            while (enumBindings.hasMore())
            {
                try
                {
                    // Reset so that a failure in next() cannot add the previous binding to the
                    // foreign list again.
                    binding = null;  // safety reset

                    // Each enumerated thing is either a Binding or a NameClassPair; only Bindings are listed
                    Object possibleBinding = enumBindings.next();

                    // NameClassPair entries that are not Bindings are skipped without output.
                    if (possibleBinding instanceof Binding)
                    {
                        // treat as Binding object
                        binding = (Binding)possibleBinding;
                        bindingName = binding.getName();
                        Object bindingObject = null;

                        // determine if this is directly owned or a sub context
                        try
                        {
                            bindingObject = aContext.lookup(bindingName);
                        }
                        catch(Throwable e)
                        {
                            bindingObject = null;
                        }

                        if (bindingObject instanceof Context)
                        {
                            // containing object reference, queue it for attention
                            String ownName = ((Context)bindingObject).getNameInNamespace();
                            if (aBindingsSeen.contains(ownName))
                            {
                                // under normal circumstances, this indicates an error and we should complain about it
                                String msg = StringUtils.concat(0, "(apparent recursion or cycle on context: \"", ownName, "\")");
                                // A repeated context is stored as a message String in place of a
                                // Binding; the output loop prints it in the plain name/value form.
                                valueBindings.put(bindingName, msg);
                            }
                            else
                            {
                                aBindingsSeen.add(ownName);
                                namingContexts.put(bindingName, binding);
                            }
                        }
                        else
                            valueBindings.put(bindingName, binding);
                    }
                }
                catch(Throwable e)
                {
                    // capture it and output into another section
                    if (binding != null)
                        foreignBindings.add(binding);
                }
            }
        }
        catch(Throwable e)
        {
            out.append(gLineSeparator);
            addTabs(out, aLevel);
            out.append("(error: ").append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
        }
        finally
        {
            if (enumBindings != null)
            {
                try
                {
                    // Closed in finally so that enumeration resources are freed even when listing
                    // stops partway through.
                    enumBindings.close();
                }
                catch(NamingException e)
                {
                    // ignore failure to close
                }
            }
        }

        try
        {
            // now perform output
            Iterator itr = valueBindings.keySet().iterator();
            while(itr.hasNext())
            {
                try
                {
                    String key = (String)itr.next();
                    Object possibleBinding = valueBindings.get(key);
                    if (possibleBinding instanceof Binding)
                    {
                        binding = (Binding)possibleBinding;
                        // these are all objects that do not directly implement Context, so output
                        bindingName = binding.getName();
                        // The object carried by the Binding is printed next to a fresh lookup
                        // result, since the two can differ.
                        Object bindingObject = binding.getObject();
                        Object obj = null;

                        try
                        {
                            obj = aContext.lookup(bindingName);
                        }
                        catch(Throwable e)
                        {
                            out.append(gLineSeparator);
                            addTabs(out, aLevel);
                            // A failed lookup is reported but the entry is still printed, with a
                            // null value.
                            out.append("(unable to lookup \"").append(bindingName).append("\" due to ")
                               .append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
                        }

                        out.append(gLineSeparator);

                        addTabs(out, aLevel);
                        out.append(" name: ").append(bindingName).append(gLineSeparator);

                        addTabs(out, aLevel);
                        out.append(" type: ").append(binding.getClassName()).append(gLineSeparator);

                        addTabs(out, aLevel);
                        out.append("value: ").append(obj).append(gLineSeparator);

                        addTabs(out, aLevel);
                        out.append("  obj: ").append(bindingObject).append(gLineSeparator);
                    }
                    else
                    {
                        // this is a message recorded in place of a binding
                        out.append(gLineSeparator);
                        addTabs(out, aLevel);
                        out.append(" name: ").append(bindingName).append(gLineSeparator);

                        addTabs(out, aLevel);
                        out.append("value: ").append(possibleBinding).append(gLineSeparator);
                    }
                }
                catch(Throwable e)
                {
                    out.append(gLineSeparator);
                    addTabs(out, aLevel);
                    out.append("(error: ").append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
                }
            }

            // after all other bindings have been output, recurse on any subcontexts
            itr = namingContexts.keySet().iterator();
            while(itr.hasNext())
            {
                try
                {
                    String key = (String)itr.next();
                    binding = (Binding)namingContexts.get(key);

                    // these are all objects that can be treated as Context, so recurse
                    bindingName = binding.getName();
                    Object bindingObject = binding.getObject();
                    Object obj = null;

                    try
                    {
                        obj = aContext.lookup(bindingName);
                    }
                    catch(Throwable e)
                    {
                        out.append(gLineSeparator);
                        addTabs(out, aLevel);
                        out.append("(unable to lookup \"").append(bindingName).append("\" due to ")
                           .append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
                    }

                    String ownName = "???";

                    try
                    {
                        ownName = ((Context)bindingObject).getNameInNamespace();
                    }
                    catch(NamingException e)
                    {
                        // keep the placeholder name
                    }

                    out.append(gLineSeparator);
                    addTabs(out, aLevel);
                    out.append("subcontext: ").append(bindingName).append(" (").append(ownName).append(")").append(gLineSeparator);

                    // If the lookup above failed, obj is null and the recursive call fails; the
                    // error is printed at this level and the remaining subcontexts still run.
                    recursiveListBindings(out, (Context)obj, aBindingsSeen, aLevel + 1);
                }
                catch(Throwable e)
                {
                    out.append(gLineSeparator);
                    addTabs(out, aLevel);
                    out.append("(error: ").append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
                }
            }

            // finally, output any foreign contexts
            itr = foreignBindings.iterator();
            while(itr.hasNext())
            {
                try
                {
                    Object possibleBinding = itr.next();
                    out.append(gLineSeparator);
                    addTabs(out, aLevel);
                    // Prints the enclosing context and the class of the captured binding, not the
                    // binding's name.
                    out.append("foreign context ").append(aContext.getClass().getName())
                       .append(" ").append(possibleBinding.getClass().getName()).append(" ").append(aContext).append(gLineSeparator);
                }
                catch(Throwable e)
                {
                    out.append(gLineSeparator);
                    addTabs(out, aLevel);
                    out.append("(error: ").append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
                }
            }
        }
        catch(Throwable e)
        {
            out.append(gLineSeparator);
            addTabs(out, aLevel);
            out.append("(error: ").append(e.getClass().getName()).append(" - ").append(e.getMessage()).append(")").append(gLineSeparator);
        }
    }

    private void addTabs(StringBuffer out, int level)
    {
        int i;
        // Level 0 already gives one ". " marker, so depth n is indented n+1 times.
        for(i = 0; i <= level; i++)
            out.append(". ");
    }
    /**
     * Builds the java:global JNDI name used to find a bean's binding on JBoss.
     *
     * @param aBeanName beanid
     * @param aHomeInterfaceClass homeClass
     *
     * @return beanname in jndi
     */
	private String getJNDINameForJBoss(String aBeanName,Class aHomeInterfaceClass) {

		// Uses lookup from Context to derive the archive name if available
		// otherwise uses hard coded name.
		String appName = "prpc_j2ee14_jboss61JBM";
		if(aBeanName.endsWith("Local")) {
			// replace removes every "Local" in the name, not only the suffix; for example
			// "EngineLocal" becomes "Engine".
			aBeanName = aBeanName.replace("Local", "");
		}
		try {
			// On a naming failure the built-in application name above is used and only an error is
			// logged.
			appName = (String) new InitialContext().lookup("java:app/AppName");
		} catch (NamingException e) {
			oLog.error("Exception while retrieving deployment directory ", e);
		}
		// Example:
		// "java:global/<app>/prbeans/Engine!com.lanritec.belvarex.internal.etier.interfaces.EngineHome".
		return StringUtils.concat(0, "java:global/", appName, "/prbeans/", aBeanName, "!", aHomeInterfaceClass.getName());
	}
}
