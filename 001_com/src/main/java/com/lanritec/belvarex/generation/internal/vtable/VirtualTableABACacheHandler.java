/*
 * Reads the control assembly parameters that a generated section class exposes through a static
 * getAssemblyParametersMap method. The rule-key overload resolves the class name through the
 * assembly cache wrapper and delegates to the class-name overload. That overload loads the class
 * with the engine class loader and invokes the method reflectively with stream builder tools from
 * the current session. It can also reload the class afterwards, and it turns reflection failures
 * into a logged error and an empty map.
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

public class VirtualTableABACacheHandler implements VirtualTableABACacheBridge {
    private static final String VERSION = ModuleVersion.register("$$");
	protected static final LogHelper oLog = new LogHelper(VirtualTableABACacheHandler.class);
    
	private AssemblyCacheWrapper mAssemblyCacheWrapper;
    
    public VirtualTableABACacheHandler(AssemblyCacheWrapper aAssemblyCacheWrapper) {
        mAssemblyCacheWrapper = aAssemblyCacheWrapper;
    }

    /**
     * Leaves the cache wrapper null, so on an instance built this way only the class-name
     * overload, which never reads the wrapper, can be used.
     */
    public VirtualTableABACacheHandler() {

	}

	/**
     * Looks up the assembled class for the given rule keys and reads the control assembly
     * parameters exposed by that class. Returns an empty map if no assembled class is known.
     */
    @Override
    public Map<String, AssemblyParameters> getControlAssemblyParameters(IExecutable aContext, StringMap aKeys) {
    	String assembledClassName = mAssemblyCacheWrapper.getAssembledClassName(aKeys);
        if (assembledClassName == null) {
            return Collections.emptyMap();
        }
        // Passes false so the section class is not reloaded after its parameters are read.
        return getControlAssemblyParameters(aContext, assembledClassName, false);
    }

	public Map<String, AssemblyParameters> getControlAssemblyParameters(IExecutable aContext, String aSectionClassName, boolean aShouldUnloadSectionClass) {
    	Map<String, AssemblyParameters> controlAssemblyParameters = new HashMap<>();
    	
    	IStreamBuilderTools ctorStreamBuilderTools = null;
    	
    	PRClassLoader oClassLoader = getPRClassLoader();
    	try {
    		
    		// The method is invoked below with a null receiver, so it must be static; this cast is
    		// unchecked and performs no runtime check.
    		Class<GeneratedJava> clazz = (Class<GeneratedJava>) oClassLoader.loadClass(aSectionClassName);
    		String methodName = "getAssemblyParametersMap";
			Method method = clazz.getDeclaredMethod(methodName, StreamBuilderToolKit.class);
    		// Tools are obtained only after the method lookup succeeds, so a missing class or
    		// method leaves nothing to pop in the finally block.
    		ctorStreamBuilderTools = PREngineProvider.getSession().ctorStreamBuilderTools(aContext);

    		Object output = method.invoke(null, ctorStreamBuilderTools);
    		
    		// A null result keeps the empty HashMap, so this method never returns null.
    		if (output != null) {
    			controlAssemblyParameters = (Map<String, AssemblyParameters>) output;
    		}
    	} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    		// Each listed failure, including an exception thrown inside the generated method, is
    		// logged and the empty map is returned.
    		oLog.error(e, "Not able to get the HTML Control parameters from generated section invalidation. SectionClassName [%s] ", aSectionClassName);
    	} finally {
    		// Runs on success and failure alike, so the class is reloaded even when reading its
    		// parameters failed.
    		if (aShouldUnloadSectionClass) {
    			oClassLoader.reload(aSectionClassName);
    		}
    		if (ctorStreamBuilderTools != null) {
    			ctorStreamBuilderTools.pop();
    		}
    	}
    	
    	return controlAssemblyParameters;
    }

	private PRClassLoader getPRClassLoader() {
		return PREngineProvider.getGen().getPRClassLoader();
	}

}
