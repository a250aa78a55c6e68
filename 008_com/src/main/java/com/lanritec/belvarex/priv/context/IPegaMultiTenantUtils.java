package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;
import java.util.Optional;

/**
 * Tenant lookups, tenant-qualified names and actions run on behalf of a named tenant.
 */
public interface IPegaMultiTenantUtils
{
	/**
	 * Registers this file's revision string with ModuleVersion when the interface is first
	 * initialized.
	 */
	final static String VERSION = ModuleVersion.register("$Id: IPegaMultiTenantUtils.java 136451 2015-05-15 15:50:49Z devuser5 $");

	public String tenantHash();

	public String computeTenantHash(PRThread aThread, String aTenant);

	public String calculateInitialTenantBrowserURL(String aContextPath, String aTenantPath, String aPaymentType, String aTechType);

	/**
	 * Run the nominated activity as the named tenant.
	 *
	 * @param aTenantName the name of the tenant to assume
	 * @param aActivity the name of the activity to invoke
	 * @param aParams the set of parameters to pass into the activity
	 * @param aPrimaryPage the primary page to pass into the activity
	 * @param aPageClass the class name for the primary page
	 * @param aPageName the page name for the primary page
	 */
	public void runActivityAsTenant(String aTenantName, String aActivity, ParameterPage aParams, ClipboardPage aPrimaryPage, String aPageClass, String aPageName) throws PRNoSuchChildException;

	/**
	 * Removes stored data for the named tenant.
	 */
	public void deleteTenantData(String aTenantName);

	public List<ClipboardPage> getAllTenantsDetails() throws PRException;

	public ClipboardPage getTenantDetails(String aTenantName) throws PRException;

	/**
	 * Will return a tenant qualified name, if applicable.
	 */
	public String getTenantQualifiedName(String aName);

	/**
	 * Qualifies the name using the given tenant hash rather than the current tenant.
	 */
	public String getTenantQualifiedName(String aTenantHash, String aName);

	/**
	 * @return tenantQualifiedName generated based on tenant index.
	 */
	String getTenantQualifiedName(String aName, int aTenantUniqueHashIndex);

	/**
	 * @return the tenant unique id.
	 */
	public String getTenantUniqueId();


	public boolean isDevSystem();

	public boolean isMultiTenantAdmin(PRThread aThread);

	/**
	 * Returns an empty Optional when no tenant matches the hash.
	 */
	Optional<String> getTenantNameFromTenantHash(String aTenantHash);

}
