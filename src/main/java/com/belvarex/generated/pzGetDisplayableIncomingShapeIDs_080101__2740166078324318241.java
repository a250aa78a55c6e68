/*
 * Collects the IDs of displayable flow shapes that lead into a named task, looking further back
 * past sources that are not displayable. The invoke entry unpacks a page and a task name and
 * passes them to the static search. The search reads the model process's connector list and shape
 * list from that page. While it runs, it writes a considered mark on connector pages, and that
 * mark decides whether a connector is followed now or passed over for another connector from the
 * same shape. Two helper calls, a class-membership test and a task-type lookup, go through call
 * sites that the nested Linkage class links on first use and caches.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241 extends pega_processengine_flowutilities
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowutilities.class);

  /**
   * Expects a ClipboardPage at index 0 and a String at index 1; other types fail with
   * ClassCastException before any search work starts.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    Vector pzReturnValue = pzGetDisplayableIncomingShapeIDs08_01_01((ClipboardPage)aArgs[0], (String)aArgs[1]);

    return pzReturnValue;
  }

  /**
   * Returns null, not an empty Vector, when the generate version is below 4.2, so callers must
   * tell the two apart. Otherwise source shape IDs are listed in connector order, and a shape is
   * added once for each qualifying connector, so duplicates are kept.
   */
  public static final Vector pzGetDisplayableIncomingShapeIDs08_01_01(ClipboardPage flowDefinitionPage, String taskName)
  {
    // Example: a version of 4.1 returns null at once, while 4.2 or higher enters the connector
    // walk.
    if (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble() >= 4.2D)
    {
      ClipboardProperty pyConnectors = flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors");
      ClipboardPage pg_ModelProcess = flowDefinitionPage.getProperty(".pyModelProcess").getPageValue();
      // The outer iterator walks every connector in the model process; each candidate below opens
      // a second, independent iterator over the same list.
      Iterator it = pyConnectors.iterator();
      Vector incomingTasks = new Vector();
      ClipboardPage pg_Connector = null;
// Target of the continue that drops a connector once another open connector from the same source
// has been found.
nextConnector: 
      while (it.hasNext())
      {
        ClipboardProperty cpConnector = (ClipboardProperty)it.next();
        pg_Connector = cpConnector.getPageValue();
        String connID = pg_Connector.getString(".pyMOId");
        String strTo = pg_Connector.getString(".pyTo");
        // Only connectors that end at taskName matter; all others fall through to the next
        // iteration.
        if (strTo.equals(taskName))
        {
          String strFrom = pg_Connector.getString(".pyFrom");
          // An empty source, or a source with no matching pyShapes entry, leaves no shape to
          // report, so the connector is skipped.
          if (strFrom.equals(""))
          {
            continue;
          }
          ClipboardProperty cpFrom = pg_ModelProcess.getIfPresent(new StringBuilder().append(".pyShapes(").append(strFrom).append(")").toString());

          if (cpFrom == null)
          {
            continue;
          }
          // Connectors that are already marked are skipped here.
          boolean pgConsidered = pg_Connector.getProperty(".pyConsidered").toBoolean();
          if (pgConsidered)
          {
            continue;
          }
          String conditionType = pg_Connector.getString(".pyConditionType");
          // Action connectors bypass this block and are followed at once. Any other condition type
          // first marks itself, then checks whether another open connector leaves the same source.
          if (!(conditionType.equals("Action")))
          {
            // The mark is set whether or not this connector goes on to be followed.
            pg_Connector.putString("pyConsidered", "true");
            boolean last = true;
            Iterator iIt = pyConnectors.iterator();
            ClipboardProperty iConnector;
            ClipboardPage iPgConnector;
            String iConnID;
            String iFrom;
            boolean iConsidered;
            // Example: if c2, an unmarked connector with a different ID, also leaves strFrom, last
            // turns false and this connector is dropped. Connectors from other sources, and marked
            // ones, never change last.
            while (iIt.hasNext())
            {
              iConnector = (ClipboardProperty)iIt.next();
              iPgConnector = iConnector.getPageValue();
              iConnID = iPgConnector.getString(".pyMOId");
              iFrom = iPgConnector.getString(".pyFrom");
              iConsidered = iPgConnector.getProperty(".pyConsidered").toBoolean();
              if (iConsidered)
                continue;
              // This connector's own ID is ignored. The loop keeps scanning even after last has
              // turned false.
              if (!(iConnID.equals(connID)))
              {
                if (!(iFrom.equals(strFrom)))
                  continue;
                last = false;
                continue;
              }
            }
            // Only the last unconsidered connector leaving this shape is followed
            if (!last) continue nextConnector;
          }

          ClipboardPage pgFrom = cpFrom.getPageValue();
          // A split-join source that lists this connector in its pyConnectorRefs is excluded, so
          // connectors referenced by such a container are not reported.
          if ((isOrInheritsFrom(null, pgFrom, "Data-MO-Container-SplitJoin")) && (pgFrom.getIfPresent(new StringBuilder().append(".pyConnectorRefs(").append(connID).append(")").toString()) != null))
          {
            continue;
          }
          String stepType = getTaskType(pgFrom);
          boolean bDisplayable = false;
          // An empty pyDisplayLink counts as displayable only for ASSIGNMENT steps. Every other
          // case uses the boolean value of pyDisplayLink.
          if ((pgFrom.getString(".pyDisplayLink").equals("")) && (stepType.equals("ASSIGNMENT")))
            bDisplayable = true;
          else {
            bDisplayable = pgFrom.getProperty(".pyDisplayLink").toBoolean();
          }
          if (bDisplayable)
          {
            incomingTasks.addElement(strFrom);
          }
          else
          {
            // A connector whose source equals its target is not followed further, which stops a
            // self-loop from asking again about the shape under search.
            if (pg_Connector.getString(".pyFrom").equals(pg_Connector.getString(".pyTo")))
            {
              continue;
            }
            // Shapes that pzGetDisplayableIncomingShapeIDs returns for the non-displayable source
            // are appended in the order it gives them.
            Vector callingStepsIncomingShapeIDs = pzGetDisplayableIncomingShapeIDs(flowDefinitionPage, strFrom);

            for (int i = 0; i < callingStepsIncomingShapeIDs.size(); ++i)
            {
              String cpShapeID = (String)callingStepsIncomingShapeIDs.elementAt(i);
              incomingTasks.addElement(cpShapeID);
            }
          }
        }
      }
      // An empty Vector here means that no connector into taskName qualified.
      return incomingTasks;
    }
    return null;
  }

  private static final String[] pzMetadataString = { "pzGetDisplayableIncomingShapeIDs", "RULE-UTILITY-FUNCTION FLOWUTILITIES PZGETDISPLAYABLEINCOMINGSHAPEIDS--(CLIPBOARDPAGE,STRING) #20180713T133139.140 GMT", "08-01-01", "20180713T133139.140 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a new array on each call from metadata entries 4 and 2, in that order, so those
   * positions must not move.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  /**
   * Links slot 0 on first use. A linkage failure is cached in the slot as well, so every later
   * call throws that same error instead of retrying. The bootstrap receives the lookup, the method
   * name, the expected type and two strings naming the library and the signature.
   */
  private static final boolean isOrInheritsFrom(com.lanritec.belvarex.pub.runtime.PublicAPI api, com.lanritec.belvarex.pub.clipboard.ClipboardPage page, String className)
  {
    pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage linked = (pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage)pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(0, pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null); } catch (LinkageError error) {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(0, null, error); } }
    try
    {
      // invokeExact needs the call's static types, including the primitive boolean cast, to match
      // isOrInheritsFromType exactly; a mismatch throws WrongMethodTypeException when called.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(api, page, className); } catch (Throwable thrown) {
      // Any throwable from the target, checked ones included, leaves through pass unchanged.
      throw pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.pass(thrown); }
  }

  /**
   * Slot 1 holds the shared bootstrap handle. failure turns reflective lookup errors into
   * LinkageErrors before they are cached, so every failure reaches callers the same way, through
   * get.
   */
  private static MethodHandle bootstrapHandle()
  {
    pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage linked = (pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage)pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.cells.get(1);
    if (linked == null) try {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null); } catch (ReflectiveOperationException error) {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(1, null, pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.failure(error)); } catch (LinkageError error) {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(1, null, error); }
    return (MethodHandle)linked.get();
  }

  /**
   * Must match linkFunction's declared signature, because findStatic looks the method up by this
   * exact type.
   */
  private static MethodType linkFunctionType() {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };

    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * site also compares the linked target's type with this value, so it must agree with the shape
   * of the invokeExact call.
   */
  private static MethodType isOrInheritsFromType() {
    Class[] parameters = { PublicAPI.class, ClipboardPage.class, String.class };

    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Follows the same lazy-link pattern as isOrInheritsFrom, using slot 2 and a type that takes one
   * page and returns a String.
   */
  private static final String getTaskType(com.lanritec.belvarex.pub.clipboard.ClipboardPage page)
  {
    pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage linked = (pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage)pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(2, pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getTaskType", getTaskTypeType(), "pega_processengine_flowfua", "getTaskType--(ClipboardPage)"), null); } catch (LinkageError error) {
        linked = pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.keep(2, null, error); } }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(page); } catch (Throwable thrown) {
      throw pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage.pass(thrown); }
  }

  private static MethodType getTaskTypeType() {
    Class[] parameters = { ClipboardPage.class };

    return MethodType.methodType(String.class, parameters);
  }

  // Lazily linked call sites, cached per slot together with any linkage failure
  private static final class Linkage
  {
    /**
     * Slot 0 holds the class test, slot 1 the bootstrap handle and slot 2 the task-type lookup.
     * keep fills each slot at most once.
     */
    static final AtomicReferenceArray<pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * If two threads race, compareAndSet stores only the first Linkage and both threads get that
     * one back, so all callers share one outcome.
     */
    static pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage(value, error));
      return (pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241.Linkage)cells.get(cell);
    }

    /**
     * A failed slot throws its cached error again on every call.
     */
    Object get() {
      if (this.error != null) throw this.error;
      return this.value; }

    /**
     * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
     * has a different type, is rejected. Errors pass through unchanged; any other throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try { Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!(((CallSite)made).getTarget().type().equals(arguments[2])))
          throw new WrongMethodTypeException();
        return made; } catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup. Its result then
     * passes through an identity handle for the class in arguments[2], which checks it and
     * converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try { if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception. A cause that is already a LinkageError is returned unchanged, and kinds not
     * listed here fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
      return error;
    }

    // Rethrows any throwable without declaring it
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
