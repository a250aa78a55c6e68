/*
 * Declares code generation from IL: rendering a single node or a whole unit to a code string,
 * returning a GenerationResult that also carries the class name, and comparing two outputs with
 * differences signalled by GeneratedCodeMismatchException.
 */
package com.lanritec.platform.codegeneration.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.GeneratedCodeMismatchException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;

public interface Generator {
	String VERSION = ModuleVersion.register("$Id:$");
	
	String generateCode(ILNode ilNode);

	String generateCode(ILUnit unit, boolean compileOnThread, String engineCoreVersionFilterId);

	GenerationResult generate(ILUnit unit, boolean compileOnThread, String engineCoreVersionFilterId);
	
    public void compareElAndIlCode(String elOutput, String ilOutput, boolean stopOnError) throws GeneratedCodeMismatchException;
}
