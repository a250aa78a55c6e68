/*
 * A test servant that prefixes its first input with echo:, so the input hello comes back as the
 * one-element array echo:hello.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;

import java.util.Map;

/**
 * An engine servant of the test: answers with what it was given, so a test sees that a call
 * reached the engine's invocation of its servant.
 */
public class EchoServant implements EngineServant
{
	public Object[] invoke(Object[] aInput, Map aInfo)
	{
		return new Object[] { "echo:" + aInput[0] };
	}
}
