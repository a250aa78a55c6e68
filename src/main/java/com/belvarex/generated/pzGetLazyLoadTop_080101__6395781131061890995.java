package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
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
 * Direct code for Function pzGetLazyLoadTop. This code is generated
 * by the BelvaRex Compiler from the rule associated with the method in the VM
 * reference of this class. Do not change this class. You can use a Function
 * instance to invoke this function's execution at runtime.
 * 
 * @generated
 */
public class pzGetLazyLoadTop_080101__6395781131061890995 extends pega_uiengine_harness implements Function
{
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  
  /**
   * VM interface method. Do not directly call this method; use the Function
   * wrapper instead.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {
    String pzReturnValue = pzGetLazyLoadTop08_01_01((String)aArgs[0], (ClipboardPage)aArgs[1]);
    return pzReturnValue;
  }

  /**
   * Real method represented by the rule description.
   */
  
  public static final String pzGetLazyLoadTop08_01_01(String pySectionId, ClipboardPage pg_thisSection){
		
	PublicAPI tools = null;
	PRThread thisThread = ThreadContainer.get() ;
	if( thisThread != null){
	   tools = thisThread.getPublicAPI(); 
	}
	
	ClipboardProperty cp_thisSection = pg_thisSection.getParentProperty();
	ClipboardProperty cp_pySections = cp_thisSection.getParentProperty();
	ClipboardPage pg_sectionRule = cp_pySections.getParentPage();	
	boolean calledFromDynamicLayout = false;
	if(("Embed-Display-Table-Cell").equalsIgnoreCase(pg_sectionRule.getString("pxObjClass"))){
		calledFromDynamicLayout = true;
	}
	boolean bIsSectionInclude = "INCLUDE".equals(pg_thisSection.getProperty("pySectionBody").getPageValue(1).getString("pyBodyType")); 

	
	
	StringBuffer lazyLoadTop = new StringBuffer();
	if(tools != null)
	{
		boolean bUpdateSectionID = tools.getParamValue("updateSectionID").equals("true");
	
		if(bUpdateSectionID){
			//Verify the section ID along with the lazyLoadId check.
			lazyLoadTop.append("tools.putParamValue(\"tempSecIDRL\", \""+pySectionId+"\"+(tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"expandRL\")?tools.getParamValue(\"index\"):\"\"));");
			lazyLoadTop.append("\n\t\tif((tools.getParamValue(\"lazyLoadId\").equals(tools.getParamValue(\"tempSecIDRL\")) || tools.getParamValue(\"RenderSingle\").equals(tools.getParamValue(\"tempSecIDRL\")) ) ||  pega_uiengine_offlinesupport.pzIsForOfflineTemplate() || \"true\".equals(tools.getParamValue(\"pyPegaDesignMode\"))){");
		}else{	
			lazyLoadTop.append("if(tools.getParamValue(\"lazyLoadId\").equals(\""+pySectionId+"\") || pega_uiengine_offlinesupport.pzIsForOfflineTemplate() || \"true\".equals(tools.getParamValue(\"pyPegaDesignMode\"))){");
		}
		lazyLoadTop.append("\n\t\t\t tools.putParamValue(\"RenderSingle\" , \"\");");
		lazyLoadTop.append("\n\t\t\t tools.putParamValue(\"lazyLoadId\" , \"\");");
		//Clean up the temporary parameter which is created above for lazyLoadId verification.
		if(bUpdateSectionID){
			lazyLoadTop.append("\n\t\t\t tools.putParamValue(\"tempSecIDRL\" , \"\");");
		}
		lazyLoadTop.append("\n\t\t\t if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate() &&!\"true\".equals(tools.getParamValue(\"pyPegaDesignMode\"))){");
		if(!(calledFromDynamicLayout && bIsSectionInclude)){
				StringBuffer deferLoadBuffer = new StringBuffer();
				callDeferLoad(deferLoadBuffer, pg_thisSection);
				// Removing JSP delimiters from the generated markup
				lazyLoadTop.append(deferLoadBuffer.toString().replaceAll("<%", "").replaceAll("%>", ""));
		}

		lazyLoadTop.append("tools.appendString(\"<div id='lazyContent'>\");");
		lazyLoadTop.append("\n\t\t\t}");
	}
	return lazyLoadTop.toString();
}

  private static final String[] pzMetadataString =
  {
    "pzGetLazyLoadTop",
    "RULE-UTILITY-FUNCTION HARNESS PZGETLAZYLOADTOP--(STRING, CLIPBOARDPAGE) #20180713T133339.980 GMT",
    "08-01-01",
    "20180713T133339.980 GMT",
    "Pega-UIEngine",
    "Final"
  };

  /** 
   * This method retrieves a cached array of strings that include identifying
   * information about the given rule. This includes internal version information
   * for the the Pega platform, the name of the rule instance, work object
   * type, an checkin timestamp. See the Rule Compatibility API documentation
   * for more information.
   *
   * <p>This method is safe for use in multi-threaded client programs.
   *
   * @generated
   * @return an array of strings containing metadata for this function
   */
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Retrieves ruleset name and version suitable for supporting rule
   * unqualification. Never returns null.
   *
   * @generated
   * @return {ruleset, version}
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  // Invokes DeferLoadRetrievalActivity of pega_procom_harness through a lazily linked call site
  private static void callDeferLoad(StringBuffer buffer, ClipboardPage page) {
    Linkage linkage;
    for (linkage = Linkage.linkCells.get(0); linkage == null;) {
      try {
        Object site = Linkage.site(linkageHandle(), MethodHandles.lookup(), "DeferLoadRetrievalActivity", deferLoadType(), "pega_procom_harness", "DeferLoadRetrievalActivity--(StringBuffer,ClipboardPage)");
        linkage = Linkage.keep(0, site, null);
      }
      catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(buffer, page);
    }
    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle linkageHandle() {
    Linkage linkage;
    for (linkage = Linkage.linkCells.get(1); linkage == null;) {
      try {
        MethodHandle target = MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType());
        linkage = Linkage.keep(1, target, null);
      }
      catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      }
      catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }

  private static MethodType deferLoadType() {
    return MethodType.methodType(void.class, new Class[] {StringBuffer.class, ClipboardPage.class});
  }

  private static final class Linkage {
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      linkCells.compareAndSet(index, null, new Linkage(value, error));
      return (Linkage)linkCells.get(index);
    }

    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }

    static final AtomicReferenceArray<Linkage> linkCells = new AtomicReferenceArray<>(2);

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)result).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      LinkageError t = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        t = new IllegalAccessError(e.getMessage()); 
      if (e instanceof NoSuchMethodException)
        t = new NoSuchMethodError(e.getMessage()); 
      if (e instanceof NoSuchFieldException)
        t = new NoSuchFieldError(e.getMessage()); 
      t.initCause((e.getCause() == null) ? e : e.getCause());
      return t;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}  /* class pzGetLazyLoadTop_080101__6395781131061890995 */
