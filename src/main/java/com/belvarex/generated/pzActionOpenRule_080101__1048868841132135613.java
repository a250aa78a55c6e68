/*
 * Builds the text of an openRule client action as a bracketed, quoted array of strings. At run
 * time (pyGenJava null) the parts go straight to the thread's output stream; at assembly time they
 * go to the FirstUseAssembler taken from pyGenJava, which also receives Java source that evaluates
 * the when condition later. The call to validateRuleExistence2 is bound lazily through an
 * invokedynamic bootstrap, and the link result is cached in a small atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzActionOpenRule_080101__1048868841132135613 extends pega_uiengine_pzcontrol implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * Unpacks the seven positional arguments in the order the static method declares them; the
   * Boolean slots must be non-null or unboxing fails.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzActionOpenRule08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], ((Boolean)aArgs[2]).booleanValue(), ((Boolean)aArgs[3]).booleanValue(), ((Boolean)aArgs[4]).booleanValue(), (List)aArgs[5], (ClipboardPage)aArgs[6]);
    return null;
  }

  /**
   * For a non-navigation action with resolve type open_specific, the output is
   * ["openRule",["h","true","","e","t"], where h, e and t are the handle, element name and target.
   * A navigation action adds one more ] to close the outer array. pzActionAppendConstant and
   * pzActionAppendValue receive the assembler, which is null at run time.
   */
  public static final void pzActionOpenRule08_01_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, ClipboardPage pyGenJava)
  {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    StreamBuilderToolKit sbTools = null;
    FirstUseAssembler assembler = null;
    boolean isRunTime = true;
    if (pyGenJava != null) {
      assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
      isRunTime = false;
    }
    else {
      sbTools = (StreamBuilderToolKit)tools;
    }
    // resolveType must be non-null, because isEmpty and equals are called on it without a null
    // check.
    String handle = pgActionAPI.getString("pyHandle");
    String resolveType = pgActionAPI.getString("pyPromptResolveType");
    String condition = pgActionAPI.getString("pyWhen");

    pzActionAppendConstant("[\"openRule\",[\"", assembler);
    if(isRunTime)
     pzActionAppendConstant(handle, assembler);
    else
      pzActionAppendValue(handle, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    pzActionAppendConstant("\",\"", assembler);
    // A navigation action with an empty resolve type uses the pyOpenSpecificVersion flag.
    // Otherwise open_specific gives true, rule_resolve gives false, and any other value falls
    // through to the when condition.
    if(bIsNavigationAction && resolveType.isEmpty()){
      boolean openSpecific = pgActionAPI.getBoolean("pyOpenSpecificVersion");
      if(openSpecific)
        pzActionAppendConstant("true",assembler);
      else
        pzActionAppendConstant("false",assembler);
    }else if(resolveType.equals("open_specific"))
      pzActionAppendConstant("true", assembler);
    else if(resolveType.equals("rule_resolve"))
      pzActionAppendConstant("false", assembler);
    else{
  
      // Design-time check: it runs only while assembling, when the bDesignMode parameter is "true"
      // and a condition is set. It looks for a Rule-Obj-When named by the condition in the class
      // of the cell page's parent property. If none is found, a message is added to the cell page.
      if(!isRunTime && "true".equals(tools.getParamValue("bDesignMode")) && (condition != null) && (!("".equals(condition)))){
        // refPropName is set to .pyLabel only for the duration of the lookup and cleared to an
        // empty string afterwards.
        tools.putParamValue("refPropName",".pyLabel");
        String propClass = pzGetPropertyClass(cellPage.getParentProperty()); 
        HashStringMap instanceKeys = new HashStringMap();
        instanceKeys.putString("pxObjClass", "Rule-Obj-When");
        instanceKeys.putString("pyClassName", propClass);
        instanceKeys.putString("pyBlockName", condition);
        ClipboardPage rule = callValidateRuleExistence2(instanceKeys, null, null, null);
        if(rule == null)
        cellPage.addMessage("Validate-InvalidForPreReq"+"\t"+condition);
        tools.putParamValue("refPropName","");
      }
  
      if(isRunTime) {
        StringMap whenKeys = new HashStringMap();
        whenKeys.putString("pyBlockName", condition);
        // A null or empty condition writes false without calling evaluateWhen.
        if((condition != null) && (!("".equals(condition))) && sbTools.evaluateWhen(whenKeys)){
          sbTools.appendString("true");
        }else{
          sbTools.appendString("false");
        }
      }else {
        // Emits source that builds the same when keys and writes true or false when that code
        // later runs. The condition is placed inside a Java string literal as it is.
        assembler.addCode("\n\t\tStringMap whenKeys = new HashStringMap();");
        assembler.addCode("\n\t\twhenKeys.putString(\"pyBlockName\", \""+ condition+"\");");
        assembler.addCode("\n\t\tif(tools.evaluateWhen(whenKeys)) {");
        assembler.addCode("\n\t\t\ttools.appendString(\"true\");");
        assembler.addCode("\n\t\t} else {");
        assembler.addCode("\n\t\t\ttools.appendString(\"false\");");
        assembler.addCode("\n\t\t}");
      }
    }
    String elementName = pgActionAPI.getString("pyElementName");
    String targetElement = pgActionAPI.getString("pyTargetElement");
    String preCloseAll = UUID.randomUUID().toString();

    // The "" written here produces an empty string element between the flag and the element name.
    pzActionAppendConstant("\",\"\",\"", assembler);
    pzActionAppendValue(elementName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
    pzActionAppendConstant("\",\"", assembler);
    pzActionAppendValue(targetElement, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);  

    // The skip-conflict-check value is added as a sixth element only when present and non-empty.
    String conflictCheck = pgActionAPI.getStringIfPresent("pySkipConflictCheck");
    if(!(conflictCheck==null) && !"".equals(conflictCheck))
    {
      pzActionAppendConstant("\",\"", assembler);
      if(isRunTime)
        sbTools.appendFormatted(conflictCheck, (byte) 1); 
      else
        assembler.addCode("\n\t\ttools.appendFormatted(\""+ conflictCheck+ "\",StreamBuilder.FMT_NORMAL);");
    }
    // Closes the last quoted string and the inner array.
    pzActionAppendConstant("\"]", assembler);
    if(bIsNavigationAction)
    {
      pzActionAppendConstant("]", assembler);
    }


  }

  private static final String[] pzMetadataString = { "pzActionOpenRule", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENRULE--(CLIPBOARDPAGED2D8EBC7F29F977F1A20CFC6559990AA #20180713T133344.491 GMT", "08-01-01", "20180713T133344.491 GMT", "Pega-UIEngine", "Final"};


  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns entries 4 and 2 of the metadata array, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  /**
   * Slot 0 caches the bound call site. A failed link is stored as well, so every later call
   * rethrows the same LinkageError instead of linking again. Any Throwable from the target is
   * rethrown unchanged through pass.
   */
  private static ClipboardPage callValidateRuleExistence2(HashStringMap instanceKeys,ClipboardProperty clipboardProp, String className, ClipboardPage defaultPage) {
    LinkageCell lc = LinkageCell.cells.get(0);
    if(lc == null) 
      try {
        lc = LinkageCell.keep(0, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "validateRuleExistence2", validateRuleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
      } catch(LinkageError e) { lc = LinkageCell.keep(0, null, e);} 
    try {
      return (ClipboardPage)((CallSite)lc.get()).getTarget().invokeExact(instanceKeys,clipboardProp,className,defaultPage);
    } catch(Throwable x) {throw LinkageCell.pass(x);}
  }

  /**
   * Slot 1 caches a handle to IdyLibraryCallLinkageHandler.linkFunction, which acts as the
   * bootstrap method for slot 0. Reflective lookup failures are turned into LinkageErrors before
   * they are stored.
   */
  private static MethodHandle linkFunctionHandle() {
    LinkageCell lc = LinkageCell.cells.get(1);
    if(lc == null) 
      try {
        lc = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch(ReflectiveOperationException e) { lc = LinkageCell.keep(1, null, LinkageCell.failure(e));} 
      catch(LinkageError e) { lc = LinkageCell.keep(1, null, e);} 
    return (MethodHandle)lc.get();
  }

  private static MethodType linkFunctionType() {
    // This is the usual bootstrap shape: a lookup, a name and a type, followed by extra static
    // arguments, returning a CallSite.
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class});
  }

  private static MethodType validateRuleExistenceType() {
    // It must match the argument and return types used in invokeExact, or the call site type check
    // in site fails.
    return MethodType.methodType(ClipboardPage.class, new Class[]{HashStringMap.class,ClipboardProperty.class,String.class,ClipboardPage.class});
  }

  // Lazily linked call sites and handles; the first successful or failed link per cell is kept.
  private static final class LinkageCell {
    /**
     * Index 0 holds the validateRuleExistence2 call site and index 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(2);
    final Object value;
    final LinkageError error;
  
    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static LinkageCell keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, so when threads race the first stored result
      // wins. Every caller then gets that stored cell back, whatever it created itself.
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }
    /**
     * Returns the cached value, or rethrows the cached linkage failure.
     */
    Object get() {if(error != null) throw error; return value;}
  
    static Object site(MethodHandle bootstrapMethod, Object... args) {
      try {
        Object site = bootstrapMethod.invokeWithArguments(args);
        if(!(site instanceof CallSite)) throw new ClassCastException();
        // args[2] is the MethodType passed to the bootstrap, so the returned site's target must
        // have exactly the requested type.
        if(!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } 
      catch(Error e) { throw e; }
      catch(Throwable t) { throw new BootstrapMethodError(t); }
    }

    static Object constant(MethodHandle bootstrapMethod, Object... args) {
      try {
        if(bootstrapMethod.type().parameterCount() < 2)
          throw new BootstrapMethodError();
        if(bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
      } 
      catch(Error e) { throw e; }
      catch(Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Maps a reflective exception to the matching LinkageError. For example, NoSuchMethodException
     * becomes NoSuchMethodError with the same message. If the exception already has a LinkageError
     * as its cause, that cause is returned instead.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError x = new IncompatibleClassChangeError(e.getMessage());
      if(e instanceof IllegalAccessException)
        x = new IllegalAccessError(e.getMessage());
      if(e instanceof NoSuchMethodException)
        x = new NoSuchMethodError(e.getMessage());
      if(e instanceof NoSuchFieldException)
        x = new NoSuchFieldError(e.getMessage());
      x.initCause(e.getCause() == null ? e : e.getCause());
      return x;
    }

    /**
     * Throws any Throwable without declaring it, because the unchecked cast to T is erased. It
     * never returns, so callers write throw pass(x) only to satisfy the compiler.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T{
      throw (T)e;
    }
  }
}
