/*
 * Runs a caller's action with the current engine thread switched into a set of facility states,
 * then puts each one back. doWithThreadState applies every requested state with makeItSo, saves
 * the previous value it returns, runs the action, and in a finally block passes each saved value
 * to unwind, so restoring happens even when the action throws. state only lets callers build the
 * array inline as varargs.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.EnumMap;

public class ThreadStateAction {
	private static final String VERSION = ModuleVersion.register("$Id: ThreadStateAction.java 89183 2014-05-13 12:26:01Z RobReece $");

	public static Object doWithThreadState(PRThreadState.EngineFacilityState [] requiredEngineFunctionality, PRThreadState.ThreadAction action) {
		IPRThread lThread = (IPRThread)ThreadContainer.get();
		
		if (lThread==null) {
			throw (new PRRuntimeException("no prthread to set state on."));
		}
		
		// The EnumMap holds one entry per state, so if a state is listed twice, the second
		// makeItSo result overwrites the first and both unwind calls get that value.
		EnumMap<PRThreadState.EngineFacilityState, Boolean> lExistingState = new EnumMap<PRThreadState.EngineFacilityState, Boolean>(PRThreadState.EngineFacilityState.class);
		
		for (PRThreadState.EngineFacilityState lRequiredState : requiredEngineFunctionality) {
			Boolean lPreviousState = lRequiredState.makeItSo(lThread);
			lExistingState.put(lRequiredState, lPreviousState);
		}
		
		try {
			return action.action();
		} finally {
			for (PRThreadState.EngineFacilityState lRequiredState : requiredEngineFunctionality) {
				lRequiredState.unwind(lExistingState.get(lRequiredState), lThread);
			}
		}
	}
	
	public static PRThreadState.EngineFacilityState []state(PRThreadState.EngineFacilityState ...aEngineFacilityStates) {
		return aEngineFacilityStates;
	}
}
