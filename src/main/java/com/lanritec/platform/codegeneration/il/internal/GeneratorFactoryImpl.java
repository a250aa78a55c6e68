/*
 * Builds a code generator for a requested target. The Java and ref-name generators are created
 * fresh on each call, wrapping the given bridge and the injected InstanceIdCalculator. For JSON
 * the shared JSONILGenerator.DEFAULT is returned, and it never sees the bridge.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.generator.Generator;
import com.lanritec.platform.codegeneration.generator.GeneratorFactory;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.InstanceIdCalculator;
import com.lanritec.platform.codegeneration.il.internal.generator.json.JSONILGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.refname.RefNameILGenerator;

import javax.inject.Inject;

public class GeneratorFactoryImpl implements GeneratorFactory
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	/**
	 * Injected once and shared by every Java and ref-name generator that this factory creates.
	 */
	private final InstanceIdCalculator instanceIdCalculator;
	
	@Inject
	public GeneratorFactoryImpl( final InstanceIdCalculator instanceIdCalculator )
	{
		this.instanceIdCalculator = instanceIdCalculator;
	}

	@Override
	public Generator create( ILELBridge bridge, Target target )
	{
		switch( target )
		{
			case JAVA:
				return new JavaCodeGenerator( bridge, this.instanceIdCalculator);
			case REF_NAME_ONLY:
				return new RefNameILGenerator( bridge, this.instanceIdCalculator);
			case JSON:
				// The bridge is not passed on, so JSON output cannot depend on how the bridge is
				// configured.
				return JSONILGenerator.DEFAULT;
			default:
				// Reached for any target value without a case above; a null target throws
				// NullPointerException at the switch instead of reaching here.
				throw new UnsupportedOperationException( "Unsupported generator target: " + target );
		}
	}
}
