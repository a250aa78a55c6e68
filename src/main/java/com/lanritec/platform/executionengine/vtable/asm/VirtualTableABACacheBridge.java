/*
 * Declares a single lookup that builds a map of string keys to assembly parameters from an
 * executable and a property map.
 */
package com.lanritec.platform.executionengine.vtable.asm;

import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.Map;

/**
 * A bridge between assembly and ABA caching
 */
@Deprecated
public interface VirtualTableABACacheBridge {

  Map<String, AssemblyParameters> getControlAssemblyParameters(IExecutable thread, StringMap props);

}
