package com.lanritec.belvarex.priv.refactor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * 
 * Instance meta data together with its merge conflict state.
 * 
 *
 */
public final class MergeCandidate extends InstanceMetaDataCore implements Serializable
{
	public static final String VERSION = ModuleVersion.register("$Id: MergeCandidate.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * Separate from the superclass value because this class adds the merge state to the serialized
	 * form.
	 */
	private static final long serialVersionUID = 5137516895716415021L;


// Additional Instance Meta Data members
	private MergeState mInstanceState;


	// CONSTANTS

	/** Conflict resolution state */
	public static enum MergeState
	{
		/** Initialized and uneventful */
		Candidate,


		/** Candidate that overwrites an existing target instance */
		CandidateWarnTargetOverwrite,

		/** Candidate whose target is reported as protected on the system */
		CandidateWarnTargetSystem,

		/** Candidate whose target is available on the branch */
		CandidateWarnTargetBranch,


		/** Unhandled override conflict */
		UnhandledConflictOverride,

		/** Unhandled branch conflict */
		UnhandledConflictBranch,

		/** Unhandled overwrite conflict */
		UnhandledConflictOverwrite,

		/** Conflict handled and accepted */
		HandledConflictAccepted,
	
		/** Conflict handled and rejected */
		HandledConflictRejected,
/**
 * getFromString() checks each constant by name, so a new constant needs its own check there or it
 * cannot be loaded.
 */
;

		/**
		 * Enum loader
		 * 
		 * @param aInput
		 *            String form of MergeState to attempt to interpret
		 * @return MergeState enum value, or null if the input is null
		 * @throws IllegalArgumentException
		 *             if the String specified does not match any supported Enum values
		 */
		public static MergeState getFromString(String aInput)
		{
			// Null means no state was recorded and is passed through rather than rejected.
			if (aInput == null)
			{
				return (null);
			}// if - nothing to interpret

			// Matching is exact and case-sensitive against the constant names. Any other text,
			// including surrounding spaces, reaches the exception.
			if (aInput.equals(Candidate.toString()))
			{
				return (Candidate);
			}

			if (aInput.equals(CandidateWarnTargetOverwrite.toString()))
			{
				return (CandidateWarnTargetOverwrite);

			}

			if (aInput.equals(CandidateWarnTargetSystem.toString()))
			{
				return (CandidateWarnTargetSystem);

			}

			if (aInput.equals(CandidateWarnTargetBranch.toString()))
			{
				return (CandidateWarnTargetBranch);

			}

			if (aInput.equals(UnhandledConflictOverride.toString()))
			{
				return (UnhandledConflictOverride);
			}

			if (aInput.equals(UnhandledConflictBranch.toString()))
			{
				return (UnhandledConflictBranch);
			}

			if (aInput.equals(UnhandledConflictOverwrite.toString()))
			{
				return (UnhandledConflictOverwrite);
			}


			if (aInput.equals(HandledConflictAccepted.toString()))
			{
				return (HandledConflictAccepted);
			}

			if (aInput.equals(HandledConflictRejected.toString()))
			{
				return (HandledConflictRejected);
			}

			throw new IllegalArgumentException("Unknown enum element: " + aInput);
		}// getFromString(String)


	}// enum MergeState


	/** Creates a new, uninitialized MergeCandidate */
	protected MergeCandidate(InstanceCollection aContainer)
	{
		super(aContainer);
	}// MergeCandidate()


	public MergeState getInstanceState()
	{
		return (mInstanceState);
	}// getInstanceState()


	/**
	 * Set the merge state for this instance. No validation is performed for consistency with other factors of the
	 * instance.
	 */
	public void setInstanceState(MergeState aInstanceState)
	{
		// Does not call noteStateChange(), because the merge state affects neither the hash nor
		// the comparison key.
		mInstanceState = aInstanceState;
	}// setInstanceState(MergeState)


	/**
	 * Copies the merge state in addition to the inherited meta data.
	 */
	@Override
	public void copyWithNewParent(InstanceCollection aParent)
	{
		// The superclass creates the copy in aParent and registers it under this instance key. The
		// lookup below depends on that registration.
		super.copyWithNewParent(aParent);
		// cast is ok; the copy was created through the parent's createNewMergeCandidate()
		MergeCandidate mcDestination = (MergeCandidate) aParent.getForInsKey(getInsKey());

		// Copied after the inherited fields, since the copy exists only once the superclass call
		// returns.
		mcDestination.mInstanceState = mInstanceState;
	}// copyWithNewParent(InstanceCollection)


}// class MergeCandidate
