package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FormatStackTrace_090101_9056295663508399804 extends pegaaes_pegaaes implements Function
{	private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);
	/**
	 * Default Constructor
	*/
	public FormatStackTrace_090101_9056295663508399804() { }

	/**
	 * The overloaded invoke() method that overrides the same method in the Function interface.
	 * @param aArgs - Array consisting of parameters for invoking the function.
	 * @return an Object that is intended to be the value of the function.
	 * @exception Exception the exception class
	*/
	@Override
	public Object invoke (Object[] aArgs) throws Exception
	{
		// A ClassCastException is thrown here if aArgs[0] is not a String, and an index error if
		// aArgs is empty.
		String pzReturnValue = FormatStackTrace09_01_01((String)aArgs[0]);
		return pzReturnValue;
	}

	/**
	* Formats each line of a stack trace, dropping lines that repeat a reflection or clipboard frame.
	* @param StackTrace - parameter in function
	*/
	// String
	public static final String FormatStackTrace09_01_01(String StackTrace )
	{
		StringBuilder sb = new StringBuilder();
		String ret = StackTrace;
		StringReader sr = null;
		BufferedReader br = null;
		try
		{
			try
			{
				sr = new StringReader(StackTrace);
				br = new BufferedReader(sr);
				String line = null;
				boolean skip = false;
				// Each package key maps to whether the previous line contained it. Both start
				// false, so the first line of a run is always kept.
				Map<String, Boolean> methods = new HashMap<String, Boolean>();
				methods.put("sun.reflect",false);
				methods.put("com.lanritec.belvarex.data.internal.clipboard",false);
				while((line = br.readLine()) != null)
				{
					// a line is dropped when the previous line already contained the same package
					Iterator it = methods.entrySet().iterator();
					while (it.hasNext())
					{
						// Every key is updated on every line, and a line without the key resets it
						// to false, so only consecutive repeats collapse. For example, three
						// sun.reflect lines in a row keep only the first; a line between them
						// starts a new run.
						Map.Entry<String, Boolean> e = (Map.Entry<String, Boolean>) it.next();
						if (line.contains(e.getKey()))
						{
							if (e.getValue())
							{
								// One repeated key is enough to drop the line, even if the other
								// key starts a new run on it.
								skip = true;
							}
							else
							{
								methods.put(e.getKey(), true);
							}
						}
						else
						{
							methods.put(e.getKey(), false);
						}

					}
					if (!skip)
					{
						sb.append(formatStackTraceLine(line)).append("\n");
					}
					// The skip flag is reset on every line so a dropped line never carries over to
					// the next one.
					skip = false;
				}		
				if (sb.toString() != "") {
					ret = sb.toString();
				}
			}
			catch (Exception ioe)
			{
				throw new PRRuntimeException ("Unable to parse exception.", ioe);
			} // end catch
			finally
			{
				if (br != null) { br.close(); }
			} // end finally
		} catch (Throwable e) {

		}
 // ret starts as the input, so when a Throwable is caught the unformatted trace is returned.
 return ret;
} // function: FormatStackTrace09_01_01.

	
	// String
	private static final String[] pzMetadataString =
	{
		"FormatStackTrace", 
		"RULE-UTILITY-FUNCTION PEGAAES FORMATSTACKTRACE--(STRING) #20210617T022801.766 GMT", 
		"09-01-01", 
		"20210617T022801.766 GMT", 
		"PegaAES", 
		"Yes"
	}; 

	/**
	* Returns meta data at index 0.
	* FormatStackTrace
	* Returns meta data at index 1.
	* RULE-UTILITY-FUNCTION PEGAAES FORMATSTACKTRACE--(STRING) #20210617T022801.766 GMT
	* Returns meta data at index 2.
	* 09-01-01
	* Returns meta data at index 3.
	* 20210617T022801.766 GMT
	* Returns meta data at index 4.
	* PegaAES
	* Returns meta data at index 5.
	* Yes
	*/
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	/**
	* Returns the RuleSet name and version of the current Function.
	*/
	public static String[] getRuleSetForUnqualifiedVersion() {
		String[] sRulesetVer = new String[2];
		sRulesetVer[0] = pzMetadataString[4]; // rule set name
		sRulesetVer[1] = pzMetadataString[2]; // rule set version

		return sRulesetVer;
	}

	private static String formatStackTraceLine (String line)
	{
		// Cell 0 caches the linked call site after the first call. A link failure is cached as
		// well and rethrown by get() on every later call.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(linkage(), MethodHandles.lookup(), "FormatStackTraceLine", lineType(), "pegaaes_pegaaes", "FormatStackTraceLine--(String)"), null);
			}
			catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
		}
		try
		{
			// invokeExact needs the (String)String type from lineType(); site() already checked
			// that the target has that type.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(line);

		} catch (Throwable e) {
			// pass() rethrows the throwable as it is, checked ones included, without wrapping it.
			throw Linkage.pass(e);

		}
	}

	/**
	 * Cell 1 caches the bootstrap handle. A reflective failure is converted to a LinkageError so
	 * that every cell stores errors the same way.
	 */
	private static MethodHandle linkage()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageType()), null);

			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));

			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);

			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType linkageType()
	{
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType lineType()
	{
		Class<?>[] parameters = new Class<?>[] { String.class }; return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Each cell is written at most once and holds either a value or an error.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;
		Linkage (final Object value, final LinkageError error)
		{
			this.value = value; this.error = error;
		}

		static Linkage keep (final int cell, final Object value, final LinkageError error)
		{
			// compareAndSet lets only the first racing thread's result win; every caller then
			// reads the same stored entry.
			cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
		}

		Object get()
		{
			if (error != null) { throw error; } return value;
		}

		static Object site (MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object callsite = bootstrap.invokeWithArguments(arguments); if (!(callsite instanceof CallSite)) { throw new ClassCastException(); }

				// arguments[2] is the MethodType, because the argument order is lookup, name,
				// type, and then extra values.
				if (!((CallSite)callsite).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }

				return callsite;

			} catch (Error e) {
				throw e;

			} catch (Throwable e) {
				throw new BootstrapMethodError(e);

			}
		}

		static Object constant (MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// A bootstrap handle must take at least a Lookup and a name, with Lookup first.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }

				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

			} catch (Error e) {
				throw e;

			} catch (Throwable e) {
				throw new BootstrapMethodError(e);

			}
		}

		static LinkageError failure (ReflectiveOperationException e)
		{
			// An underlying LinkageError is returned as it is. Otherwise the error subtype mirrors
			// the reflective exception type.
			if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
			LinkageError error = new IncompatibleClassChangeError (e.getMessage()); if (e instanceof IllegalAccessException) { error = new IllegalAccessError (e.getMessage()); } if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError (e.getMessage()); }

			if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError (e.getMessage()); }

			error.initCause(e.getCause() == null ? e : e.getCause());

			return error;
		}

		static <T extends Throwable> RuntimeException pass (Throwable t) throws T { throw (T)t; }
	}
}
