/*
 * Classifies a shape page into a task-type code by testing, in a fixed order, whether the page is
 * or inherits from a series of class names, and returning the code of the first match. invoke
 * unpacks the argument array and calls getTaskType08_01_01, which runs fifteen isOrInheritsFrom
 * helpers, one per test. On first use each helper links its own call site through bootstrapHandle
 * and Linkage.linkSite, then caches either the result or the linking error in one slot of the
 * shared Linkage.cells array so later calls reuse it. Every helper that links goes through cell 1,
 * which holds the bootstrap method handle. A page matching none of the classes gets a message
 * added and yields an empty string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Acts as a Function whose invoke receives an argument array, while the static getTaskType08_01_01
 * can also be called directly with a page.
 */
public class getTaskType_080101_6452009754702149403 extends pega_processengine_flowfua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);


    /**
     * Expects aArgs[0] to be a ClipboardPage: another type throws ClassCastException and an empty
     * array throws ArrayIndexOutOfBoundsException before any test runs. Elements after the first
     * are ignored.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        String pzReturnValue = getTaskType08_01_01((ClipboardPage)   aArgs[0]);


        return pzReturnValue;
    }



    /**
     * Test order decides the result when a page's class inherits from more than one listed name.
     * Child tests are nested inside their parent test, so they run only after the parent passed.
     * For example, a page whose class inherits from both Data-MO-Activity-SubProcess and its
     * Spinoff child fails the first two tests, passes the third, then passes the Spinoff test and
     * gets "WKBRANCH".
     */
    public static final String getTaskType08_01_01(ClipboardPage pyShapeInfo)
    {



        // Stays empty only when every top-level test fails, so an empty result marks an
        // unsupported page.
        String taskType = "" ;
        // Every test passes a null PublicAPI, which invokeExact hands to the linked target as it
        // is.
        if (isOrInheritsFrom0((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-Utility"))
        {
             taskType = "TASK" ;
        }
        else if (isOrInheritsFrom1((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-Integrator"))
        {
             taskType = "RULECONNECT" ;
        }
        else if (isOrInheritsFrom2((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-SubProcess"))
        {
            // Spinoff is tested before SplitForEach, and a sub-process matching neither becomes
            // "FLOW".
            if (isOrInheritsFrom3((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-SubProcess-Spinoff"))
            {
                 taskType = "WKBRANCH" ;
            }
            else if (isOrInheritsFrom4((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-SubProcess-SplitForEach"))
            {
                 taskType = "SPLITFOREACH" ;
            }
            else 
            {
                 taskType = "FLOW" ;
            }

        }
        else if (isOrInheritsFrom5((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-Assignment"))
        {
            // Only the Invoke subtype gives a different code. WorkList, WorkBasket and any other
            // assignment all yield "ASSIGNMENT", so the WorkList and WorkBasket tests affect which
            // call sites get linked, not the result.
            if (isOrInheritsFrom6((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-Assignment-Invoke"))
            {
                 taskType = "INVOKE" ;
            }
            else if (isOrInheritsFrom7((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-Assignment-WorkList"))
            {
                 taskType = "ASSIGNMENT" ;
            }
            else if (isOrInheritsFrom8((PublicAPI) null, pyShapeInfo, "Data-MO-Activity-Assignment-WorkBasket"))
            {
                 taskType = "ASSIGNMENT" ;
            }
            else 
            {
                 taskType = "ASSIGNMENT" ;
            }

        }
        else if (isOrInheritsFrom9((PublicAPI) null, pyShapeInfo, "Data-MO-Event-Start"))
        {
             // Events are tested only after every activity test has failed, so a class inheriting
             // from both an activity and an event name gets the activity code.
             taskType = "FLOWSTART" ;
        }
        else if (isOrInheritsFrom10((PublicAPI) null, pyShapeInfo, "Data-MO-Event-End"))
        {
             taskType = "FLOWEND" ;
        }
        else if (isOrInheritsFrom11((PublicAPI) null, pyShapeInfo, "Data-MO-Gateway-DataXOR"))
        {
             // DataXOR and Freeform gateways both map to "FORK", but each has its own cached call
             // site.
             taskType = "FORK" ;
        }
        else if (isOrInheritsFrom12((PublicAPI) null, pyShapeInfo, "Data-MO-Gateway-Freeform"))
        {
             taskType = "FORK" ;
        }
        else if (isOrInheritsFrom13((PublicAPI) null, pyShapeInfo, "Data-MO-Gateway-Decision"))
        {
             taskType = "DECISION" ;
        }
        else if (isOrInheritsFrom14((PublicAPI) null, pyShapeInfo, "Data-MO-Container-SplitJoin"))
        {
             taskType = "SPLIT" ;
        }
        else 
        {
            // Records a message under pyMessageLabel on the page itself, made of
            // "NotSupportedYet", a tab and the page's class name; for class Data-MO-Foo the text
            // is "NotSupportedYet\tData-MO-Foo". No exception is thrown and the empty string is
            // returned.
            pyShapeInfo.addMessage(new StringBuilder("NotSupportedYet\t").append(pyShapeInfo.getClassName()).toString(), "pyMessageLabel");
        }
        return taskType ;
    }

    /**
     * getRuleSetForUnqualifiedVersion reads positions 4 and 2 of this array, so reordering entries
     * changes its result.
     */
    private static final String[] pzMetadataString = 
    {
        "getTaskType", 
        "RULE-UTILITY-FUNCTION FLOWFUA GETTASKTYPE #20180713T133137.743 GMT", 
        "08-01-01", 
        "20180713T133137.743 GMT", 
        "Pega-ProcessEngine", 
        "Final"
    };

    public final String[] pzGetMetaData()
    {
        // Returns the shared array itself, so a caller that writes into it also changes what later
        // calls and getRuleSetForUnqualifiedVersion see.
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array on every call, with entry 4 first and entry 2 second.
        return (new String[] {pzMetadataString[4], pzMetadataString[2]});
    }


    /**
     * Cell 0 caches this test's call site. The other tests use cells 2 to 15 because cell 1
     * belongs to bootstrapHandle. Linking passes a lookup, the target name, the call-site type and
     * two strings naming the library and the signature.
     */
    private static boolean isOrInheritsFrom0(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(0);
        // Two threads may both see null and both link; keep stores only the first result, and both
        // threads then use that stored Linkage.
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(0, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               // Catching LinkageError also caches two other failures: those from linkSite, which
               // wraps non-Error throwables in BootstrapMethodError, and an error already cached
               // in the bootstrap cell, which get() rethrows. From then on every call rethrows
               // that same error. Other Errors are not caught, leave the cell empty and allow a
               // retry on the next call.
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(0, null, error);
           }
        }
        try {
           // get() throws the cached LinkageError here instead of returning. invokeExact needs the
           // static types to match callSiteType exactly, both the three argument types and the
           // boolean cast; changing either throws WrongMethodTypeException at run time.
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           // pass rethrows the original throwable unchanged, checked exceptions included, without
           // wrapping. The throw keyword only lets the compiler see that the method ends here.
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }
   /**
    * Looks up the static linkFunction method of IdyLibraryCallLinkageHandler with type linkerType,
    * and caches the handle or the error in cell 1 so the lookup happens once for all helpers.
    */
   private static MethodHandle bootstrapHandle() {
        getTaskType_080101_6452009754702149403.Linkage linked=getTaskType_080101_6452009754702149403.Linkage.cells.get(1);
        if(linked==null) {try {
           // A Linkage holds only a LinkageError, so failure converts a
           // ReflectiveOperationException into the matching LinkageError before it is stored.
           linked=getTaskType_080101_6452009754702149403.Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", getTaskType_080101_6452009754702149403.linkerType()), null);
               }catch (ReflectiveOperationException error) {linked=getTaskType_080101_6452009754702149403.Linkage.keep(1, null, getTaskType_080101_6452009754702149403.Linkage.failure(error));}catch (LinkageError error) {linked=getTaskType_080101_6452009754702149403.Linkage.keep(1, null, error);}}
        // Throws the cached error if the lookup failed; the calling helper catches it and caches
        // it in its own cell as well.
        return (MethodHandle)linked.get();
        }
	/**
	 * Bootstrap signature: lookup, name, call-site type and trailing arguments, returning a
	 * CallSite.
	 */
	private static MethodType linkerType() {return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class);}
	/**
	 * Must agree with the helpers' parameter lists and casts, and with the check in linkSite,
	 * which rejects a call site whose target type differs from this one.
	 */
	private static MethodType callSiteType() {return MethodType.methodType(boolean.class,PublicAPI.class,ClipboardPage.class,String.class);}

    /**
     * Same scheme as isOrInheritsFrom0 but cached in cell 2; it runs only after the Utility test
     * fails.
     */
    private static boolean isOrInheritsFrom1(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(2);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(2, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(2, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom2(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(3);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(3, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(3, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    /**
     * Cached in cell 4 and reached only inside the sub-process branch, so a page outside that
     * branch never links this site.
     */
    private static boolean isOrInheritsFrom3(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(4);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(4, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(4, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom4(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(5);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(5, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(5, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom5(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(6);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(6, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(6, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    /**
     * Cached in cell 7; reached only after the assignment test passes.
     */
    private static boolean isOrInheritsFrom6(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(7);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(7, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(7, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom7(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(8);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(8, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(8, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom8(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(9);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(9, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(9, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    /**
     * Cached in cell 10; runs only after all four activity tests fail.
     */
    private static boolean isOrInheritsFrom9(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(10);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(10, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(10, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom10(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(11);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(11, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(11, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom11(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(12);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(12, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(12, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom12(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(13);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(13, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(13, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    private static boolean isOrInheritsFrom13(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(14);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(14, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(14, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }

    /**
     * Uses cell 15, the last slot of the 16-cell array, so another test would need the array
     * enlarged.
     */
    private static boolean isOrInheritsFrom14(PublicAPI pzThis, ClipboardPage page, String className) {
        getTaskType_080101_6452009754702149403.Linkage linked = getTaskType_080101_6452009754702149403.Linkage.cells.get(15);
        if( linked == null ) {
           try {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(15, getTaskType_080101_6452009754702149403.Linkage.linkSite(getTaskType_080101_6452009754702149403.bootstrapHandle(),
                     MethodHandles.lookup(), "isOrInheritsFrom", getTaskType_080101_6452009754702149403.callSiteType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
           } catch( LinkageError error ) {
               linked = getTaskType_080101_6452009754702149403.Linkage.keep(15, null, error);
           }
        }
        try {
           return (boolean)((CallSite)linked.get()).getTarget().invokeExact(pzThis,page,className);
        } catch (Throwable thrown) {
           throw getTaskType_080101_6452009754702149403.Linkage.pass(thrown);
        }
     }
   
     /**
      * Holds one linking outcome per cell, either a value or a LinkageError, together with the
      * static helpers that create, store and rethrow these outcomes.
      */
     private static final class Linkage{
        /**
         * Size 16 covers cells 0 to 15, fifteen call sites plus the bootstrap handle; an index of
         * 16 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(16);
        /**
         * Null when error is set; otherwise the CallSite or MethodHandle that was produced.
         */
        final Object value;
        /**
         * When non-null, get() throws it instead of returning value.
         */
        final LinkageError error;
        Linkage(final Object value,final LinkageError error){this.value=value;this.error=error;}
        /**
         * compareAndSet fills only an empty cell, so the first stored outcome wins and is never
         * replaced, even when it is a failure. The method returns whatever the cell holds, which
         * may be another thread's Linkage rather than the new one.
         */
        static Linkage keep(final int cell,final Object value,final LinkageError error){cells.compareAndSet(cell,null,new Linkage(value,error));return cells.get(cell);}
        /**
         * Rethrowing the same stored error makes a failed link fail the same way on every call
         * without another linking attempt.
         */
        Object get(){if(error!=null){throw error;}return value;}
        /**
         * Calls the bootstrap handle with the arguments in the given order and rejects a result
         * that is not a CallSite.
         */
        static Object linkSite(MethodHandle bootstrap,final Object... arguments){try{final Object made=bootstrap.invokeWithArguments(arguments);if(!(made instanceof CallSite)){throw new ClassCastException();}
        // arguments[2] is the expected call-site MethodType; a mismatch would only make
        // invokeExact fail later, so it is rejected here at link time.
        if(!((CallSite)made).getTarget().type().equals(arguments[2])){throw new WrongMethodTypeException();}
        // Errors pass through unchanged. Any other throwable, including the ClassCastException and
        // WrongMethodTypeException thrown above, becomes a BootstrapMethodError, a LinkageError
        // that the helpers can cache.
        return made;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
        static Object constant(MethodHandle bootstrap,final Object... arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the kind of error
         * is chosen from the exception class.
         */
        static LinkageError failure(final ReflectiveOperationException t){if(t.getCause() instanceof LinkageError){return(LinkageError)t.getCause();}
        // For example, a NoSuchMethodException becomes a NoSuchMethodError with the same message.
        // A ReflectiveOperationException matching none of the three checks, such as
        // ClassNotFoundException, becomes IncompatibleClassChangeError.
        LinkageError e=new IncompatibleClassChangeError(t.getMessage());if(t instanceof IllegalAccessException){e=new IllegalAccessError(t.getMessage());}
        if(t instanceof NoSuchMethodException){e=new NoSuchMethodError(t.getMessage());}
        if(t instanceof NoSuchFieldException){e=new NoSuchFieldError(t.getMessage());}
        // The new error's cause is the exception's own cause when it has one, otherwise the
        // exception itself.
        e.initCause(t.getCause()==null?t:t.getCause());return e;}
        /**
         * At each call T is inferred as RuntimeException, so a checked throwable passes the
         * compiler. The cast is erased, so the original object is thrown unchanged, and the method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")static <T extends Throwable> RuntimeException pass(final Throwable t)throws T{throw (T)t;}}
    }
