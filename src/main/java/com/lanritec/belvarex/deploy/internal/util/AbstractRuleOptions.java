/*
 * Holds the mutable base rule options: a commit count that starts at 100, a fail-on-error flag
 * that starts as true, and pre-import commands kept in the order they are added.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.internal.archive.PreImportCommand;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class AbstractRuleOptions implements IBaseRuleOptions {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Package-private and unchecked, so the setter stores zero or negative values just as it
	 * stores positive ones.
	 */
	int mCommitAfterCount = 100;
	private boolean mShouldFailOnError = true;

	private List<PreImportCommand> preImportCommands = new ArrayList<>();

	@Override
	public List<PreImportCommand> getPreImportCommands() {
		// Returns the internal list itself, so changes a caller makes to it change these options.
		return preImportCommands;
	}

	@Override
	public void addPreImportCommand(PreImportCommand command) {
		// Duplicates and nulls are accepted, since ArrayList permits both.
		preImportCommands.add(command);
	}

	@Override
	public void setCommitAfterCount(int commitAfterCount) {
		mCommitAfterCount = commitAfterCount;

	}

	@Override
	public void setFailOnError(boolean bIsFailOnError) {
		mShouldFailOnError = bIsFailOnError;
	}

	@Override
	public int getCommitAfterCount() {
		return mCommitAfterCount;
	}

	@Override
	public boolean shouldFailOnError(){
		return mShouldFailOnError;
	}

}
