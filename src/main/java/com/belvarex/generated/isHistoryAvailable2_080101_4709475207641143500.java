/*
 * Decides whether a history entry should be written for a work page. It first consults the
 * system-wide FilterHistory setting and otherwise asks the ObtainValue library function for
 * FilterHistory on that page. invoke unpacks a PublicAPI, a page and two strings by position, and
 * the worker reads the setting, stops early on WRITE_ALL or WRITE_NONE, and only then calls the
 * private obtainValue helper. That helper links to ObtainValue lazily through a bootstrap handler.
 * It caches the link, or the link error, in static slots of its nested Linkage class, so the cost
 * and any failure of linking fall on the first call that needs it.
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
// Implementation of the Function rule:  pega::procom::pegaprocomutilities.isHistoryAvailable2
//
public class isHistoryAvailable2_080101_4709475207641143500 extends com.belvarex.generated.pega_procom_pegaprocomutilities implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);

    /**
     * Invoke an instance of the rule
     */
    public Object invoke(Object[] aParams) throws Exception
    {
        boolean pzReturnValue = false;
        
        // Slot 1 must be a ClipboardPage or null. A null page is accepted and leads to the default
        // answer of true once the setting check has passed.
        pzReturnValue = isHistoryAvailable208_01_01((PublicAPI)aParams[0] , (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aParams[1] , (java.lang.String)aParams[2] , (java.lang.String)aParams[3]);
          return pzReturnValue;        
    }

    /**
     * Outcome table: WRITE_ALL gives true. WRITE_NONE gives false. Any other setting with a page
     * gives the ObtainValue answer, and any other setting without a page gives true.
     */
    public static final boolean isHistoryAvailable208_01_01
    (
          PublicAPI tools, 
          ClipboardPage workPage, 
          String historyFieldName, 
          String historyFieldValue
    )
    {

          // Local Variables
          String strFilterHistory = ((PegaAPI)tools).getSystemSettings().get("Pega-ProCom", "FilterHistory");

          // The setting is compared with equals, so only the exact upper-case values end the
          // method early; write_all falls through to the page check. A null setting throws here,
          // before either branch is taken.
          if (strFilterHistory.equals("WRITE_ALL")) return true;
          // Checked only after WRITE_ALL, so the two values can never both apply; the first match
          // decides.
          if (strFilterHistory.equals("WRITE_NONE")) return false;

          // The page matters only when the setting is neither value. The ObtainValue lookup is
          // skipped entirely for the two fixed modes.
          if (workPage != null)
          {
            // On the first call, slot 0 of Linkage.cells is empty. The helper then resolves
            // IdyLibraryCallLinkageHandler.linkFunction (cached in slot 1) and runs it with a
            // lookup, the name ObtainValue, the type (PublicAPI, ClipboardPage, String, String,
            // boolean) returning String, and two descriptor strings. It keeps the result only if
            // that is a CallSite whose target has exactly that type. compareAndSet stores the
            // first result, so racing threads share one link. A LinkageError, including wrapped
            // bootstrap failures, is stored as well and rethrown on every later call.
            String retVal = obtainValue(tools, workPage, "FilterHistory", historyFieldValue, true);
            // The answer is compared ignoring case, so true, TRUE and True allow writing. False,
            // an empty string or any other text denies it, and a null answer would throw.
            if (retVal.equalsIgnoreCase("true")) return true;
            else return false;
          }
          
          // Reached only when the setting is neither fixed value and no page was passed, so a
          // missing page defaults to writing history.
          return true;        
    }
    
    /**
     * Element 4 of this array is the ruleset name and element 2 the version string that
     * getRuleSetForUnqualifiedVersion pairs up.
     */
    private static final String[] pzMetadataString = {"isHistoryAvailable2", "RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES ISHISTORYAVAILABLE2 #20180713T132452.849 GMT", "08-01-01", "20180713T132452.849 GMT", "Pega-ProCom", "Final"};
    
    /**
     * Get Instance MetaData
     */
    public final String[] pzGetMetaData() {
        // Returns the static array itself, not a copy, on every call.
        return pzMetadataString ;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
        // A new two-element array is built on each call, ordered as element 4 and then element 2.
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }
    // Calls the ObtainValue library function, linking it once through an invokedynamic bootstrap
    private static java.lang.String obtainValue(PublicAPI tools,ClipboardPage laParam1,java.lang.String laParam2,java.lang.String laParam3,boolean laParam4) {try {        Linkage linked = Linkage.cells.get(0);        if (linked == null)            try {                    linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);            } catch (LinkageError x) {                linked = Linkage.keep(0, null, x);            }        return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(tools, laParam1, laParam2, laParam3, laParam4);    } catch (Throwable th) { throw Linkage.pass(th);}}private static MethodHandle linkFunctionHandle() {        Linkage linked = Linkage.cells.get(1);        if (linked == null)            try {                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);            } catch (ReflectiveOperationException x) {                linked = Linkage.keep(1, null, Linkage.failure(x));            } catch (LinkageError x) {                linked = Linkage.keep(1, null, x);            }        return (MethodHandle) linked.get();}private static MethodType linkFunctionType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });}private static MethodType obtainValueType() { return MethodType.methodType(java.lang.String.class, new Class<?>[] { PublicAPI.class, ClipboardPage.class, String.class, String.class, boolean.class });}private static final class Linkage {static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);Linkage(Object vl, LinkageError er) {value=vl;error=er;}private final Object value;private final LinkageError error;static Linkage keep(int ix, Object vl, LinkageError er) { cells.compareAndSet(ix, null, new Linkage(vl, er)); return cells.get(ix);}Object get() { if (error != null) throw error; return value;}static private Object site(MethodHandle bsm, Object... args) { try { Object vl = bsm.invokeWithArguments(args); if (!(vl instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) vl).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return vl; } catch (Error t2) { throw t2; } catch (Throwable t2) { throw new BootstrapMethodError(t2); }}static private Object constant(MethodHandle bsm, Object... args) { try { if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args)); } catch (Error t2) { throw t2; } catch (Throwable t2) { throw new BootstrapMethodError(t2); }}static private LinkageError failure(ReflectiveOperationException x) { if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause(); LinkageError er = new IncompatibleClassChangeError(x.getMessage()); if (x instanceof IllegalAccessException) er = new IllegalAccessError(x.getMessage()); if (x instanceof NoSuchMethodException) er = new NoSuchMethodError(x.getMessage()); if (x instanceof NoSuchFieldException) er = new NoSuchFieldError(x.getMessage()); er.initCause(x.getCause() == null ? x : x.getCause()); return er;} static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T) t;}}}
