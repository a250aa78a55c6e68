package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class Validate extends Conditional
{

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Vendor Inc.";

	public static final String VERSION =
		ModuleVersion.register("$Id: Validate.java,v 1.4 2006/04/26 21:06:28 devuser Exp $");


	public Validate(Activity aSameFlow)
	{
		super(aSameFlow);
	}

	/* not supported for validations; evaluate(String, char) is used instead */
	public final boolean evaluate()
	{
		throw new ZeusError(2,
		                    "Pega.Validate.evaluate");
	}

	/**
	   abort the executing state, not run other validations or set input value
	     */
	public final void failValidate()
	{
		// The shared validateFailed Error is thrown to unwind out of evaluate. DoValidate
		// recognizes it by identity.
		mIsValid = false;
		throw validateFailed;
	}

	/**
	   evaluate method is expected to call this method if it wants to fail validation
	   but continue processing
	     */
	public final void failContinue()
	{
		mIsValid = false;
	}


	public abstract void evaluate(String aValue, char aType);

	private boolean mIsValid = true;

	final boolean DoValidate(String aValue, char aType)
	{
		final String javaClassName = getClass().getName();

		inputEditProlog(javaClassName);

		try
		{
			// Only the validateFailed sentinel is absorbed. Any other Error propagates, and then
			// inputEditEpilog is skipped.
			evaluate(aValue, aType);
		}
		catch (Error aError)
		{
			if (aError != validateFailed)
			{
				throw aError;
			}
		}

		inputEditEpilog(javaClassName);

		// This is false if failValidate or failContinue was called during evaluate.
		return mIsValid;
	}

	// message to throw to fail out of validate

	static Error validateFailed = new Error();

}
