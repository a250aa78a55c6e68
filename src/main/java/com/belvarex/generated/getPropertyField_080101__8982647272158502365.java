/*
 * Reads one field of a property definition from the dictionary for a given class. The property
 * name is first unquoted through a lazily linked call site, then stripped of any parameter list
 * and leading dot before the lookup. An empty pyPageClass result falls back to the property's
 * gateway class. LinkageCell caches the bootstrap handle and the call site in two atomic slots, so
 * linking runs once and a linking failure is rethrown on later calls.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings({"unused","cast","rawtypes","unchecked"})
public  class getPropertyField_080101__8982647272158502365 extends pega_rules_utilities implements Function{

	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	public Object invoke(Object[] aArgs) throws Exception{
		String pzReturnValue = getPropertyField08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2], (PublicAPI)aArgs[3]);
		return pzReturnValue;
	}

/**
 * This function retrieves a field of a property definition from the dictionary.
 *
 * @param strClassName - class name
 * @param strPropertyName - property name, eg ".pyLabel"
 * @param fieldname - field name to read from the property definition
 * @param tools - the PublicAPI
 * @return String - the field value, or an empty string if not found
 */
	public  static final String getPropertyField08_01_01(String strClassName, String strPropertyName, String fieldname, PublicAPI tools){

		// If the property name has quotes around it, then we unquote it, otherwise we leave it alone
		strPropertyName = (String)unquoteViaLinkage(strPropertyName);

		// A blank argument returns "" before the dictionary is touched. A null argument throws
		// NullPointerException here.
		if (strClassName.equals("") || strPropertyName.equals("") || fieldname.equals(""))
			return "";

		// The match ignores case, so "$ANY" also returns "".
		if (strClassName.equalsIgnoreCase("$any") || strClassName.equalsIgnoreCase("$none"))
			return "";

		int parenpos = strPropertyName.indexOf("(");
	
		// Cut off the parameters if present
		if (parenpos > -1){
			// Example: ".pyLabel(1)" has '(' at index 8, which leaves ".pyLabel", and the dot step
			// below then gives "pyLabel".
			strPropertyName = strPropertyName.substring(0,parenpos);
		}
		
		// Cut off the leading "." if present
		if (strPropertyName.charAt(0) == '.'){
			strPropertyName = strPropertyName.substring(1,strPropertyName.length());
		}

		String str = "";

		try{
			str = tools.getDictionary().fromDefinition(strClassName,strPropertyName,fieldname);
			// Only the pyPageClass field falls back to the gateway class. A blank gateway class
			// leaves str as it was.
			if ((str == null || "".equals(str)) && "pyPageClass".equals(fieldname))
			{				
				String gwClass = tools.getDictionary().getGatewayClass(strClassName,strPropertyName);
				if (gwClass != null && gwClass.length() > 0)
				{
					str = gwClass;
				}
			}
		}catch(Exception e){
			// Exceptions are logged and swallowed. If fromDefinition throws, str is still "". If
			// getGatewayClass throws, str keeps its earlier null or empty value, which the return
			// maps to "".
			oLog.error("error:", e);
		}
		return str == null ? "" : str;		
	}



	private static final String[] pzMetadataString = new String[] {
		"getPropertyField",
		"RULE-UTILITY-FUNCTION UTILITIES GETPROPERTYFIELD--(STRING,STRING,STRING,PUBLICAPI) #20180713T131443.197 GMT",
		"08-01-01",
		"20180713T131443.197 GMT",
		"Pega-RULES",
		"Yes",
	};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }



    public static String[] getRuleSetForUnqualifiedVersion(){
    	return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

private static String unquoteViaLinkage(String text) {
LinkageCell site = LinkageCell.cells.get(0);
// Two threads may both bootstrap at once, but keep stores only the first cell and both return that
// stored cell. A LinkageError is cached the same way, so later calls fail at once.
if (site == null) try{ site = LinkageCell.keep(0, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "unquote", unquoteType(), "pega_rules_default", "unquote--(String)" ), null); }catch(LinkageError error) { site = LinkageCell.keep(0, null, error); }
// invokeExact needs an exact (String)String call type, which comes from the String cast and the
// String argument; site() already checked the target against that type. Any Throwable from the
// target is rethrown unchanged through pass.
try{ return (String) ((CallSite) site.get()).getTarget().invokeExact(text); }catch(final Throwable ex) { throw LinkageCell.pass(ex); }
}

private static MethodHandle linkFunctionHandle() {
LinkageCell handle = LinkageCell.cells.get(1);
// Slot 1 caches the bootstrap handle. A lookup failure is converted by failure into a matching
// LinkageError and cached just like a success.
if (handle == null) try{ handle = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null); }catch(ReflectiveOperationException error) { handle = LinkageCell.keep(1, null, LinkageCell.failure(error)); }catch(LinkageError error) { handle = LinkageCell.keep(1, null, error); }
return (MethodHandle)handle.get();
}

private static MethodType linkFunctionType() {
return MethodType.methodType(CallSite.class, new Class<?>[]{
	MethodHandles.Lookup.class, String.class, MethodType.class, new Object[0].getClass()
});
}

private static MethodType unquoteType() {
return MethodType.methodType(String.class, new Class<?>[]{
	String.class
});
}

// cells has two slots: 0 holds the call site and 1 holds the bootstrap handle. Each cell carries
// either a value or an error and is never replaced once stored.
private static final class LinkageCell{ static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(2); final Object value; final LinkageError error; LinkageCell(Object value, LinkageError error){ this.value = value; this.error = error; }
static LinkageCell keep(int cell, Object value, LinkageError error){ cells.compareAndSet(cell, null, new LinkageCell(value, error)); return cells.get(cell); }
Object get() { if (error != null) throw error; return value; }
/**
 * Rejects a result that is not a CallSite, or whose target type differs from arguments[2], the
 * requested MethodType. Errors pass through as thrown, and other throwables are wrapped in
 * BootstrapMethodError.
 */
static Object site (MethodHandle handle, Object... arguments) { try { Object site = handle.invokeWithArguments(arguments); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return site; }catch(Error ex){ throw ex; }catch(Throwable ex){ throw new BootstrapMethodError(ex); } }
static Object constant(MethodHandle handle, Object... arguments) { try { if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments)); }catch(Error ex){ throw ex; }catch(Throwable ex){ throw new BootstrapMethodError(ex); } }
/**
 * NoSuchMethodException becomes NoSuchMethodError, and IllegalAccessException becomes
 * IllegalAccessError. Other failures become IncompatibleClassChangeError, and an existing
 * LinkageError cause is returned directly.
 */
static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause(); LinkageError cause = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) cause = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) cause = new NoSuchMethodError(ex.getMessage()); if (ex instanceof NoSuchFieldException) cause = new NoSuchFieldError(ex.getMessage()); cause.initCause(ex.getCause() == null ? ex : ex.getCause()); return cause; }
/**
 * Throws x unwrapped, since the unchecked cast lets checked exceptions escape. It never returns;
 * the return type only lets callers write throw pass(ex).
 */
static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
}
}
