/*
 * Pairs a fully qualified class name with its generated source code; both are set once in the
 * constructor and only read afterwards, as Generator.generate returns them.
 */
package com.lanritec.platform.codegeneration.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class GenerationResult {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String qualifiedClassName;
	private String code;

	public GenerationResult(String qualifiedClassName, String code) {
		this.qualifiedClassName = qualifiedClassName;
		this.code = code;
	}

	public String getQualifiedClassName() {
		return qualifiedClassName;
	}

	public String getCode() {
		return code;
	}
}
