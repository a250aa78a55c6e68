package com.lanritec.belvarex.invokedyn;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IdyManagerBase
{

	/**
	 * The registered identifier string is kept as it stands; it is registered when the interface
	 * is first initialized.
	 */
	String VERSION = ModuleVersion.register("$Id: IdyManagerBase.java 189212 2016-04-25 20:44:14Z AlexMorgan $");

	/**
	 * Called before instrument is used.
	 */
	void initialize();

	/*
	 * Instruments the given class file bytecode and returns the new
	 * class file bytecode.
	 **/
	byte[] instrument(byte[] pzInitialByteCode, String psClassName);

}
