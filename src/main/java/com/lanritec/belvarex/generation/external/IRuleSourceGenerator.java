/*
 * Declares a generator contract with generate and compile. Each turns a Page into an
 * AssemblyResult, takes an error list and may throw AssemblyPipelineException. The interface also
 * holds a static helper that reads the object class name from a clipboard page.
 */
package com.lanritec.belvarex.generation.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.AssemblyResult;

import java.util.List;

public abstract interface IRuleSourceGenerator {
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
	static final String VERSION = ModuleVersion.register("$$");
	
	public abstract AssemblyResult generate(Page p, List<String> errorList) throws AssemblyPipelineException;
	
	public abstract AssemblyResult compile(Page p, List<String> errorList) throws AssemblyPipelineException;
	
	/**
	 * Throws PRRuntimeError for a null page and InvalidParameterException when pxObjClass is
	 * empty, and otherwise returns that value as is.
	 */
	public static String getObjClass(ClipboardPage clipboardPage) {
		if(clipboardPage == null) {
			  throw new PRRuntimeError("Executable-NoPageForCheckJavaGen");
		}
		String className = clipboardPage.getProperty("pxObjClass").getStringValue();
		// This checks only the length, so a value made only of spaces passes.
		if (className.length() == 0) {
			throw new InvalidParameterException("Database-BadClassDef\t");
		}
		return className;
	}

}
