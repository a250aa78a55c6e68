package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzCheckAutoGenControl_080101__4351476191720216002 extends pega_uiengine_pzcontrol implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * @see com.lanritec.belvarex.pub.runtime.Function#invoke(java.lang.Object[])
   */
  public Object invoke(Object[] aArgs) throws Exception {
    // The first argument must be a ClipboardProperty; any other type throws ClassCastException
    // here.
    ClipboardPage pzReturnValue = pzCheckAutoGenControl08_01_01((ClipboardProperty)(aArgs[0]));
    return pzReturnValue;
  }

  /**
   * Returns a page only on the stream branch when the open succeeds; every other path returns
   * null, and the chosen control travels in the params instead.
   */
  public static final ClipboardPage pzCheckAutoGenControl08_01_01(ClipboardProperty cp_thisCell)  {
	  	PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
		ClipboardPage controlPage = null;
		String controlName;
		//Get propertyClass
		String propClassName = linkPropertyClass(cp_thisCell);
        
        // Read up front, but consulted only on the type-based branch below.
        String isControlHeader = tools.getParamValue("isControlHeader");
	  
        // A null or empty class skips all work and returns null.
        if (propClassName != null && !propClassName.equals(""))       {
            
            String propertyName = pg_thisCell.getString("pyValue");
            // Keeps the text after the last dot: "Address.City" gives dotIndex 7 and then "City".
            // With no dot, lastIndexOf is -1 and substring(0) keeps the whole value.
            int dotIndex = propertyName.lastIndexOf(".");  // Get the last occurrence of .
            propertyName = propertyName.substring( dotIndex + 1 );  // Get just the name
            
            if (!propertyName.equals(""))          {
                ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(propClassName, propertyName);
                
                // A non-empty pyStreamName in the definition takes priority over the type checks
                // below.
                controlName = tools.getDictionary().fromDefinition(propClassName, propertyName, "pyStreamName");
                
                // Check if the control is associated with the property
                if (controlName != null && !controlName.equals("")) {
                    // Open control and set the properties appropriately then.
                    try {
                        StringMap keys = new HashStringMap();
                        keys.putString("pxObjClass","Rule-HTML-Property");
                        keys.putString("pyStreamName", controlName);
                        // Looks the control up by class "Rule-HTML-Property" and the stream name.
                        controlPage = tools.getDatabase().open(keys, false);
                        
                        if (controlPage != null) {
                        	// The params are set only when pyAutoHTML is true, but the opened page
                        	// is returned either way.
                        	boolean isAutoGenControl = controlPage.getBoolean("pyAutoHTML");
                        	if (isAutoGenControl) {
                        		tools.putParamValue("isAutoGenControl", "true");
                        		tools.putParamValue("controlName", controlName);
                        		
                        	}
                        }
                        
                    } catch (DatabaseException dbex) {
                        // The failure is logged and not rethrown. controlPage stays null, so the
                        // caller gets null.
                        oLog.error("Error opening Control", dbex);
                    }
                }
                else if (propInfo != null && !propInfo.equals("")) {
                    // The first matching type wins. Types not listed here leave both params
                    // untouched.
                    if (propInfo.hasTypeText() || propInfo.hasTypeIdentifier()) {
                        tools.putParamValue("isAutoGenControl", "true");
                        tools.putParamValue("controlName", "pxTextInput");
                    } 
                    else if (propInfo.hasTypePassword()) {
                        tools.putParamValue("isAutoGenControl", "true");
                        tools.putParamValue("controlName", "pxObfuscated");
                    }
                    else if (propInfo.hasTypeInteger()) {
                        tools.putParamValue("isAutoGenControl", "true");
                        tools.putParamValue("controlName", "pxIntegerDefault"); 
                    }
                    else if (propInfo.hasTypeDecimal() || propInfo.hasTypeDouble()) {
                        tools.putParamValue("isAutoGenControl", "true");
                        tools.putParamValue("controlName", "pxNumberDefault");
                    }
                    else if (propInfo.hasTypeDateTime() || propInfo.hasTypeDate() || propInfo.hasTypeTimeOfDay()){
                        tools.putParamValue("isAutoGenControl", "true");
                        tools.putParamValue("controlName", "pxDateTime");
                    }
                    else if (propInfo.hasTypeTrueFalse()){
                        tools.putParamValue("isAutoGenControl", "true");
                        tools.putParamValue("controlName", "pxRadioButtons");
                    }
                    // Control Header - render in readonly mode.
                    if (isControlHeader != null && isControlHeader.equals("true")) {
                    	tools.putParamValue("renderControlMode", "readonly");
                       
                	}
                }   
            }  
        }      
		return controlPage;
	}


  private static final String[] pzMetadataString = {"pzCheckAutoGenControl",
      "RULE-UTILITY-FUNCTION PZCONTROL PZCHECKAUTOGENCONTROL--(CLIPBOARDPROPERTY) #20180713T133344.796 GMT",
      "08-01-01",
      "20180713T133344.796 GMT",
      "Pega-UIEngine",
      "Final"
      };

public final String[] pzGetMetaData() { return pzMetadataString; }

public static String[] getRuleSetForUnqualifiedVersion(){
   String[] pzReturn = {pzMetadataString[4],pzMetadataString[2]};
   return pzReturn;
}

/**
 * Caches linkage results in two slots: 0 holds the pzGetPropertyClass call site and 1 holds the
 * linker method handle. Each slot keeps either a value or the LinkageError raised while making it.
 */
private static final class LinkageCell {
  static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
  final Object value;
  final LinkageError error;

  LinkageCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet lets the first writer win. A thread that loses the race gets the already stored
   * cell, so all callers share one result.
   */
  static LinkageCell keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new LinkageCell(value, error));
    return cells.get(cell);
  }

  /**
   * Rethrows the stored error on every call, so a failed link never retries.
   */
  Object get() {
    if (this.error != null)
      throw this.error;
    return this.value;
  }

  /**
   * Runs the bootstrap handle and accepts only a CallSite whose target type equals arguments[2],
   * the MethodType the caller passed. Errors pass through unchanged; other throwables are wrapped
   * in BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof java.lang.invoke.CallSite))
        throw new ClassCastException();
      if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))
        throw new WrongMethodTypeException();
      return made;
    } catch (Error error) {
      throw error;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * The bootstrap must take a Lookup first and have at least two parameters. Its result is passed
   * through an identity handle of the class in arguments[2], which checks the result against that
   * type.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
      throw error;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * Uses the cause when it is already a LinkageError. Otherwise it maps the reflective exception
   * to the matching error type, defaulting to IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException thrown) {
    if (thrown.getCause() instanceof LinkageError)
      return (LinkageError) thrown.getCause();
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException)
      error = new IllegalAccessError(thrown.getMessage());
    if (thrown instanceof NoSuchMethodException)
      error = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException)
      error = new NoSuchFieldError(thrown.getMessage());
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

private static String linkPropertyClass(ClipboardProperty cp) {
  LinkageCell linked = LinkageCell.cells.get(0);
  if (linked == null)
    try {
      // Passes a lookup, the function name, the expected MethodType as arguments[2], and then the
      // class and signature strings for the linker.
      linked = LinkageCell.keep(0, LinkageCell.site(linkerHandle(), MethodHandles.lookup(),"pzGetPropertyClass", propertyClassType(), "pega_uiengine_pzcontrol", "pzGetPropertyClass--(ClipboardProperty)"), null);
    } catch (LinkageError error) {
      linked = LinkageCell.keep(0, null, error);
    }
  try {
    // The String cast is part of the invokeExact call type (ClipboardProperty)String. Without it
    // the call type changes and invokeExact throws WrongMethodTypeException.
    return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cp);
  } catch (Throwable thrown) {
    throw LinkageCell.<RuntimeException>pass(thrown);
  }
}

private static java.lang.invoke.MethodHandle linkerHandle() {
  LinkageCell linked = LinkageCell.cells.get(1);
  if (linked == null)
    try {
      // Only the lookup is cached. Reflective failures become LinkageErrors so that slot 1 can
      // store them.
      linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
    } catch (ReflectiveOperationException error) {
      linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
    } catch (LinkageError error) {
      linked = LinkageCell.keep(1, null, error);
    }
  return (java.lang.invoke.MethodHandle) linked.get();
}

/**
 * Builds the bootstrap shape (Lookup, String, MethodType, Object[]) returning CallSite, which
 * findStatic must match exactly.
 */
private static java.lang.invoke.MethodType linkerType() {
  Class<?>[] parameters = new Class[4];
  parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
  parameters[1] = java.lang.String.class;
  parameters[2] = java.lang.invoke.MethodType.class;
  parameters[3] = java.lang.Object[].class;
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

/**
 * Must equal the target type of the linked site, or site throws WrongMethodTypeException.
 */
private static java.lang.invoke.MethodType propertyClassType() {
  Class<?>[] parameters = new Class[1];
  parameters[0] = com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class;
  return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
}
}
