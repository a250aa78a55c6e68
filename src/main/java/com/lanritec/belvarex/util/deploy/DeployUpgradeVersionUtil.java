package com.lanritec.belvarex.util.deploy;

import java.util.Objects;

public class DeployUpgradeVersionUtil {
    private static final String VERSION = "$Id: DeployUpgradeVersionUtil.java 202051 2016-07-05 15:44:07Z DevUserB $";

    private final UpgradeDataModel mData;
    private final String mBuildName;

    public DeployUpgradeVersionUtil(UpgradeDataModel data, String buildName) {
        mData = data;
        mBuildName = buildName;
    }

    /**
     * Grabs the latest {@link com.lanritec.belvarex.util.deploy.DataAdminProduct} and returns its "UpgradeFromVersion", which is the starting
     * version before an upgrade. If there is no product, its upgrade from version is 'null', or it is neither internal nor of this build,
     * the RSV is used as the upgrade from version.<br>
     *
     * @return String (Starting PRPC version)
     */
    public String getUpgradeFromVersion() {
        DataAdminProduct mostRecentProduct = mData.getLatestProduct();

        // The stored upgrade-from version is used only when the latest product is internal or was
        // written by this build; otherwise the ruleset version is the fallback.
        if (mostRecentProduct != null && mostRecentProduct.getUpgradeFromVersion() != null &&
                (mostRecentProduct.isInternal() || mBuildName.equals(mostRecentProduct.getBuildName()))) {
            return mostRecentProduct.getUpgradeFromVersion();
        } else
            return mData.getReleaseStringFromRuleSet();
    }


    public boolean isSystemPreUpgrade() {
        DataAdminProduct mostRecentProduct = mData.getLatestProduct();

        if (Objects.isNull(mostRecentProduct)) {
            return true;
        }

        return !mBuildName.equals(mostRecentProduct.getBuildName());
    }

    /**
     * Grabs the latest {@link com.lanritec.belvarex.util.deploy.DataAdminProduct} for this build and returns its "UpgradeFromVersion", which is the starting
     * version before an upgrade.<br>
     * Throws an IllegalStateException if no such product is found.
     *
     * @return String (Starting PRPC version)
     */
    public String getUpgradeFromVersionDataOnly() {
        // Unlike getUpgradeFromVersion, the lookup is restricted to this build and there is no
        // ruleset fallback.
        DataAdminProduct mostRecentProduct = mData.getLatestProduct(mBuildName);
        if (mostRecentProduct == null) {
            throw new IllegalStateException("Could not find latest product in the pr_data_admin_product table");
        } else {
            // May return null if the product row has no upgrade-from version.
            return mostRecentProduct.getUpgradeFromVersion();
        }
    }

    /**
     * Returns the release string taken from the ruleset versions. This can be used as a fall back value, but it may not represent the
     * actual version a system was running at.<br>
     * <p>
     * Prefer the {@link DeployUpgradeVersionUtil#getUpgradeFromVersion} and {@link DeployUpgradeVersionUtil#getUpgradeFromVersionDataOnly} methods.
     *
     * @return String (Starting PRPC version)
     */
    public String getVersionFromRSV() {
        return mData.getReleaseStringFromRuleSet();
    }
}
