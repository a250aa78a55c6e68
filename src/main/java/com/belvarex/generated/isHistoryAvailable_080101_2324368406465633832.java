/*
 * Decides whether a history entry should be written for a given history class. It first consults
 * the system-wide FilterHistory setting, and otherwise asks the ObtainValue library function for
 * FilterHistory on a page of that class. The worker prefers the current step page and creates a
 * fresh page only when the step page is missing or of another class. The private obtainValue
 * helper links to ObtainValue once through a bootstrap handler and keeps the link, or its error,
 * in static slots of this class's own nested Linkage class. Linking cost and failures therefore
 * surface on the first call that reaches the class check.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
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

//
// Implementation of the Function rule:  pega::procom::pegaprocomutilities.isHistoryAvailable
//
public class isHistoryAvailable_080101_2324368406465633832 extends com.belvarex.generated.pega_procom_pegaprocomutilities implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        // Slots 1 to 3 must all be Strings. Slot 1 is the history class name, and an empty string
        // there skips the page lookup entirely.
        pzReturnValue = isHistoryAvailable08_01_01((PublicAPI)aParams[0] , (java.lang.String)aParams[1] , (java.lang.String)aParams[2] , (java.lang.String)aParams[3]);
        return pzReturnValue;        
    }

    /**
     * Outcome table: WRITE_ALL gives true and WRITE_NONE gives false. Any other setting with a
     * non-empty class name gives the ObtainValue answer, and any other setting with an empty class
     * name gives true.
     */
    public static final boolean isHistoryAvailable08_01_01(PublicAPI tools, String historyClassName, String historyFieldName, String historyFieldValue)
    {
          String strFilterHistory = ((PegaAPI)tools).getSystemSettings().get("Pega-ProCom", "FilterHistory");

          // Only the exact upper-case text ends the method here; any other spelling is treated as
          // an ordinary setting. A null setting throws at this line.
          if (strFilterHistory.equals("WRITE_ALL")) return true;
          // Tested after WRITE_ALL, so the first matching value wins and the class-based lookup
          // never runs for either fixed mode.
          if (strFilterHistory.equals("WRITE_NONE")) return false;

          // length() is used, so a null class name throws here, while an empty one goes straight
          // to the default true.
          if (historyClassName.length() > 0)
          {
            // The current step page is reused when it already has the wanted class, which avoids
            // creating a page on every call.
            ClipboardPage stepPage = tools.getStepPage();

            // The class match is an exact, case-sensitive string comparison. Example:
            // historyClassName X with a step page of class X reuses it, while a step page of class
            // Y or of class x leads to a new page.
            if (stepPage == null || !stepPage.getString(".pxObjClass").equals(historyClassName))
            {
              // The page is created only for this lookup and passed straight to ObtainValue. It is
              // built from the class name and an empty second argument.
              stepPage = tools.createPage(historyClassName, "");    
            }            

            // The first call finds slot 0 empty. It fetches the linkFunction handle (cached in
            // slot 1) and invokes it with a lookup, the name ObtainValue, the exact method type,
            // and two descriptor strings. It accepts only a CallSite whose target type equals that
            // method type. compareAndSet keeps whichever result was stored first, so concurrent
            // first calls agree. A stored LinkageError is rethrown on every later call, and
            // checked exceptions from the target pass through unchecked.
            String retVal = obtainValue(tools, stepPage, "FilterHistory", historyFieldValue, true);
            // The result is matched ignoring case, so True or TRUE allows writing. Any other
            // non-null text, including yes or an empty string, denies it.
            if (retVal.equalsIgnoreCase("true")) return true;
            else return false;
          }

          // Reached only for an empty class name under a setting other than the two fixed values,
          // so no class means history is written.
          return true;
    }
    
    private static final String[] pzMetadataString = {"isHistoryAvailable", "RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES ISHISTORYAVAILABLE #20180713T132452.845 GMT", "08-01-01", "20180713T132452.845 GMT", "Pega-ProCom", "Final"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        // The same static array is returned on every call; callers do not get a copy.
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns a new array of element 4 and then element 2 of the metadata, built on every
        // call.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }
    // Calls the ObtainValue library function, linking it once through an invokedynamic bootstrap
    private static java.lang.String obtainValue(PublicAPI tools,ClipboardPage laParam1,java.lang.String laParam2,java.lang.String laParam3,boolean laParam4) {try {        Linkage linked = Linkage.cells.get(0);        if (linked == null)            try {                    linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);            } catch (LinkageError x) {                linked = Linkage.keep(0, null, x);            }        return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(tools, laParam1, laParam2, laParam3, laParam4);    } catch (Throwable th) { throw Linkage.pass(th);}}private static MethodHandle linkFunctionHandle() {        Linkage linked = Linkage.cells.get(1);        if (linked == null)            try {                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);            } catch (ReflectiveOperationException x) {                linked = Linkage.keep(1, null, Linkage.failure(x));            } catch (LinkageError x) {                linked = Linkage.keep(1, null, x);            }        return (MethodHandle) linked.get();}private static MethodType linkFunctionType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });}private static MethodType obtainValueType() { return MethodType.methodType(java.lang.String.class, new Class<?>[] { PublicAPI.class, ClipboardPage.class, String.class, String.class, boolean.class });}private static final class Linkage {static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);Linkage(Object vl, LinkageError er) {value=vl;error=er;}private final Object value;private final LinkageError error;static Linkage keep(int ix, Object vl, LinkageError er) { cells.compareAndSet(ix, null, new Linkage(vl, er)); return cells.get(ix);}Object get() { if (error != null) throw error; return value;}static private Object site(MethodHandle bsm, Object... args) { try { Object vl = bsm.invokeWithArguments(args); if (!(vl instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) vl).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return vl; } catch (Error t2) { throw t2; } catch (Throwable t2) { throw new BootstrapMethodError(t2); }}static private Object constant(MethodHandle bsm, Object... args) { try { if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args)); } catch (Error t2) { throw t2; } catch (Throwable t2) { throw new BootstrapMethodError(t2); }}static private LinkageError failure(ReflectiveOperationException x) { if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause(); LinkageError er = new IncompatibleClassChangeError(x.getMessage()); if (x instanceof IllegalAccessException) er = new IllegalAccessError(x.getMessage()); if (x instanceof NoSuchMethodException) er = new NoSuchMethodError(x.getMessage()); if (x instanceof NoSuchFieldException) er = new NoSuchFieldError(x.getMessage()); er.initCause(x.getCause() == null ? x : x.getCause()); return er;} static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T) t;}}}
