package com.lanritec.belvarex.priv.runtime.ui;

//Evaluates a UI when condition.
public interface IUIWhenEvaluator 
{
	/**
	 * Returns whether the given when condition passes.
	 */
	public abstract boolean evaluate(String condition);
}
