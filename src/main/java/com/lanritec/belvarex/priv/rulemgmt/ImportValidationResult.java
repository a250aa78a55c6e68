package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the result of a set of import validations
 */
public class ImportValidationResult {
	
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	public static final String VERSION = ModuleVersion.register ("$Id: ImportValidationResult.java 0 2019-10-10 14:59:48Z - $");
	/**
	 * Declared but never used in this class.
	 */
	private static final LogHelper oLog = new LogHelper(ImportValidationResult.class);
	
	private List<String> mErrors = new ArrayList<String>();
	private boolean mIsValid = true;

	/**
	 * Returns all the error messages of the result
	 * @return List of error message Strings
	 */
	public List<String> getErrors () {
		// The live list is returned, so callers can add errors through it.
		return mErrors;
	}

	/**
	 * Adds another ImportValidationResult to this one by combining errors and valid status
	 * @param aResult ImportValidationResult to add into this one
	 */
	public void addResult(ImportValidationResult aResult) {
		mErrors.addAll(aResult.getErrors());
		// Uses AND, so one invalid result makes the combined result invalid for good.
		mIsValid &= aResult.isValid();
	}
	
	/**
	 * Adds an error message to the result
	 * @param aError Error to add
	 */
	public void addError(String aError) {
		// Adding an error does not change validity; callers have to call setValid(false)
		// themselves.
		mErrors.add(aError);
	}
	
	/**
	 * Adds all the given error messages to the result
	 * @param aErrors Collection of error messages to add
	 */
	public void addAllErrors(List<String> aErrors) {
		mErrors.addAll(aErrors);
	}
	
	/**
	 * Indicates whether the import can be performed based on this result
	 * @return Boolean indicating whether import can continue
	 */
	public boolean isValid() {
		return mIsValid;
	}
	
	/**
	 * Indicates whether the import can be performed based on this result
	 * @param aIsValid Boolean indicating whether import can continue
	 */
	public void setValid(boolean aIsValid) {
		// Overrides the combined validity and can set it back to true even after errors have been
		// added.
		mIsValid = aIsValid;
	}

}
