/*
 * Describes an instance by name, optional upgrade-from version and build name, and flags internal
 * builds.
 */
package com.lanritec.belvarex.util.deploy

class DataAdminProduct(
    val insName: String,
    val upgradeFromVersion: String? = null,
    val buildName: String? = null
) {
    companion object {
        private const val SNAPSHOT = "SNAPSHOT"
        private const val DEV = "DEV"
    }
    /**
     * True only when the build name contains DEV or SNAPSHOT, ignoring case; a null build name
     * gives false.
     */
    val isInternal = buildName?.let {
        buildName.contains(DEV, ignoreCase = true) || buildName.contains(SNAPSHOT, ignoreCase = true)
    }?: false

    override fun toString(): String {
        return "{Instance: $insName, Upgraded from version: $upgradeFromVersion, Build name: $buildName}"
    }
}
