package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Prevents loading certain java classes in multi tenant,
 * based on class name.
 *
 */
public final class PRMultiTenantJavaRestrictions
{
    public static final String COPYRIGHT = "Copyright (c) 2014  Acme Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: PRMultiTenantJavaRestrictions.java 0 2019-10-10 14:59:03Z - $");



     /**
      * These entries are prefixes, so "java.lang." also covers its subpackages; the restricted
      * list below narrows them.
      */
     static private final String[] allowedPackages =
        { "java.lang.", // prohibited classes w/in lang package are checked below
                "java.math.",
                "java.text.",
                "java.time.",
                "java.util.",
                "com.lanritec.belvarex.pub"
        };


    /**
     * Some entries have no trailing dot, so they also match any name that starts with the same
     * text.
     */
    static private final String[] restrictedPackages =
         {"java.lang.reflect.",
          "java.lang.instrument",
          "java.lang.invoke",
          "java.lang.management",
          "java.util.zip",
          "java.util.jar"
         };

    static private final List<String> allowedClasses;
    static
    {
	    allowedClasses = new ArrayList<String>();
	    allowedClasses.add("java.io.PrintStream");
	    allowedClasses.add("com.lanritec.ibm.icu.math.BigDecimal"); // outside the allowed packages, but must allow this one
    }

    static private final List<String> restrictedClasses = new ArrayList<String>();
    static
    {
        //java.lang
	    restrictedClasses.add("java.lang.ClassLoader");
	    restrictedClasses.add("java.lang.Class");
        restrictedClasses.add("java.lang.SecurityManager");
        restrictedClasses.add("java.lang.Runtime");
        restrictedClasses.add("java.lang.Process");
        restrictedClasses.add("java.lang.Thread");
        restrictedClasses.add("java.lang.Runnable");
        //more sensitive
        restrictedClasses.add("java.lang.Compiler");
        restrictedClasses.add("java.lang.ThreadLocal");
        restrictedClasses.add("java.lang.ProcessBuilder");
        //java.util
        restrictedClasses.add("java.util.Timer");
        restrictedClasses.add("java.util.TimerTask");
        //java.util.concurrent
        restrictedClasses.add("java.util.concurrent.Executors");
        restrictedClasses.add("java.util.concurrent.ThreadPoolExecutor");
        restrictedClasses.add("java.util.concurrent.ScheduledThreadPoolExecutor");
        restrictedClasses.add("java.util.concurrent.ForkJoinPool");
        restrictedClasses.add("java.util.concurrent.ForkJoinTask");
        restrictedClasses.add("java.util.concurrent.RecursiveTask");
        restrictedClasses.add("java.util.concurrent.RecursiveAction");
        restrictedClasses.add("java.util.concurrent.CountedCompleter");
        restrictedClasses.add("java.util.concurrent.CompletableFuture");

	restrictedClasses.add("com.lanritec.apache.log4j.Appender");
	restrictedClasses.add("com.lanritec.apache.log4j.AsyncAppender");
	restrictedClasses.add("com.lanritec.apache.log4j.spi.AppenderAttachable");
	restrictedClasses.add("com.lanritec.belvarex.priv.PegaAPI");
	restrictedClasses.add("com.lanritec.belvarex.priv.context.web.SnoopUtils");
	restrictedClasses.add("com.lanritec.belvarex.priv.context.JNDIEnvironment");

    }

     /**
     * @param aClassName
     * @return boolean
     *         -- true if the class may be loaded. false if not
     */
    public static boolean canLoadClass(String aClassName)
    {
	    // A class in an allowed package is loaded unless it is listed as restricted; inside a
	    // restricted subpackage it must be explicitly allowed. Outside the allowed packages it
	    // must be explicitly allowed.
	    if (isAllowedPackage(aClassName))
	    {
            //if the class resides in a restricted package, only allow verified classes
            if (isRestrictedPackage(aClassName))
            {
                return isAllowedClass(aClassName);
            }
            //else (the class does not reside in a restricted package), do not allow restricted classes
            else
            {
                return !isRestrictedClass(aClassName);
            }
	    }
        //else (the class is not in an allowed package), only allow verified classes
	    else
	    {
            return isAllowedClass(aClassName);
	    }
    }

    /**
     * @param aClassName
     * @return boolean
     *         -- true if restricted package name. false if not
     */
    private static final boolean isRestrictedPackage(String aClassName)
    {
        boolean result = false;

        for (String packageName : restrictedPackages)
        {
            if (aClassName.startsWith(packageName))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @param aClassName
     * @return boolean
     *         -- true if allowed package name. false if not
     */
    private static final boolean isAllowedPackage(String aClassName)
    {
        boolean result = false;

        for (String packageName : allowedPackages)
        {
            if (aClassName.startsWith(packageName))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @param aClassName
     * @return boolean
     *         -- true if restricted class name. false if not
     */
    private static final boolean isRestrictedClass(String aClassName)
    {
	    boolean result = false;
	    // This is an exact name match, so nested or array class names are not matched by their
	    // outer class's entry.
	    result = restrictedClasses.contains(aClassName);
	    return result;
	}

    /**
    *
    * @param aClassName
    * @return boolean
    *         -- true if verified class name. false if not
    */
   protected static final boolean isAllowedClass(String  aClassName)
   {
       boolean result = false;
       result = allowedClasses.contains(aClassName);
       return result;
   }

};
