package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

/**
 * Root of every IL tree node; traversal goes through accept.
 */
public interface ILNode
{
	String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Simple visitor pattern. The returned object may (or may not) be an ILNode.
	 */
	public <T> T accept(ILVisitor<T> visitor);
}
