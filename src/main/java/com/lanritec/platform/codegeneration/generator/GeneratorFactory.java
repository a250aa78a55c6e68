/*
 * Creates a Generator for an ILELBridge and one of the three output targets listed in Target.
 */
package com.lanritec.platform.codegeneration.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;

public interface GeneratorFactory {
	enum Target {
		JAVA,
		REF_NAME_ONLY,
		JSON
	};

	String VERSION = ModuleVersion.register("$Id:$");

	Generator create(ILELBridge bridge, Target target);
}
