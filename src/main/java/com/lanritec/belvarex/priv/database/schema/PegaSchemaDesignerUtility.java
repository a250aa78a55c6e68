package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * 
 * This interface is used by PegaDBSchemaDesigner for filtering operations based on currently used DB 
 * 
 */
public interface PegaSchemaDesignerUtility {
	  public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
	  public static final String VERSION = ModuleVersion.register("$Id: PegaSchemaDesignerUtility.java 0 2019-10-10 14:59:42Z - $");
	  /**
	   * Decides per operation whether the current database supports it; the two-argument form
	   * checks an explicit database type instead.
	   */
	  public boolean showOperation(String operationName);
	  public boolean showOperation(String operationName, String dbType);
	  /**
	   * Results are written into the supplied dbList page instead of being returned.
	   */
	  public abstract void  getAllowedDBs(String operationName, ClipboardPage dbList);
}
