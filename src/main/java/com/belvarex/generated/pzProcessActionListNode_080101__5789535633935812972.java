/*
 * Writes Java source text, through fua.addToSupport, for an action list navigation node, in the
 * order it must run. First comes an optional pre-activity call. Next is a loop over the page list
 * named on childPage that points ApplyToPage at each entry, adds the node's action code through
 * pzProcessAction, and names the last pyElements entry "ID" plus a unique suffix. After the loop,
 * ApplyToPage is restored and an optional post-activity call follows. Activity references
 * containing a dot are split into class and name by library string functions. Those functions are
 * linked lazily through method handles, and the results are cached in CallSiteLinkage cells. The
 * emitted text uses names such as nodePageList, childListPage and stepPage without declaring them,
 * so it must be inserted where those are in scope.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzProcessActionListNode_080101__5789535633935812972 extends pega_uiengine_navigationfua implements Function
{
  private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_navigationfua.class);
  /**
   * Arguments must come in this order: assembler, node page, page name, public API, class,
   * calledFromChildNode, parentPage, isParentReference. The result is null because all output goes
   * into the assembler.
   */
  public Object invoke(Object[] aArgs) throws Exception {
    pzProcessActionListNode08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler)aArgs[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1],(String)aArgs[2],(com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[3],(String)aArgs[4],(String)aArgs[5],(String)aArgs[6],(String)aArgs[7]);
    return null;
  }
  
// preActivity handling
// PageList handling
// PostActivity handling
public static final void pzProcessActionListNode08_01_01 ( com.lanritec.belvarex.pub.generator.FirstUseAssembler fua,  com.lanritec.belvarex.pub.clipboard.ClipboardPage childPage,  String pageName,  com.lanritec.belvarex.pub.runtime.PublicAPI tools,  String Class,  String calledFromChildNode,  String parentPage,  String isParentReference)
  {
    
  // Records this function's rule instance key with the assembler.
  StringMap instanceKeys = new HashStringMap();
  instanceKeys.putString("pxObjClass","Rule-Utility-Function");
  instanceKeys.putString("pyLibraryName","NavigationFUA");
  instanceKeys.putString("pyFunctionName","pzProcessActionListNode");
  fua.noteInstanceUsed(instanceKeys);
    
  
  String strActivityClass ="";
  String strPreActivity= childPage.getString("pyActionListPreActivity");
  
  
  // The passed class is the default activity class. It is replaced only when the reference
  // contains a dot, which is split by whatComesBeforeFirst and whatComesAfterFirst.
  strActivityClass = Class;
  int position = strPreActivity.indexOf(".");
  if (position > -1)
  {
          strActivityClass = preActivityClassName (strPreActivity, '.');
          strPreActivity   = preActivityName      (strPreActivity, '.');
  }    
  // An empty activity name means nothing at all is emitted for the pre-activity.
  if (!strPreActivity.equals(""))
  {
    String strName="";
    String strValue = "";
    ClipboardProperty cp_preActivityParams = (ClipboardProperty)childPage.getProperty("pyActionListPreActivityParams");
   // The emitted code builds a fresh map and ParameterPage, so the pre- and post-activity calls
   // never share parameters.
   fua.addToSupport("preActParamMap = new HashStringMap();\n");
   fua.addToSupport("newParamsPage = new ParameterPage();\n");
   // Names and values have quotes and backslashes escaped before being spliced into string
   // literals.
   fua.addToSupport("preActParamMap.put(\"pyClassName\",\""+StringUtils.escapeIntoJavaString(strActivityClass)+"\");\n");
   fua.addToSupport("preActParamMap.put(\"pyActivityName\",\""+StringUtils.escapeIntoJavaString(strPreActivity)+"\");\n");
   if (cp_preActivityParams!=null)
      {
        for (Iterator paramIter= cp_preActivityParams.iterator();paramIter.hasNext();)
        {
            ClipboardProperty paramIterResult = (ClipboardProperty)paramIter.next();
            ClipboardPage preParamPage = (ClipboardPage) paramIterResult.getPageValue();
            if (preParamPage.getIfPresent("pyName")!= null)
            {
                strName = preParamPage.getIfPresent("pyName").getStringValue(); 
            }
            // Only parameters with a non-empty name are emitted. A missing pyValue is emitted as
            // an empty string.
            if (!strName.equals(""))
            {
                
                if (preParamPage.getIfPresent("pyValue")!= null)
                {
                      strValue = preParamPage.getIfPresent("pyValue").getStringValue(); 
                }
                else
                {
					strValue = "";
                }
				 fua.addToSupport("newParamsPage.put(\""+StringUtils.escapeIntoJavaString(strName)+"\",\""+StringUtils.escapeIntoJavaString(strValue)+"\");\n");
            }
        }
        
      }
    // At run time the activity runs against the step page with the parameters gathered above.
    fua.addToSupport("tools.doActivity(preActParamMap, tools.getStepPage(), newParamsPage);\n");
  }
   
  String strPageList, strParent, childListPageRefVar;
  strPageList= childPage.getString("pyActionListPageList");

  // A trailing "()" is dropped, e.g. "Data.Items()" becomes "Data.Items".
  if (strPageList.substring(strPageList.length()-2).equals("()"))
  { 
           strPageList = strPageList.substring(0, strPageList.length()-2);
  }
  strParent = null;
  // The parent is the text before the last dot, e.g. "Data.Items" gives "Data". A leading-only
  // dot, as in ".Items", gives no parent because its index is 0.
  if (strPageList.lastIndexOf(".") > 0)
  {
          strParent = strPageList.substring(0, strPageList.lastIndexOf("."));
  }
  // The globalPageIndex suffix keeps the emitted names distinct per node, e.g. index 3 gives
  // strChildListPageRef3, actionListParentPage3 and actionListIter3.
  childListPageRefVar = "strChildListPageRef" + (tools.getParamAsInteger('N', "globalPageIndex"));

  // The emitted loop only runs inside a null check on this runtime lookup.
  fua.addToSupport("nodePageList = tools.getIfPresent(\""+strPageList+"\");\n");
  
  
   fua.addToSupport("String "+childListPageRefVar+" = null;\n");
   String propertyName;
   propertyName = (((ClipboardProperty)childPage.getProperty("pyExecute")).getProperty("pyCommand")).getStringValue();
  // Fixed prefix for the emitted element names.
  String pyName = "ID";
 
  fua.addToSupport("if (nodePageList != null) {\n");
  String actionListParentPageName = "actionListParentPage"+tools.getParamAsInteger('N', "globalPageIndex");
  // Saves the runtime ApplyToPage so it can be restored after the loop closes.
  fua.addToSupport("String "+actionListParentPageName+" = tools.getParamValue(\"ApplyToPage\");");
 fua.addToSupport("\tIterator actionListIter"+tools.getParamAsInteger('N', "globalPageIndex")+" = nodePageList.iterator();\n");
 fua.addToSupport("\twhile (actionListIter"+tools.getParamAsInteger('N', "globalPageIndex")+".hasNext()) {");
     fua.addToSupport("\t\titerListResult = (ClipboardProperty)actionListIter"+tools.getParamAsInteger('N', "globalPageIndex")+".next();\n");
     fua.addToSupport("\t\tchildListPage = iterListResult.getPageValue();\n");
     fua.addToSupport("\t\t;\n");
     fua.addToSupport("\t\t"+childListPageRefVar+" = childListPage.getReference();\n");
     fua.addToSupport("\t\t;\n");


  if (null != strParent)
  {
	   // A reference whose only dot is its first character is relative and gets the parent
	   // prepended, e.g. ".Items(1)" with parent "Data" becomes "Data.Items(1)".
	   fua.addToSupport("\t\tif("+childListPageRefVar+".lastIndexOf(\".\") == 0) {\n");
	   fua.addToSupport("\t\t\t"+childListPageRefVar+" = \""+strParent+"\" + "+childListPageRefVar+";\n");
	   fua.addToSupport("\t\t}\n");
  }
  // For each entry, ApplyToPage is set and a navigation stack frame is pushed for that entry
  // before the action code runs.
  fua.addToSupport("\t\ttools.putParamValue(\"ApplyToPage\", "+childListPageRefVar+");\n");
  fua.addToSupport("\t\t((PegaAPI)tools).pushStackFrame(\"navigation\", null, childListPage, false, false);\n");
   // The action code for this node is emitted here, inside the loop body.
   pzProcessAction(fua,childPage,pageName,"Action",tools,0,Class, calledFromChildNode, parentPage, isParentReference,"false");
 

  // This text is still inside the loop, so every entry gets its own suffix taken from a unique
  // current time.
  fua.addToSupport("pyNameSuffix = new Long(tools.getDateTimeUtils().currentTimeUnique()).toString();\n");
  
  
  // With "true", the emitted code names the last pyElements entry on the parentPage variable when
  // deferPagePath is blank or deferIndex is past the path array. Otherwise it names the entry on
  // the page found by deferPagePath. Without "true", it uses the page named by the PageName
  // parameter.
  if (calledFromChildNode.equals("true"))
  {
      fua.addToSupport("String deferPagePath = tools.getParamValue(\"deferPagePath\");\n");
      fua.addToSupport("if(StringUtils.isBlank(deferPagePath) || deferIndex>deferPathArr.length){\n");
      fua.addToSupport("\t\t"+parentPage+".getProperty(\"pyElements(<last>)\").getPageValue().putString(\"pyName\",\""+pyName+"\"+pyNameSuffix);\n");
      fua.addToSupport("}else{\n");
      fua.addToSupport("tools.findPage(deferPagePath).getProperty(\"pyElements(<last>)\").getPageValue().putString(\"pyName\",\""+pyName+"\"+pyNameSuffix);\n");
      fua.addToSupport("}\n");
     
  }
  else
  {
     fua.addToSupport("\t\ttools.findPage(tools.getParamValue(\"PageName\")).getProperty(\"pyElements(<last>)\").getPageValue().putString(\"pyName\",\""+pyName+"\"+pyNameSuffix);\n");
  }
 
  // Closes the while loop, restores the saved ApplyToPage, then closes the null check.
  fua.addToSupport("\t}\n");
  fua.addToSupport("\ttools.putParamValue(\"ApplyToPage\", "+actionListParentPageName+");");
    fua.addToSupport("}\n");
  // Pushed after the loop, so the post-activity runs with stepPage on the navigation frame.
  fua.addToSupport("\t\t((PegaAPI)tools).pushStackFrame(\"navigation\", null, stepPage, false, false);\n");
   String strPostActivity = childPage.getString("pyActionListPostActivity");
   
    int dotPosition = strPostActivity.indexOf(".");
   strActivityClass = Class;
   if (dotPosition > -1)
   {
       strActivityClass = postActivityClassName (strPostActivity, '.');
       strPostActivity  = postActivityName      (strPostActivity, '.');
   }  
   // Mirrors the pre-activity: the class comes from the dotted prefix, and an empty name emits
   // nothing.
   if (!strPostActivity.equals(""))
  {
      ClipboardProperty cp_postActivityParams = (ClipboardProperty)childPage.getProperty("pyActionListPostActivityParams");
      fua.addToSupport("postActParamMap = new HashStringMap();\n");
      fua.addToSupport("newParamsPage = new ParameterPage();\n");
      fua.addToSupport("postActParamMap.put(\"pyClassName\",\""+StringUtils.escapeIntoJavaString(strActivityClass)+"\");\n");
      fua.addToSupport("postActParamMap.put(\"pyActivityName\",\""+StringUtils.escapeIntoJavaString(strPostActivity)+"\");\n");
      String strName="";
      String strValue = "";
     
    
      if (cp_postActivityParams!=null)
      {
          for(Iterator postParamIter= cp_postActivityParams.iterator();postParamIter.hasNext();)
          {
                ClipboardProperty postIterResult = (ClipboardProperty)postParamIter.next();
                ClipboardPage postParamPage = (ClipboardPage) postIterResult.getPageValue();
                if (postParamPage.getIfPresent("pyName")!= null)
                {
                     strName = postParamPage.getIfPresent("pyName").getStringValue(); 
                }
                if (!strName.equals(""))
                {
                    if (postParamPage.getIfPresent("pyValue")!= null)
                    {
                          strValue = postParamPage.getIfPresent("pyValue").getStringValue(); 
                    }
                    else
                    {
                          strValue= "";
                    }
                    fua.addToSupport("newParamsPage.put(\""+StringUtils.escapeIntoJavaString(strName)+"\", \""+StringUtils.escapeIntoJavaString(strValue)+"\");\n");
                }
           }
      }
    fua.addToSupport("tools.doActivity(postActParamMap, tools.getStepPage(), newParamsPage);\n");
 }  
 
}


/**
 * Same layout as the other metadata arrays: name at 0, version at 2, ruleset name at 4.
 */
private static final String[] pzMetadataString = 
new String[] { "pzProcessActionListNode", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSACTIONLISTNODE--(FIRSTU2AC9705C05F7021E3ECC6D11477422D3 #20180713T133341.566 GMT", "08-01-01", "20180713T133341.566 GMT", "Pega-UIEngine", "Final" };

public final String[] pzGetMetaData() { return pzMetadataString; }

public static String[] getRuleSetForUnqualifiedVersion()
  {
  return new String[]
    { pzMetadataString[4], pzMetadataString[2] };
  }

  /**
   * On first use this links a call site for whatComesBeforeFirst with type (String,char)String and
   * caches it in cell 0. A linkage failure is cached too and rethrown by get() on every later
   * call.
   */
  private static String preActivityClassName(String p0,  char p1)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null)
      try
      {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(linkageHandle(), MethodHandles.lookup(), "whatComesBeforeFirst", stringCharMethodType(), "pega_rules_string", "whatComesBeforeFirst--(String,char)"), null);
      }
      catch (LinkageError e)
      {
        linked = CallSiteLinkage.keep(0, null, e);
      }
    try
    {
      // invokeExact needs the call's static type to equal the target's type exactly. The String
      // cast and the (String,char) arguments match stringCharMethodType, and createCallSite checks
      // that the target has this type.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0,  p1);
    }
    catch (Throwable t)
    {
      // Rethrows the original throwable unwrapped, even when it is checked.
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Cached in cell 1: a static handle to linkFunction, used as the bootstrap for every call site
   * here. Reflective failures are turned into a LinkageError by failure().
   */
  private static MethodHandle linkageHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null)
      try
      {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      }
      catch (LinkageError e)
      {
        linked = CallSiteLinkage.keep(1, null, e);
      }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
  }

  private static MethodType stringCharMethodType()
  {
    return MethodType.methodType(String.class, new Class[] { String.class, char.class });
  }

  /**
   * Same pattern as preActivityClassName, for whatComesAfterFirst in cell 2.
   */
  private static String preActivityName(String p0,  char p1)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null)
      try
      {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.createCallSite(linkageHandle(), MethodHandles.lookup(), "whatComesAfterFirst", stringCharMethodType(), "pega_rules_string", "whatComesAfterFirst--(String,char)"), null);
      }
      catch (LinkageError e)
      {
        linked = CallSiteLinkage.keep(2, null, e);
      }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0,  p1);
    }
    catch (Throwable t)
    {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Links the same function as cell 0 but caches it separately, in cell 3.
   */
  private static String postActivityClassName(String p0,  char p1)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null)
      try
      {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.createCallSite(linkageHandle(), MethodHandles.lookup(), "whatComesBeforeFirst", stringCharMethodType(), "pega_rules_string", "whatComesBeforeFirst--(String,char)"), null);
      }
      catch (LinkageError e)
      {
        linked = CallSiteLinkage.keep(3, null, e);
      }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0,  p1);
    }
    catch (Throwable t)
    {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Same pattern for whatComesAfterFirst, cached in cell 4.
   */
  private static String postActivityName(String p0,  char p1)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null)
      try
      {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.createCallSite(linkageHandle(), MethodHandles.lookup(), "whatComesAfterFirst", stringCharMethodType(), "pega_rules_string", "whatComesAfterFirst--(String,char)"), null);
      }
      catch (LinkageError e)
      {
        linked = CallSiteLinkage.keep(4, null, e);
      }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0,  p1);
    }
    catch (Throwable t)
    {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Holds either a linked value or a LinkageError per cell. Cells 0, 2, 3 and 4 hold call sites
   * and cell 1 holds the bootstrap handle.
   */
  private static final class CallSiteLinkage
  {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);

    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps the first stored outcome when threads race. Every caller then reads
      // that one, even if its own result was discarded.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return (CallSiteLinkage)cells.get(cell);
    }

    Object get()
    {
      // A stored error is thrown again on each call, so failed linkage is not retried.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Arguments must be lookup, name, type and extras. Results that are not a CallSite, or whose
     * target type differs from arguments[2], are rejected. Errors propagate as they are; other
     * throwables are wrapped in BootstrapMethodError.
     */
    static Object createCallSite(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Needs a bootstrap taking at least two parameters with a Lookup first. Its result goes
     * through an identity handle for the class in arguments[2], so invoke converts the value to
     * that type.
     */
    static Object constantValue(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the exception is mapped
     * to IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError.
     * The cause is set to the original cause, or to the exception itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException e)
    {
      if ((e.getCause() instanceof LinkageError)) {
        return (LinkageError)e.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) {
        linkageError = new IllegalAccessError(e.getMessage());
      }
      if ((e instanceof NoSuchMethodException)) {
        linkageError = new NoSuchMethodError(e.getMessage());
      }
      if ((e instanceof NoSuchFieldException)) {
        linkageError = new NoSuchFieldError(e.getMessage());
      }
      linkageError.initCause(e.getCause() == null ? e : e.getCause());
      return linkageError;
    }

    // Rethrows any throwable unchecked by letting T be inferred as an unchecked type
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      // This method never returns normally. The RuntimeException return type lets callers write
      // throw pass(t) so the compiler accepts the method end.
      throw (T) t;
    }
  }

}
