/*
 * Keeps one shared, process-wide table from description strings to ReporterOperation objects:
 * package code registers entries through put, callers resolve a description with parse, and
 * getAllOperations exposes every registered operation.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.monitor.external.database.ReporterOperationUtil;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReporterOperationUtilImpl implements ReporterOperationUtil {

	private static final String VERSION = ModuleVersion.register("$Id: ReporterOperationUtilImpl.java 16561 2011-11-02 14:00:45Z jsmith $");

	private final Map<String,ReporterOperation> oOperationNames = new HashMap<String,ReporterOperation>();

	private static final ReporterOperationUtilImpl gInstance = new ReporterOperationUtilImpl();

	public static final ReporterOperationUtilImpl getInstance()
	{
		return gInstance;
	}

	private ReporterOperationUtilImpl(){}

	/**
	 * A second put with the same description replaces the earlier operation.
	 */
	void put(String desc, ReporterOperation aOp)
	{
		oOperationNames.put(desc,aOp);
	}

	public ReporterOperation parse(String aDesc)
	{
		 // Exact, case-sensitive match on the whole string; a description that was never
		 // registered yields null.
		 return oOperationNames.get(aDesc);
	}

	public Collection getAllOperations()
	{
		// Returns the map's live values view, so operations put later show up in it.
		return oOperationNames.values();
	}

}
