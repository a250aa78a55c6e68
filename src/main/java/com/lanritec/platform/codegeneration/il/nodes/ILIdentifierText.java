/*
 * ILConstant<String> of type TEXT with a public constructor, so visitors can tell it apart from a
 * plain text constant by its class.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

public class ILIdentifierText extends ILConstant<String> { 

	private static final String VERSION = ModuleVersion.register("$Id:$");

	
	public ILIdentifierText(String value) {
		super(ILScalar.TEXT, value);
	}
}
