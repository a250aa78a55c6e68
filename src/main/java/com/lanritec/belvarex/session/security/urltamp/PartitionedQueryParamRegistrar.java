package com.lanritec.belvarex.session.security.urltamp;

import java.io.Serializable;
import java.util.Map;

/****
 * A Registrar for query params that should be promoted when processing a urlAction under the same tab title
 *
 */
public interface PartitionedQueryParamRegistrar extends Serializable
{

	/***
	 * Registers params taken from a urlAction having a "tab title" to which they are associated
	 * @param aTabTitle
	 * @param aFilteredParams - should be the same distribution of params that is obtained from the delegated request wrapper
	 */
	public void register(String aTabTitle, Map<String, String>aFilteredParams);
	
	/**
	 * For a given set of params supplied from a urlaction and the form submission flag, tells
	 * whether the params have already been registered
	 * @return true if the params are registered
	 */
	public boolean isRegistered(Map<String, String> aPromptedParams, boolean aFormSubmission);

	/**
	 * Drops the registrations kept under one tab title.
	 */
	public void clear(String aTabTitle);
	
	/**
	 * Drops the registrations of every tab title.
	 */
	public void clear();
	
	/**
	 * Returns a registrar holding the same registrations, so it can be changed without touching
	 * this one.
	 */
	public PartitionedQueryParamRegistrar copy();
}
