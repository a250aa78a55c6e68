/*
 * Generates Java source text for one flow shape into the assembler's code buffer, and may then
 * register the shape's name as a caption field value. The entry method reads the shape page named
 * by the task name from the flow definition and gets its type from a linked library function. For
 * assignments it first emits a local-actions method, then for every type emits a task method
 * header followed by the type-specific body from the superclass. The calls to getTaskType and
 * quote go through call sites linked lazily on first use and cached in a shared array, one cell
 * per target.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TaskMethod_080101__7805530307806993497 extends pega_processengine_flowfua implements Function
{

 private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

 /**
  * Unpacks the generic Function arguments, which must be the assembler, a boxed Integer
  * circumstance count and the task name, in that order. A wrong type raises ClassCastException and
  * a null count fails on unboxing. It returns null because the result is the code written into the
  * assembler.
  */
 public Object invoke (Object[] aArgs) throws Exception
 {
  TaskMethod08_01_01( (FirstUseAssembler) aArgs[0], ((Integer) aArgs[1]).intValue(), (String) aArgs[2]);
  return null;
 }

 public static final void TaskMethod08_01_01(FirstUseAssembler fua, int aCircumstanceCount, String taskName)
 {
  ClipboardPage flowDefinitionPage = fua.getDefinition();
        // Get the page with the shape def, MOName, ClassName, etc....
        ClipboardProperty shapeProp = null;
        // The lookup path is built from the task name, so task Assign1 gives
        // ".pyModelProcess.pyShapes(Assign1)".
        shapeProp = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes("+taskName+")");
        ClipboardPage pyShape = shapeProp.getPageValue();
        // Resolved through the call site cached in cell 0, which is linked on the first call.
        String shapeType = getTaskType(pyShape);
        
        
        // Set by a subflow or split-for-each shape that stores its completed flow path, or by the
        // display-link check below. It decides whether the caption field value is registered at
        // the end.
        boolean bShapeNameIsFieldValue = false;
  
  // The emitted method name carries the task name and the circumstance count, so task A with count
  // 2 gives TaskLocalActions_A_circum2 and each circumstance gets its own method.
  if (shapeType.equals("ASSIGNMENT"))
  {
   // Generate the method that registers the assignment's local actions.
   fua.addCode("\tprivate boolean[] TaskLocalActions_"+taskName+"_circum"+aCircumstanceCount+"(ClipboardPage assignPage, boolean isFirstAction, boolean isFirstLocalAction)\n");
   fua.addCode("\t{\n");

   // A generate version of 5.4 or higher reads the page list pyLocalActionsPL and each page's
   // pyActionName. Lower versions read pyLocalActions as a list of plain string values.
   if (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble()>=5.4)
   {
    ClipboardProperty localActionsPL = pyShape.getProperty(".pyLocalActionsPL");
    
    Iterator<ClipboardProperty> localActionsPLi = localActionsPL.iterator();     
    ClipboardProperty localActionsP;
    while ( localActionsPLi.hasNext() )
    {
     localActionsP =  localActionsPLi.next();
     ClipboardPage localActionP = localActionsP.getPageValue();
     // Trimming makes a whitespace-only name count as empty, so it is skipped like a blank one.
     String pyActionName = localActionP.getString("pyActionName").trim();
     // skip empty local action names
     if (pyActionName.length()>0)
     {
      //Need to quote the string.
      pyActionName = quoteAction(pyActionName);
      // In the emitted code, each AddFlowAction call that returns true clears both flags, so every
      // later action in list order sees false.
      fua.addCode("\t\tif (AddFlowAction("+pyActionName+", \"LocalAction\", isFirstAction, isFirstLocalAction))\n");//Name of action, Category
      fua.addCode("\t\t{\n");
      fua.addCode("\t\t\tisFirstAction = false;\n");
      fua.addCode("\t\t\tisFirstLocalAction = false;\n");
      fua.addCode("\t\t}\n");

     }
    }
   }
   // versions before 5.4
   else
   {
    Iterator<ClipboardProperty> localActionsPL = pyShape.getProperty(".pyLocalActions").iterator();
    ClipboardProperty localActionsP;
    while ( localActionsPL.hasNext() )
    {
     localActionsP = localActionsPL.next();
     String pyActionName = localActionsP.getStringValue().trim();
     // skip empty local action names
     if (pyActionName.length()>0)
     {
      //Need to quote the string.
      pyActionName = quoteLegacyAction(pyActionName);
      fua.addCode("\t\tif (AddFlowAction("+pyActionName+", \"LocalAction\", isFirstAction, isFirstLocalAction))\n");//Name of action, Category
      fua.addCode("\t\t{\n");
      fua.addCode("\t\t\tisFirstAction = false;\n");
      fua.addCode("\t\t\tisFirstLocalAction = false;\n");
      fua.addCode("\t\t}\n");

     }
    }
   }//end  (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble()>=5.4) else

   // The generated method returns both flags in a two-element array: index 0 is isFirstAction and
   // index 1 is isFirstLocalAction.
   fua.addCode("\t\tboolean[] retParams = new boolean[2];\n");
   fua.addCode("\t\tretParams[0] = isFirstAction;\n");
   fua.addCode("\t\tretParams[1] = isFirstLocalAction;\n");
   fua.addCode("\t\treturn retParams;\n");
   
   // Closes the generated local-actions method, with a blank line before the task method emitted
   // next.
   fua.addCode("\t}\n");
   fua.addCode("\n");
  }//end if its an assignment

        ClipboardProperty storeCopyOfCompletedFlowPath = null;
        ClipboardProperty displayLink = null;

        // For assignments, a display link that is present but empty also
        // makes the shape name a field value.
       boolean bCheckDisplayLink = false;
       // May be null when the shape has no display link, which is why both uses below check for
       // null first.
       displayLink = pyShape.getIfPresent(".pyDisplayLink");
        // Only an assignment whose display link is present and equal to "" sets this flag; a
        // missing link leaves it false.
        if (shapeType.equals("ASSIGNMENT") && displayLink != null && displayLink.getStringValue().equals("")) bCheckDisplayLink = true;
        
        // Each branch writes the shared header before the type-specific body, and that order is
        // what forms the generated method.
        if (shapeType.equals("ASSIGNMENT"))
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Assignment(fua, taskName, aCircumstanceCount);
        } else if (shapeType.equals("INVOKE"))
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Invoke(fua, taskName, aCircumstanceCount);
        } else if (shapeType.equals("DECISION"))
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Decision(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("FLOW") || shapeType.equals("WKBRANCH") )
        {
            // only subflow shapes can store the completed flow path
            if (shapeType.equals("FLOW"))
            {
                // Only the subflow type reads pyStoreCompletedFlowPath here; a WKBRANCH shape
                // never sets the caption flag in this branch.
                storeCopyOfCompletedFlowPath = pyShape.getProperty(".pyStoreCompletedFlowPath");  
                if (storeCopyOfCompletedFlowPath.toBoolean())
                {
                    bShapeNameIsFieldValue = true;
                }
            }
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Flow(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("FLOWEND") )
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            // The flow-end body is the only one emitted without the circumstance count.
            Task_FlowEnd(fua, taskName);
        } else if ( shapeType.equals("FLOWSTART") )
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_FlowStart(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("FORK") )
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Fork(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("RULECONNECT") )
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            // Connector shapes and TASK shapes share the same utility body emitter.
            Task_Utility(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("SPLIT") )
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Split(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("SPLITFOREACH") )
        {
            // be sure to check pyStoreCompletedFlowPath as well as any DisplayLink property
            storeCopyOfCompletedFlowPath = pyShape.getProperty(".pyStoreCompletedFlowPath");  
            if (storeCopyOfCompletedFlowPath.toBoolean())
            {
                bShapeNameIsFieldValue = true;
            }
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_SplitForEach(fua, taskName, aCircumstanceCount);
            // Split-for-each emits two bodies in a row: the task body, then the launch-flow body.
            Task_SplitForEachLaunchFlow(fua, taskName, aCircumstanceCount);
        } else if ( shapeType.equals("TASK") )
        {
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            Task_Utility(fua, taskName, aCircumstanceCount);
        } else
        {
            // An unknown type still gets a header, then a comment naming the type and the closing
            // brace of the method that header opened.
            TaskMethodHeader(fua, taskName, aCircumstanceCount);
            fua.addCode("\t\t// UNDEFINED SHAPE: " + shapeType + "\n");
            fua.addCode("\t}\n");
            fua.addCode("\t\n");
        }
        
        // Either a display link that converts to true or the empty-link case on an assignment
        // makes the shape name a field value.
        if ( (displayLink!=null && displayLink.toBoolean() == true) || bCheckDisplayLink )
        {
            bShapeNameIsFieldValue = true;
        }
        
        if ( bShapeNameIsFieldValue )
        {
            // register the shape name as a pyCaption field value
            String sMOName = pyShape.getString(".pyMOName");
            
            // Describes a field value with class @baseclass, field pyCaption and the shape's
            // pyMOName as its value.
            HashStringMap sMap = new HashStringMap();
            sMap.putString("pxObjClass", "Rule-Obj-FieldValue");
            sMap.putString("pyClassName", "@baseclass");
            sMap.putString("pyFieldName", "pyCaption");
            sMap.putString("pyFieldValue", sMOName);
            // A DatabaseException is ignored here, so code generation finishes even if the rule
            // cannot be opened.
            try {	fua.openRule(sMap, false);	} catch (DatabaseException e) { } 
        }
  return;
 }

 /**
  * Indices 2 and 4 are read by getRuleSetForUnqualifiedVersion.
  */
 private final static String[] pzMetadataString = new String[]{   "TaskMethod",   "RULE-UTILITY-FUNCTION FLOWFUA TASKMETHOD #20180713T133139.012 GMT",   "08-01-01",   "20180713T133139.012 GMT",   "Pega-ProcessEngine",   "Final" };

 public final String[] pzGetMetaData()
 { 
  return pzMetadataString;
 }

 public static String[] getRuleSetForUnqualifiedVersion()
 { 
  // Returns the ruleset name from index 4 followed by the version from index 2.
  return new String[]{ pzMetadataString[4], pzMetadataString[2] };
 }

 private static String getTaskType(com.lanritec.belvarex.pub.clipboard.ClipboardPage arg1)
 {
  // invokeExact requires the exact (ClipboardPage)String type, which the String cast supplies. Any
  // Throwable, including a cached linkage error, is rethrown unchanged through pass.
  try { return (String) ((CallSite) getTaskType().get()).getTarget().invokeExact(arg1); } catch (Throwable e) { throw pass(e); }
 }

 // Lazily linked call sites and handles, one cell each.
 private static final AtomicReferenceArray<Linkage> linkages = new AtomicReferenceArray<>(4);

 /**
  * Holds either a resolved link or the LinkageError from resolving it. get rethrows that same
  * error on every call, so a failed link stays failed.
  */
 private static final class Linkage {

  private final Object linkage;

  private final LinkageError error;

  /**
   * compareAndSet from null means the first stored result wins. Returning the cell's current
   * content makes racing threads share that one result.
   */
  static Linkage keep(int index, Object linkage, LinkageError error) { linkages.compareAndSet(index, null, new Linkage(linkage, error)); return linkages.get(index); }

  private Linkage(Object linkage, LinkageError error) { this.linkage = linkage; this.error = error; }

  private final Object get() { if (this.error != null) throw this.error; return this.linkage; }

  static Object constant(MethodHandle bootstrap, Object ... args) { try { if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable cause) { throw new BootstrapMethodError(cause); } }

  /**
   * Calls the bootstrap with the lookup, name, type and extra arguments, and accepts only a
   * CallSite whose target type equals args[2]. Errors pass through as they are, and any other
   * throwable is wrapped in BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object ... args) { try { Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return site; } catch (Error error) { throw error; } catch (Throwable cause) { throw new BootstrapMethodError(cause); } }

  /**
   * A cause that is already a LinkageError is returned as it is. Otherwise IllegalAccessException
   * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
   * to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException cause) { if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause(); LinkageError error = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage()); if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage()); if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage()); error.initCause(cause.getCause() == null ? cause : cause.getCause()); return error; }
 }

 /**
  * The unchecked cast is erased, so a checked exception is thrown without being declared. The
  * return type lets callers write throw pass(e).
  */
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

 /**
  * Cell 1 caches the handle to the static linkFunction. A reflective failure is stored after
  * conversion by failure, and a LinkageError is stored directly.
  */
 private static MethodHandle linkFunctionHandle()
 {
  Linkage linkage = linkages.get(1);
  if (linkage == null)
  {
   try {
    linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
   } catch (ReflectiveOperationException e) {
    linkage = Linkage.keep(1, null, Linkage.failure(e));
   } catch (LinkageError error) {
    linkage = Linkage.keep(1, null, error);
   }
  }
  return (MethodHandle) linkage.get();
 }

 private static MethodType linkFunctionType()
 {
  // The linker's signature takes a lookup, a name, a MethodType and an Object array of extra
  // arguments, and returns a CallSite.
  return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
 }

 private static final MethodType getTaskTypeType = java.lang.invoke.MethodType.methodType(String.class, ClipboardPage.class);

 private static final Linkage getTaskType()
 {
  Linkage linkage = linkages.get(0);
  if (linkage == null)
  {
   try {
    // The extra arguments name a library and a signature string. A failure from linkFunctionHandle
    // arrives as a LinkageError and is cached in cell 0 as well.
    linkage = Linkage.keep( 0, Linkage.site(linkFunctionHandle(), java.lang.invoke.MethodHandles.lookup(), "getTaskType", getTaskTypeType, "pega_procom_flowfua", "getTaskType--(ClipboardPage)"), null);
   } catch (LinkageError error) {
    linkage = Linkage.keep(0, null, error);
   }
  }
  return linkage;
 }


 private static String quoteAction(String arg1)
 {
  try { return (String) ((CallSite) quoteAction().get()).getTarget().invokeExact(arg1); } catch (Throwable e) { throw pass(e); }
 }

 /**
  * The (String)String type is shared by both quote links below.
  */
 private static final MethodType quoteType = java.lang.invoke.MethodType.methodType(String.class, String.class);

 private static final Linkage quoteAction()
 {
  Linkage linkage = linkages.get(2);
  if (linkage == null)
  {
   try {
    // Cell 2 caches the quote call site used for 5.4-style action names.
    linkage = Linkage.keep( 2, Linkage.site(linkFunctionHandle(), java.lang.invoke.MethodHandles.lookup(), "quote", quoteType, "pega_rules_default", "quote--(String)"), null);
   } catch (LinkageError error) {
    linkage = Linkage.keep(2, null, error);
   }
  }
  return linkage;
 }


 private static String quoteLegacyAction(String arg1)
 {
  try { return (String) ((CallSite) quoteLegacyAction().get()).getTarget().invokeExact(arg1); } catch (Throwable e) { throw pass(e); }
 }

 private static final Linkage quoteLegacyAction()
 {
  Linkage linkage = linkages.get(3);
  if (linkage == null)
  {
   try {
    // Cell 3 is linked and cached on its own, with the same arguments as cell 2.
    linkage = Linkage.keep( 3, Linkage.site(linkFunctionHandle(), java.lang.invoke.MethodHandles.lookup(), "quote", quoteType, "pega_rules_default", "quote--(String)"), null);
   } catch (LinkageError error) {
    linkage = Linkage.keep(3, null, error);
   }
  }
  return linkage;
 }


}
