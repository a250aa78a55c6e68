/*
 * A marker type for IL nodes that act as statements. It adds nothing to ILNode.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ILStatement extends ILNode
{
	String VERSION = ModuleVersion.register("$Id:$");
}
