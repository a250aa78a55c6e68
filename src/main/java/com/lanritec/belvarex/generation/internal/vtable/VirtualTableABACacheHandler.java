/*
 * Reads the control assembly parameters of a generated section class by loading it through the
 * engine's class loader and reflectively calling its static getAssemblyParametersMap method with
 * stream builder tools made for the caller's context. The key-based overload first asks the
 * assembly cache wrapper for the assembled class name, then hands that name to the class-name
 * overload. The class-name overload pops any tools it created and, when asked, reloads the section
 * class, whether or not the call succeeded.
 */
package com.lanritec.belvarex.generation.internal.vtable;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheWrapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.platform.executionengine.vtable.asm.VirtualTableABACacheBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the VirtualTableABACacheBridge interface. It gets the control assembly parameters of a generated
 * section class through reflection, using stream building tools created for the given context.
 */
public class VirtualTableABACacheHandler implements VirtualTableABACacheBridge {

	private static final String VERSION = ModuleVersion.register("$$");
	protected static final LogHelper oLog = new LogHelper(VirtualTableABACacheHandler.class);
	private AssemblyCacheWrapper mAssemblyCacheWrapper;
	
	public VirtualTableABACacheHandler(AssemblyCacheWrapper aAssemblyCacheWrapper) {
		mAssemblyCacheWrapper = aAssemblyCacheWrapper;
	}
	
	public VirtualTableABACacheHandler() {
	}

	public Map<String, AssemblyParameters> getControlAssemblyParameters(IExecutable aContext, StringMap aKeys) {
		// A null name means no assembled class is recorded for these keys, so the caller gets an
		// empty, immutable map.
		String assembledClassName = mAssemblyCacheWrapper.getAssembledClassName(aKeys);
		if (assembledClassName == null) {
			return Collections.emptyMap();
		}
		// Passes false, so the section class is not reloaded after this lookup.
		return getControlAssemblyParameters(aContext, assembledClassName, false);
	}

	public Map<String, AssemblyParameters> getControlAssemblyParameters(IExecutable aContext, String aSectionClassName, boolean aShouldUnloadSectionClass) {
		// Starts as an empty map, so a failed call or a null result still gives the caller an
		// empty map.
		Map<String, AssemblyParameters> controlAssemblyParameters = new HashMap<>();
		IStreamBuilderTools ctorStreamBuilderTools = null;
		PRClassLoader oClassLoader = getPRClassLoader();
		try {
			Class<GeneratedJava> clazz = (Class<GeneratedJava>) oClassLoader.loadClass(aSectionClassName);
			String methodName = "getAssemblyParametersMap";
			Method method = clazz.getDeclaredMethod(methodName, new Class<?>[] { StreamBuilderToolKit.class });
			ctorStreamBuilderTools = PREngineProvider.getSession().ctorStreamBuilderTools(aContext);
			// The target is null because the method is invoked as a static method of the generated
			// class.
			Object output = method.invoke(null, ctorStreamBuilderTools);
			if (output != null) {
				controlAssemblyParameters = (Map<String, AssemblyParameters>) output;
			}
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// Any reflective failure is logged and swallowed here, including an exception thrown
			// inside the generated method, which arrives wrapped in InvocationTargetException; the
			// finally block still runs before the return.
			oLog.error(e, "Not able to get the HTML Control parameters from generated section invalidation. SectionClassName [%s] ", aSectionClassName);
			return controlAssemblyParameters;
		}
		finally {
			if (aShouldUnloadSectionClass) {
				oClassLoader.reload(aSectionClassName);
			}
			if (ctorStreamBuilderTools != null) {
				// The tools exist only if loading the class and finding the method both succeeded.
				ctorStreamBuilderTools.pop();
			}
		}

		return controlAssemblyParameters;
	}
	
	private PRClassLoader getPRClassLoader() {
		return PREngineProvider.getGen().getPRClassLoader();
	}

}
