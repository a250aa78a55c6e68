package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the interface between the PRPC High Availability features and the mbean
 * plumbing in Prweb
 */
public class HighAvailabilityManagement extends MBeanHelper
{
	private static final String VERSION = ModuleVersion.register("$Id: HighAvailabilityManagement.java 93454 2014-06-13 15:14:11Z echo $");

	/**
	 * The version here is "7"."1", unlike the "1"."0" used by most helpers in this package.
	 */
	private static final String MBEANMAJORVERSION = "7";
	private static final String MBEANMINORVERSION = "1";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.HighAvailabilityManagementAPI";
	private static final String MBEANNAME = "HighAvailabilityManagement";

	/**
	 * This field is static, so setCategory affects all instances.
	 */
	private static String Category = "Administration";

	/*
	 * This method should be overridden to return the category, if the default is
	 * not ok. Remove this metod otherwise
	 */
	public String getCategory()
	{
		return Category;
	}

	public void setCategory(String aCategory)
	{
		Category = aCategory;
	}

	/*
	 * Do not change this method.
	 */
	public String getName()
	{
		return MBEANNAME;
	}

	public String getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	public String getMinorVersion()
	{
		return MBEANMINORVERSION;
	}

	/*
	 * Operation Definitions for MBean HighAvailabilityManagement
	 */

  /**
   * Will begin the quiesce processing for this node.
   * 
   * @param aQuiesceType the kind of quiesce to perform
   */
  public String beginQuiesce(String aQuiesceType)
  {
    ArrayList<Class<?>> types = new ArrayList<Class<?>>();
    types.add(String.class);
    ArrayList<Object> obs = new ArrayList<Object>();
    obs.add(aQuiesceType);
    return invokeOperation(CLASSNAME, "beginQuiesce", types, obs);
  }


  /**
   * Will begin quiesce processing for this node without a quiesce type.
   */
  public String beginQuiesce()
  {
    // With null types and values, this selects the no-argument form of beginQuiesce on the target.
    return invokeOperation(CLASSNAME, "beginQuiesce", null, null);
  }

  /**
   * Will stop quiesce processing for this node
   */
  public String cancelQuiesce()
  {
    return invokeOperation(CLASSNAME, "cancelQuiesce", null, null);
  }

  /**
   * Get an integer count of non admin.quiesce users that have sessions on this node
   */
  public String getActiveNonQuiesceAdminUserCount()
  {
    return invokeOperation(CLASSNAME, "getActiveNonQuiesceAdminUserCount", null, null);
  }

  /**
   * See if the cluster is upgrading.
   */
  public String isClusterUpgrading()
  {
    return invokeOperation(CLASSNAME, "isClusterUpgrading", null, null);
  }

  /** 
   * Set an indicator to say that the upgrade is being done, or is done.
   * The zero downtime upgrade flag is passed as false.
   */
  public String setClusterUpgrading(String upgrading)
  {
    // Passing null as the second flag makes Boolean.valueOf return false, so zero-downtime upgrade
    // is always false through this overload.
    return setClusterUpgrading(upgrading, null);
  }

  /** 
   * Set an indicator to say that the upgrade is being done, or is done.
   * @param upgrading String Indicates if upgrading is occurring
   * @param zeroDowntimeUpgrade String  Indicates if zero downtime node upgrade is done
   */
  public String setClusterUpgrading(String upgrading, String zeroDowntimeUpgrade)
  {
    // Unlike the other operations, these parameters are declared as Boolean.class, so the target
    // must take two Boolean parameters, not Strings.
    List<Class<?>> types = new ArrayList<Class<?>>();
    types.add(Boolean.class);
    types.add(Boolean.class);
    List<Boolean> obs = new ArrayList<Boolean>();
    // Boolean.valueOf gives true only for "true", ignoring case. Null, empty or any other text
    // becomes false without an error.
    obs.add(Boolean.valueOf(upgrading));
    obs.add(Boolean.valueOf(zeroDowntimeUpgrade));
    return invokeOperation(CLASSNAME, "setClusterUpgrading", types, obs);
  }

  /**
   * Disables background processing on startup.
   */
  public void disableBackgroundProcessingOnStartup() 
  {
    // Any result from the target is discarded.
    invokeOperation(CLASSNAME, "disableBackgroundProcessingOnStartup", null, null);
  }

  /**
   * Enables background processing on startup. 
   */
  public void enableBackgroundProcessingOnStartup() 
  {
    invokeOperation(CLASSNAME, "enableBackgroundProcessingOnStartup", null, null);
  }

} // of HighAvailabilityManagement
