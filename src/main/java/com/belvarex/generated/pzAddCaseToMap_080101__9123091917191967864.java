/*
 * Records a case in a map page. Under .pxPages, keyed by the case's cleaned class name, it keeps a
 * pxResults list holding one page per case instance key. When the key is already present it only
 * refreshes pyStatusWork. Otherwise it appends a page with the key, cover key, status and cleaned
 * cover class. PublicAPI is reached through a call site linked on first use. Each linkage result,
 * or its LinkageError, is stored once in a shared atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzAddCaseToMap_080101__9123091917191967864 extends pega_processengine_workutilities implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_workutilities.class);
	/**
	 * aArgs[0] is the map page and aArgs[1] the case page. The result is always null.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzAddCaseToMap08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1]);
		return null;
	}

	public static final void pzAddCaseToMap08_01_01(ClipboardPage pyTopCaseMap, ClipboardPage currentPage)
	{
		PublicAPI tools = resolvePublicAPI();
		String sClassName = currentPage.getString(".pxObjClass");
		String classNameClean = pzPageNameClean(tools, sClassName);

		// The entry is addressed by the cleaned class name, and its pyClassName keeps the
		// uncleaned one.
		ClipboardProperty pxPageProp = pyTopCaseMap.getProperty(new StringBuilder(".pxPages(").append(classNameClean).append(")").toString());
		ClipboardPage pxPage = pxPageProp.getPageValue();
		pxPage.putString("pyClassName", sClassName);

		ClipboardProperty results = pxPage.getProperty("pxResults");
		String primaryHandle = currentPage.getString(".pzInsKey");
		// With no stored pzInsKey, the database computes a handle. If that fails, the empty string
		// is used as the key.
		if (primaryHandle.equals(""))
		{
			try
			{
				primaryHandle = tools.getDatabase().getHandle(currentPage);
			}
			catch(DatabaseException de)
			{
				primaryHandle = "";
			}
		}
		// Scans for an exact string match on pzInsKey. The first match gets the current status and
		// ends the method, so no duplicate page is added.
		Iterator it = results.iterator();
		while(it.hasNext())
		{
			ClipboardProperty result = (ClipboardProperty) it.next();
			ClipboardPage pgResult = result.getPageValue();
			if (pgResult.getString("pzInsKey").equals(primaryHandle))
			{
				pgResult.putString("pyStatusWork", currentPage.getString("pyStatusWork"));
				return;
			}
		}
		String sCoverInsKey = currentPage.getString("pxCoverInsKey");
		ClipboardPage pageToAdd = tools.createPage("", "");
		pageToAdd.putString("pxSubscript", classNameClean);
		pageToAdd.putString("pzInsKey", primaryHandle);
		pageToAdd.putString("pxCoverInsKey", sCoverInsKey);
		pageToAdd.putString("pyStatusWork", currentPage.getString("pyStatusWork"));
		pageToAdd.putString("pyCoverClass", pzPageNameClean(tools, currentPage.getString("pyCoverClass")));

		// Falls back to the cover page's own class only when there is a cover key and the cleaned
		// pyCoverClass is empty. If no page is found for the key, the class stays empty.
		if (!sCoverInsKey.equals("") && pageToAdd.getString("pyCoverClass").equals(""))
		{
			ClipboardPage coverPage = tools.findPageByHandle(sCoverInsKey);
			if (coverPage!=null)
			pageToAdd.putString("pyCoverClass", pzPageNameClean(tools, coverPage.getString("pxObjClass")));
		}
		// New entries go to the end of pxResults.
		results.add(pageToAdd);
	}

	private final static String[] pzMetadataString = { "pzAddCaseToMap", "RULE-UTILITY-FUNCTION WORKUTILITIES PZADDCASETOMAP #20180713T133139.483 GMT", "08-01-01", "20180713T133139.483 GMT", "Pega-ProcessEngine", "Final" };
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]{ pzMetadataString[4], pzMetadataString[2] };
	}

	/**
	 * Cell 0 holds the linked call site, built from the linkFunction handle with the name
	 * getPublicAPI and the type ()PublicAPI. A LinkageError is stored instead, so later calls
	 * rethrow it rather than relinking.
	 */
	private static PublicAPI resolvePublicAPI()
	{
		CallSiteLinkage link = CallSiteLinkage.cells.get(0);
		if (link == null)
			try
			{
				link = CallSiteLinkage.keep(0,CallSiteLinkage.site(linkFunctionHandle(),MethodHandles.lookup(), "getPublicAPI", getPublicAPIType(), "pega_rules_utilities", "getPublicAPI--()"),null);
			}
			catch (LinkageError e)
			{
				link = CallSiteLinkage.keep(0,null,e);
			}
		try
		{
			// invokeExact needs the exact type, and the PublicAPI cast makes it ()PublicAPI, the
			// type that site() checks. Checked throwables escape unwrapped through pass.
			return (PublicAPI) ((CallSite) link.get()).getTarget().invokeExact();
		}
		catch (Throwable thr)
		{
			throw CallSiteLinkage.pass(thr);
		}
	}

	private static MethodHandle linkFunctionHandle()
	{
		// Cell 1 caches the static linkFunction handle. A ReflectiveOperationException becomes a
		// LinkageError via failure.
		CallSiteLinkage link = CallSiteLinkage.cells.get(1);
		if (link == null)
			try
			{
				link = CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),null);
			}
			catch (ReflectiveOperationException e)
			{
				link = CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(e));
			}
			catch (LinkageError e)
			{
				link = CallSiteLinkage.keep(1,null,e);
			}
		return (MethodHandle) link.get();
	}

	/**
	 * Holds either a value or the error to rethrow. Both fields are final.
	 */
	private static final class CallSiteLinkage
	{
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value=value;
			this.error=error;
		}
		final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
		static CallSiteLinkage keep(int cell,Object value, LinkageError error)
		{
			// compareAndSet from null means the first stored result wins a race, and every thread
			// then reads that same entry.
			cells.compareAndSet(cell,null,new CallSiteLinkage(value,error));
			return cells.get(cell);
		}
		Object get()
		{
			if (error!=null) throw error;
			return value;
		}
		static Object site(MethodHandle handle,Object...arguments)
		{
			try
			{
				Object site = handle.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the expected MethodType. A site of any other type fails as
				// WrongMethodTypeException, then as BootstrapMethodError.
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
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

		static Object constant(MethodHandle handle,Object...arguments)
		{
			try
			{
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				// The identity handle for the class in arguments[2] converts the bootstrap result
				// to that type. A mismatch surfaces as BootstrapMethodError.
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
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

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T
		{
			// T is inferred as RuntimeException at the call site, so a checked throwable passes
			// without being declared. The method never returns normally.
			throw (T)t;
		}

		static LinkageError failure(ReflectiveOperationException e)
		{
			// A NoSuchMethodException becomes a NoSuchMethodError with the same message. The later
			// checks override the IncompatibleClassChangeError default.
			if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError link = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) link = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) link = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) link = new NoSuchFieldError(e.getMessage());
			link.initCause(e.getCause()==null?e:e.getCause());
			return link;
		}
	}

	private static MethodType linkFunctionType()
	{
		// Must match linkFunction's signature, or findStatic fails and cell 1 stores a
		// NoSuchMethodError.
		Class<?> types[]={MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class};MethodType result = MethodType.methodType(CallSite.class,types);return result;
	}

	private static MethodType getPublicAPIType()
	{
		Class<?> types[]={};MethodType result = MethodType.methodType(PublicAPI.class,types);return result;
	}
}
