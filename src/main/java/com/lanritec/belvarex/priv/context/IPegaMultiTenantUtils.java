/*
 * Declares the multi-tenant operations: computing tenant hashes and a tenant's first browser URL,
 * running an activity as a tenant user, reading or deleting tenant data, and qualifying names per
 * tenant. A few methods take a PRThread and the rest take tenant IDs or plain strings.
 */
package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * Multi-tenant utilities. This interface is for internal use only
 */
public interface IPegaMultiTenantUtils
{
  public static final String VERSION = ModuleVersion.register ("$Id: IPegaMultiTenantUtils.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  public static final String COPYRIGHT = "Copyright (c) 2009  Example Corp.";

  public String tenantHash();

  /**
   * Unlike tenantHash, which takes no arguments, this derives a hash from an explicit thread and
   * tenant ID.
   */
  public String computeTenantHash(PRThread prt, String tenantId);
  
  public String calculateInitialTenantBrowserURL(String scheme, String tenantId, String serverURL, String bootstrapURLPrefix);
  
  /**
   * The only method here declaring PRNoSuchChildException; it names the tenant by both a user ID
   * and a tenant ID.
   */
  public void runActivityAsTenant(String aClassName, String aActivityName, ParameterPage aParamsPage, ClipboardPage aPrimaryPage, String aTenantUserId, String aTenantId) throws PRNoSuchChildException;
  
  public void deleteTenantData(String tenantId);

  public List<ClipboardPage> getAllTenantsDetails() throws PRException;

  public ClipboardPage getTenantDetails(String tenantId) throws PRException;

  /**
   * These overloads differ only by their second argument: none, a tenant ID, or an int called
   * numberToAppend.
   */
  public String getTenantQualifiedName( String name);
  public String getTenantQualifiedName( String name, String tenantId );

  public String getTenantQualifiedName( String name, int numberToAppend );

  /**
   * Return tenant unique identifier part.
   *
   * @return Tenant Unique ID
   */
  public String getTenantUniqueId();
  
  /**
   * Declares DatabaseException, so callers must handle a database failure when asking this.
   */
  boolean requiresTenantQualification(String className, String ruleName, String tableName, String schema) throws DatabaseException;
  
  public boolean isDevSystem();

  boolean isMultiTenantAdmin(PRThread prt);
}
