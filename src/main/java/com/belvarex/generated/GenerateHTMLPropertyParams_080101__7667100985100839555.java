/*
 * Builds the parameter markup for one cell. It walks the properties of the cell's pyHTMLParams
 * page and writes one param tag per non-empty entry into aDocument. For entries that IsParam
 * accepts, it also adds a hidden input to hiddenVarString. It ends with a bLocalize setting taken
 * from the top-level page's pyLocalized flag. invoke unpacks a three-element argument array into
 * the static method, whose two value checks are library functions reached through call sites
 * linked on first use and cached in a shared three-slot array, so later calls reuse that linkage
 * or rethrow its stored error.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GenerateHTMLPropertyParams_080101__7667100985100839555
  extends pega_procom_harness
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

  @Override
  public Object invoke(Object[] aParams)
    throws Exception
  {
    // aParams must hold at least three entries in this order: the output buffer, the cell page and
    // the hidden-field buffer; an entry of another type fails here with ClassCastException.
    GenerateHTMLPropertyParams08_01_01(
      (StringBuffer)aParams[0], 
      (ClipboardPage)aParams[1], 
      (StringBuffer)aParams[2]
    );
    return null;
  }
  
  public static final void GenerateHTMLPropertyParams08_01_01(StringBuffer aDocument, ClipboardPage pg_thisCell, StringBuffer hiddenVarString)
  {
    String propertyName, propertyValue;
    ClipboardProperty cp_thisProperty, cp_HTMLParams;
    ClipboardPage pg_HTMLParams;
        
	// pyHTMLParams is read as an embedded page, and each of its properties becomes at most one
	// parameter.
	cp_HTMLParams = pg_thisCell.getProperty("pyHTMLParams");
	pg_HTMLParams = cp_HTMLParams.getPageValue();

	Collection propertiesCollection = pg_HTMLParams.values();
	
	Iterator propertiesIter = propertiesCollection.iterator();

	boolean hasParams = false;
	
	while (propertiesIter.hasNext()) 		
	{
		cp_thisProperty = (ClipboardProperty) propertiesIter.next();		
		propertyName = cp_thisProperty.getName();
		propertyValue = cp_thisProperty.getStringValue();
	    	    
	    // Empty values and the pyTempPlaceHolder entry, matched case-insensitively, are skipped
	    // and leave hasParams unchanged.
	    if ((propertyValue.length() > 0) && (!propertyName.equalsIgnoreCase("pyTempPlaceHolder")))
	    {
	    	hasParams = true;
	    	
	        if (isLiteral(propertyValue))
	        {
	          // Only a value with a double quote at both ends is unquoted: a value written as
	          // "abc" with its quotes becomes abc, while a value quoted at one end only is written
	          // as it stands.
	          if (propertyValue.charAt(0) == '"' && propertyValue.charAt(propertyValue.length() - 1) == '"')
	          {
	            int len = propertyValue.length();	            
	            propertyValue = propertyValue.substring(1, len - 1);
	          }
	          // Literals go into the value attribute; every other value is written below as a ref
	          // attribute instead.
	          aDocument.append("<pega:param name=\"" + propertyName + "\" value=\"" + propertyValue + "\"/>");
	        }
	        else
	        {
	          // Parameter references also get a hidden input carrying their value
	          if (IsParamLinked(propertyValue))
	          {
	        	  // The hidden input's name is the text after the first dot, so param.Size gives
	        	  // Size, and a value with no dot (indexOf returns -1) keeps its whole text; its
	        	  // value is a reference tag in single quotes, since the tag itself holds double
	        	  // quotes.
	        	  int dotIndex = propertyValue.indexOf(".");
	        	  hiddenVarString.append("<input type=\"hidden\" name=\"" + propertyValue.substring(dotIndex+1) + "\" value='<pega:reference name=\"" + propertyValue + "\"/>'>");
	          }
	          
	          aDocument.append("<pega:param name=\"" + propertyName + "\" ref=\"" + propertyValue + "\"/>");
	        }
	        
	    }
	}
    try
    {           
	  // When at least one parameter was written, bLocalize joins them as one more param tag;
	  // otherwise it is set by a scriptlet calling tools.putParamValue, and in both cases the
	  // value is the boolean form of pyLocalized on the cell's top-level page.
	  if (hasParams)
	  {
        aDocument.append("<pega:param name=\"bLocalize\" value=\"" + pg_thisCell.getTopLevelPage().getProperty("pyLocalized").toBoolean() + "\"/>");
	  }
	  else
	  {
	    aDocument.append("<%tools.putParamValue(\"bLocalize\",\"" + pg_thisCell.getTopLevelPage().getProperty("pyLocalized").toBoolean() + "\");%>");
	  }
    }
    catch (Exception e)
    {
     
    }
  }
  
  /**
   * Entries are read by position: getRuleSetForUnqualifiedVersion returns entry 4 and then entry
   * 2.
   */
  private static final String[] pzMetadataString = { "GenerateHTMLPropertyParams", "RULE-UTILITY-FUNCTION HARNESS GENERATEHTMLPROPERTYPARAMS #20180713T132449.639 GMT", "08-01-01", "20180713T132449.639 GMT", "Pega-ProCom", "Final" };
  
  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
  
  private static boolean isLiteral(String value)
  {
    // Slot 0 caches the isLiteral call site; on first use the site is built and stored, or the
    // LinkageError is stored instead, so later calls rethrow that error from get rather than
    // linking again.
    CallLinkage inLink = CallLinkage.cells.get(0);
    if (inLink == null) try { inLink = CallLinkage.keep(0, 
        CallLinkage.site(linkFunctionHandle(),MethodHandles.lookup(),"isLiteral",stringToBooleanType(),"pega_rules_string","isLiteral--(String)"),null);
        } catch (LinkageError e1) { inLink = CallLinkage.keep(0,null,e1); }
    try {
      // invokeExact needs the exact (String)boolean type, which site checked when building the
      // target; any Throwable from the target is rethrown unchanged through pass.
      return (boolean)((CallSite)inLink.get()).getTarget().invokeExact(value);
    } catch (Throwable throwable) { throw CallLinkage.pass(throwable); }
  }
  
  private static MethodHandle linkFunctionHandle()
  {
    // Slot 1 caches the static linkFunction handle that both call sites use as their bootstrap;
    // reflective lookup failures are turned into a LinkageError by failure and cached like any
    // other error.
    CallLinkage inLink = CallLinkage.cells.get(1);
    if (inLink == null) try { inLink = CallLinkage.keep(1,
        MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null); 
        } catch (java.lang.ReflectiveOperationException e1) { inLink = CallLinkage.keep(1,null,CallLinkage.failure(e1)); } 
          catch (LinkageError e2) { inLink = CallLinkage.keep(1,null,e2); }
    return (MethodHandle)inLink.get();
  }
  
  private static MethodType linkFunctionType()
  {
    // Bootstrap signature: lookup, function name, requested type and trailing arguments, returning
    // a CallSite.
    final Class<?>[]paramList = {
    MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class};
    return MethodType.methodType(CallSite.class,paramList);
  }
  
  private static MethodType stringToBooleanType()
  {
    final Class<?>[]paramList = {String.class};
    return MethodType.methodType(boolean.class,paramList);
  }
  
  private static boolean IsParamLinked(String value)
  {
    // Same scheme as isLiteral but in slot 2, linking the function named IsParam.
    CallLinkage inLink = CallLinkage.cells.get(2);
    if (inLink == null) try { inLink = CallLinkage.keep(2, 
        CallLinkage.site(linkFunctionHandle(),MethodHandles.lookup(),"IsParam",stringToBooleanType(),"pega_procom_harness","IsParam--(String)"),null);
        } catch (LinkageError e1) { inLink = CallLinkage.keep(2,null,e1); }
    try {
      return (boolean)((CallSite)inLink.get()).getTarget().invokeExact(value);
    } catch (Throwable throwable) { throw CallLinkage.pass(throwable); }
  }
  
  /**
   * Holds either a linked object or the error from linking it; cells has one slot per linkage, and
   * each slot is filled once through keep.
   */
  private static final class CallLinkage
  {
    /** An atomic array of pointers to call linkages. */
    static final AtomicReferenceArray<CallLinkage> cells
      = new AtomicReferenceArray<>(3);

    /** The object returned from an invocation to the bootstrap method. */
    final Object value;

    /** A linkage error, if failure occurred during invocation. */
    final LinkageError error;

    /** Constructs a link object. */
    CallLinkage (Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /** Keeps a found or created call linkage for future use. */
    static CallLinkage keep (int cell, Object value,
                    LinkageError error)
    {
      // compareAndSet keeps the first entry stored in a slot, so threads that race on first use
      // all return that same entry and any later result is dropped.
      cells.compareAndSet(cell, null, new CallLinkage(value,error));
      return cells.get(cell);
    }

    /** Returns the call site, or else throws error if declined to link. */
    Object get ()
    {
      // A stored failure is thrown again on each call, so a slot that failed is never linked
      // again.
      if (error != null)
        throw error;

      return value;
    }

    /** Constructs a call site, or throws if unable. */
    static Object site (MethodHandle bootstrap, Object ...arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (! (made instanceof CallSite))
          throw new ClassCastException();

        // arguments[2] is the requested MethodType; a target of any other type is rejected so that
        // the caller's invokeExact matches.
        if (! ((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();

        return made;
      }
      catch (Error rethrow) {
        throw rethrow;
      }
      catch (Throwable wrap) {
        throw new BootstrapMethodError(wrap);
      }
    }

    /** Constructs a constant, or throws if unable. */
    static Object constant (MethodHandle bootstrap, Object ...arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) ||
            (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();

        Class<?> type = (Class<?>)arguments[2];
        return MethodHandles.identity(type)
          .invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error rethrow) {
        throw rethrow;
      }
      catch (Throwable wrap) {
        throw new BootstrapMethodError(wrap);
      }
    }

    /** Converts linkage failure types thrown on reflective lookups. */
    static LinkageError failure (java.lang.ReflectiveOperationException e)
    {
      // A cause that is already a LinkageError is returned as it is; otherwise the exception maps
      // to the matching error, such as NoSuchMethodException to NoSuchMethodError, with
      // IncompatibleClassChangeError for any other type.
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause();

      LinkageError error = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof java.lang.IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());

      if (e instanceof java.lang.NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());

      if (e instanceof java.lang.NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());

      // The cause recorded is the original cause, or the exception itself when it has none.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass (Throwable throwable)
      throws T { throw (T)throwable; }
  }  /* end runtime support methods */
}
