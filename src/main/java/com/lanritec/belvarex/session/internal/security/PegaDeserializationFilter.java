/*
 * Installs Java deserialization filters through reflection: a singleton looks up a JDK-specific
 * implementation class on first use and forwards stream-level and process-wide filter calls to
 * that class's static methods. A built-in set of class names to block is always merged with any
 * names that updateGadgetClassSet reads from the database. updateGadgetClassSet also keeps the
 * last loaded names in a static set, so it can report additions and removals as a security event
 * while logSecurityEvent is on. Reflective and database failures are logged and swallowed, so
 * callers never see an exception, and nothing is installed when no implementation loads.
 */
package com.lanritec.belvarex.session.internal.security;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.HashedMap;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.session.internal.mgmt.SecurityEventLogger;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class helps in setting the deserialization filter.
 * getDeserializationFilter will return instance of this class.
 */
public class PegaDeserializationFilter implements IPegaDeserializationFilter
{
	private static final LogHelper oLog = new LogHelper(PegaDeserializationFilter.class);
	private static final String sccsid_Ver = ModuleVersion.register("$Id: PegaDeserializationFilter.java 2018 Nov asmith $");

	/**
	 * Implementation class chosen by loadTheRequiredClass; null means no implementation suits this
	 * JVM, and the forwarding methods then do nothing. The lookup is tried again on each call
	 * while this is null.
	 */
	private Class classToLoad;
	private static PegaDeserializationFilter filterInstance;
	private static volatile boolean logSecurityEvent;
	/**
	 * Names from the last successful updateGadgetClassSet, used to diff the next load; because it
	 * is static, each constructor call replaces it for every instance.
	 */
	private static Set<String> currentSet;

	@VisibleForTesting
	PegaDeserializationFilter()
			throws InstantiationException
	{
		currentSet = new HashSet<String>();
	}

	public static PegaDeserializationFilter getDeserializationFilter()
	{
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner check stops two threads from each building one. The instance stays null only if
		// the constructor throws.
		if(filterInstance == null)
		{
			synchronized (PegaDeserializationFilter.class)
			{
				if(filterInstance == null)
					{
						try
						{
							filterInstance = new PegaDeserializationFilter();
						}
						catch (InstantiationException instExcep)
						{
							oLog.error(instExcep);
						}
					}
			}
		}
		return filterInstance;
	}
	@Override
	public  void setStreamFilter(ObjectInputStream iStream, Class clzToBeWhiteListed, boolean validateHierarchy, long maxarray,
			long maxdepth, long maxrefs, long maxbytes, Class ... clzParamTypes)
	{
		
		if (null == classToLoad)
		{
			loadTheRequiredClass();
		}
		if (null != classToLoad)
			{
				try
				{
					// The lookup passes clzToBeWhiteListed.getClass() and
					// clzParamTypes.getClass(), which are Class and Class[], so the implementation
					// must declare exactly those parameter types. If it does not, the error is
					// logged and no stream filter is set.
					Method method = classToLoad.getDeclaredMethod("setStreamFilter", ObjectInputStream.class, clzToBeWhiteListed.getClass(),
							 boolean.class, long.class, long.class, long.class, long.class, clzParamTypes.getClass());
					method.invoke(null, iStream, clzToBeWhiteListed, validateHierarchy, maxarray, maxdepth, maxrefs, maxbytes, clzParamTypes);
				}
				catch (Exception ex)
				{
					oLog.error(ex);
				}
			}
	}
	
	
	public void setSerialFilter()
	{
		Set<String> gadgetClassesSet = getGadgetClassesSet();

		if (null == classToLoad)
		{
			loadTheRequiredClass();
		}
		if (null != classToLoad)
			{
				try
				{
					Method method = classToLoad.getDeclaredMethod("setSerialFilter");
					method.invoke(null);
					// Reached only if setSerialFilter succeeded, so the implementation receives
					// the block list right after its process-wide filter is installed.
					setGadgetClasseSet(gadgetClassesSet);
				}
				catch (Exception ex)
				{
					oLog.error(ex);
				}
			}
	}

	public void setGadgetClasseSet(Set<String> gadgetClasseSet)
	{

		if ((null != classToLoad) && (null != gadgetClasseSet))
		{
			try
			{
				// Adds the built-in names to the caller's set in place, so the implementation
				// always gets at least the built-in list, even when updateGadgetClassSet supplies
				// the set.
				gadgetClasseSet.addAll(getGadgetClassesSet());
				Method method = classToLoad.getDeclaredMethod("setGadgetClasseSet", Set.class);
				method.invoke(null, gadgetClasseSet);
			}
			catch (Exception ex)
			{
				oLog.error(ex);
			}
		}
	}

	
	public void updateGadgetClassSet(PRThread prThread)
	{
		Set<String> gadgetClasseSetFromLP = new HashSet<String>();
		try
		{
			// The query result lands in the page named gadgetClasses, and the list is read from
			// its first result row. A missing page or property throws, and the catch below then
			// leaves everything unchanged.
			ClipboardPage resultsPage = prThread.createPage("System-DeserializationInformation", "gadgetClasses");
			String sql = "SELECT pzPVStream AS \"pzPVStream\" from {CLASS:System-DeserializationInformation}  WHERE  pxObjClass = 'System-DeserializationInformation' AND pxInsName = 'DEFAULT'";
			prThread.getDatabase().executeRDB(sql, resultsPage);
			
			ClipboardProperty gadgetClassesList = resultsPage.getProperty("gadgetClasses.pxResults(1).pyGadgetClassList");
			Iterator<ClipboardProperty> iter = gadgetClassesList.iterator();
			while(iter.hasNext())
			{
				ClipboardPage classPage = iter.next().getPageValue();
				gadgetClasseSetFromLP.add(classPage.getString("pyGadgetClass"));
			}
			if(logSecurityEvent)
			{
				Map<String, String> customFlds = new HashedMap();
				String addedClasses = "";
				for(String className:gadgetClasseSetFromLP)
				{
					// Example: with currentSet {A, B} and a new load {B, C}, addedClasses becomes
					// "C, " and removedClasses becomes "A, ". The trailing ", " is cut when each
					// is stored.
					addedClasses = !currentSet.contains(className)?addedClasses +className+", ":addedClasses;
				}
				String removedClasses = "";
				for(String className:currentSet)
				{
					removedClasses = !gadgetClasseSetFromLP.contains(className)?removedClasses +className+", ":removedClasses;
				}
				
				if(!addedClasses.isEmpty())
					{
						customFlds.put("addedClasses",addedClasses.substring(0, addedClasses.length() - 2));	
					}
				if(!removedClasses.isEmpty())
					{
						customFlds.put("removedClasses",removedClasses.substring(0, removedClasses.length() - 2));	
					}
				// No event is logged when the load matches the previous set.
				if(!customFlds.isEmpty())
					{
						SecurityEventLogger.getInstance().logDefaultEvent(prThread.getPublicAPI(), "Security administration event",
								"Blacklist gadget classes updated", "Success", null, customFlds);
					}
				// The flag is cleared after one diff, so only the first update after
				// setLogSecurityEvent(true) reports changes.
				setLogSecurityEvent(false);
			}
			// currentSet is replaced only after a load succeeds, so a failed query keeps the old
			// set for the next comparison.
			currentSet.clear();
			currentSet.addAll(gadgetClasseSetFromLP);
		}
		catch (Exception e)
		{
			oLog.error(e);
			// Returning here skips setGadgetClasseSet, so the implementation keeps its earlier
			// list.
			return;
		}
		setGadgetClasseSet(gadgetClasseSetFromLP);
	}
	

	/**
	 * Builds a new set on every call, so callers can add to it without affecting later calls.
	 */
	private Set<String> getGadgetClassesSet()
	{
		// Built-in list of known deserialization gadget classes
		Set<String> gadgetClassesSet = new HashSet<String>();
		gadgetClassesSet.add("org.apache.commons.collections.functors.InvokerTransformer");
		gadgetClassesSet.add("org.apache.commons.collections.functors.InstantiateTransformer");
		gadgetClassesSet.add("org.apache.commons.collections4.functors.InvokerTransformer");
		gadgetClassesSet.add("org.apache.commons.collections4.functors.InstantiateTransformer");
		gadgetClassesSet.add("org.codehaus.groovy.runtime.ConvertedClosure");
		gadgetClassesSet.add("org.codehaus.groovy.runtime.MethodClosure");
		gadgetClassesSet.add("org.springframework.beans.factory.ObjectFactory");
		gadgetClassesSet.add("com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl");
		gadgetClassesSet.add("org.apache.xalan.xsltc.trax.TemplatesImpl");
		return gadgetClassesSet;
	}

	/**
	 * On spec 1.8 the update number is parsed from java.version: "1.8.0_161" splits on dots to
	 * "0_161", then on '_' to 161. A version without that shape throws, and the error is logged,
	 * leaving classToLoad as it was.
	 */
	private void loadTheRequiredClass()
	{
		// Only Oracle JDKs are supported: above 1.8 the java9 implementation is used, on 1.8 the java8 one,
		// in all other cases nothing is loaded
		if (getJavaVendorURL().toLowerCase().contains("oracle"))
			{
				try
				{
					// On spec version 1.8 the update number in java.version must be at least 151
					double version = Double.parseDouble(System.getProperty("java.specification.version"));
					if (Double.compare(version, 1.8) > 0)
					{
						classToLoad = Class.forName("com.lanritec.security.deserilaizationfilter.java9.PegaDeserializationFilterImpl");
					}
					else if ((Double.compare(version, 1.8) == 0)
							&& (Integer.parseInt((System.getProperty("java.version")).split("\\.")[2].split("_")[1]) >= 151))
					{
						classToLoad = Class.forName("com.lanritec.security.deserilaizationfilter.java8.PegaDeserializationFilterImpl");
					}
					else
					{
						classToLoad = null;
					}
				}
				catch (Exception ex)
				{
					oLog.error(ex);
				}
			}
		else
		{
			classToLoad = null;
		}
	}

	/**
	 * Package-private and non-final, so a subclass can supply a different vendor URL.
	 */
	@VisibleForTesting
	String getJavaVendorURL()
	{
		return System.getProperty("java.vendor.url");
	}

	@VisibleForTesting
	Class getClassToLoad()
	{
		return classToLoad;
	}

	/**
	 * logSecurityEvent is volatile, so updateGadgetClassSet sees the new value without taking this
	 * lock.
	 */
	public synchronized static void setLogSecurityEvent(boolean flag)
	{
		logSecurityEvent = flag;
	}
}
