/*
 * Immutable pair of elapsed and CPU times held as doubles; JavaCompilationResults keeps one for
 * compilation and one for assembly, and this code fixes no unit.
 */
package com.lanritec.platform.codegeneration.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class JavaAssemblyTime
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final double mElapsedTime;
	private final double mCpuTime;
	
	public JavaAssemblyTime(double aElapsedTime, double aCpuTime) {
		this.mElapsedTime = aElapsedTime;
		this.mCpuTime = aCpuTime;
	}

	public double getElapsedTime() {
		return mElapsedTime;
	}

	public double getCpuTime() {
		return mCpuTime;
	}
	
}
