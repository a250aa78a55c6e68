package com.lanritec.belvarex.util.deploy;

/**
 * Implement a DataAdminProduct object
 */
public class DataAdminProductImpl implements DataAdminProduct
{
  private static final String VERSION = "$Id: DataAdminProductImpl.java 148554 2015-08-12 16:03:40Z jdoe $";

  /**
   * Marker substring looked for in the instance name by isInternal().
   */
  private static final String INTERNAL_STRING = "NOT_FOR_CUSTOMER_DISTRIBUTION";

  private final String mInsName;
  private final String mUpgradeFromVersion;
  private final String mBuildName;

  /**
   * C'tor takes the DataAdminProduct member objects
   * @param insName name of DataAdminProduct object
   * @param upgradeFromVersion version to upgrade from
   * @param buildName build name
   */
  public DataAdminProductImpl(String insName, String upgradeFromVersion, String buildName)
  {
    // Values are stored as given, with no null or empty check, so a null insName fails only later
    // in isInternal().
    mInsName = insName;
    mUpgradeFromVersion = upgradeFromVersion;
    mBuildName = buildName;
  }

  /**
   * Get the name of this technical instance
   * @return String name of instance
   */
  @Override
  public String getInsName()
  {
    return mInsName;
  }

  /**
   * Is this an internal (not for customer distribution) version of the product?
   * @return True if it's an internal version
   */
  @Override
  public boolean isInternal()
  {
    // Null mInsName throws NullPointerException here. The match is case-sensitive and anywhere in
    // the name, so "X_NOT_FOR_CUSTOMER_DISTRIBUTION_1" counts as internal.
    return mInsName.contains(INTERNAL_STRING);
  }

  /**
   * What version is supported for upgrade with this product?
   * @return String of the version to upgrade from
   */
  @Override
  public String getUpgradeFromVersion()
  {
    return mUpgradeFromVersion;
  }

  /**
   * Get the build name
   * @return String of the build name
   */
  @Override
  public String getBuildName()
  {
    return mBuildName;
  }

  /**
   * Debugging string
   * @return Data admin product debug string
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Null fields print as "null" rather than throwing.
    sb.append("{Instance: ").append(mInsName).append(", version: ")
    .append(mUpgradeFromVersion).append(", build name: ").append(mBuildName).append("}");
    return sb.toString();
  }
}
