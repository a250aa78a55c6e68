/*
 * Describes a query over interaction history: which fields to retrieve, or all of them, sets of
 * field conditions, a limit in days and rule keys, plus a slot for a cached SQL object.
 * isSubCondition compares two condition maps.
 */
package com.lanritec.decision.dsm.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface InteractionHistoryQuery
{
	String COPYRIGHT = "Copyright (c) 2013  Example Vendor";
	String VERSION = ModuleVersion.register("$Id: InteractionHistoryQuery.java 0 2019-10-10 14:59:39Z - $");

	Set<String> getUsedInteractionHistoryFields();

	Collection<Map<String, String>> getInteractionFieldConditions();

	int getMaxNumberOfDays();

	boolean isEmpty();

	StringMap getInteractionRuleKeys();

	void setMaxNumberOfDays(int maxNumberOfDays);

	void addFieldToRetrieve(String fieldName);

	void addFieldToRetrieve(Collection<String> fieldNames);

	void setToRetrieveAllFields();

	boolean isSubCondition(Map<String, String> condition, Map<String, String> subCondition);

	void addFieldConditions(Map<String, String> fieldConditions);

	Object getSQLObjectCache();

	void setSQLObjectCache(Object sqlObjectCache);
}
