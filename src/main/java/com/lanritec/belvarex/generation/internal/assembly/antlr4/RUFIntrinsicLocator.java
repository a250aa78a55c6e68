/*
 * Maps a function-call node to an IIntrinsicFunction by loading a class whose name is built from
 * the node's library and function names. Each lookup, hit or miss, is cached in a shared
 * concurrent map. A miss is cached as the NO_INTRINSIC sentinel, so later calls skip the class
 * load, and the sentinel is turned back into null before it is returned.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RUFIntrinsicLocator {
	private final static String VERSION = ModuleVersion.register("$Id: RUFIntrinsicLocator.java 51698 2013-04-11 17:51:18Z KennethOlson $");
	final private static LogHelper oLog = new LogHelper(RUFIntrinsicLocator.class);

	/**
	 * Keyed by the same string used as the class simple name. Values are a loaded instance or
	 * NO_INTRINSIC, never null.
	 */
	final private static Map<String, IIntrinsicFunction> gKnownIntrinsics = new ConcurrentHashMap<String, IIntrinsicFunction>();
	final private static IIntrinsicFunction NO_INTRINSIC = new IIntrinsicFunction() {

		@Override
		public boolean implementedAsIntrinsic(final AssemblyContext aContext, final PRFunctionNodeInfo aNode) {
			return false;
		}

		@Override
		public boolean hasCustomCodeEmitter() {
			return false;
		}

		@Override
		public void emitCode(final CodeBufferManager aCode, final PRFunctionNodeInfo aNode, final int aLevel) {
			// Nothing to do.  Will never be called
		}

		@Override
		public boolean useStandardTypePromotion() {
			return false;
		}

	};

	public static IIntrinsicFunction findIntrinsicDescriptor(final PRFunctionNodeInfo aNode) {
		IIntrinsicFunction theIntrinsic = null;
		final String library = aNode.getLibrary();
		if (library != null) {
			final String function = aNode.getFunctionName();
			if (function != null) {
				// Example: library "Foo" and function "Bar" give the key "FOO_bar", so the class
				// looked up is FOO_bar in the intrinsic package. A null library or function
				// returns null without caching anything.
				final String key = library.toUpperCase() + "_" + function.toLowerCase();
				theIntrinsic = gKnownIntrinsics.get(key);
				if (theIntrinsic == NO_INTRINSIC) {
					theIntrinsic = null;
				} else if (theIntrinsic == null) {
					Class implClass = null;
					try {
						implClass = Class.forName("com.lanritec.belvarex.generation.internal.assembly.antlr4.intrinsic." + key);
						// Needs an accessible no-argument constructor. A ClassCastException or an
						// exception thrown by the constructor is not caught here, so nothing is
						// cached for that key.
						theIntrinsic = (IIntrinsicFunction)implClass.newInstance();
					} catch (final ClassNotFoundException e) {
						// Expected to fail if there is no intrinsic implementation
					} catch (final InstantiationException e) {
						oLog.error("Problem instantiating intrinsic descriptor for \""+key+"\"", e);
					} catch (final IllegalAccessException e) {
						oLog.error("Problem accessing intrinsic descriptor for \""+key+"\"", e);
					}
					if (theIntrinsic == null) {
						gKnownIntrinsics.put(key, NO_INTRINSIC);
					} else {
						gKnownIntrinsics.put(key, theIntrinsic);
						if (oLog.isInfoEnabled()) oLog.info("Rule Assembly using intrinsic implementation for: "+key);
					}
				}
			}
		}
		return theIntrinsic;
	}
}
