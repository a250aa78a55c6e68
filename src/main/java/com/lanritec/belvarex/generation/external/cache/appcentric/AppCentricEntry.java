package com.lanritec.belvarex.generation.external.cache.appcentric;

import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.pub.runtime.FUASupport;

/**
 * Cache entry definition for new application access control model
 */
public interface AppCentricEntry extends RAEntryBase, SequencedEntry {
	/**
	 * Registers this file's source control identifier with ModuleVersion when the interface is
	 * first loaded, so the build of this module can be reported at runtime.
	 */
	String VERSION = ModuleVersion.register("$Id: AppCentricEntry.java 142730 2015-07-02 15:39:59Z JustinZhang $");

    /**
     * @return hash key of owning application.
     */
    public String getOwningAppHash();

    /**
     * @return hash key of tenant that this entry belongs to.
     */
    public String getTenantHash();

    /**
     * Set hash key for owning application
     */
    public void setOwningAppHash(String appHash);

    /**
     * @param instance An associated object that provides dependencies for a constructed rule Instead of using an
     *            instance directly there is an interface to prevent cyclic dependencies between Entry and Instance
     */
    public void setDependenciesFromAssembledClass(FUASupport instance);

    /**
     * @return the Cache lookup key
     */
    public Key getKey();

    /**
     * Set the Expiration (TTL) Time into the entry
     */
    public void setExpirationTime(long expirationTime);

    /**
     * Returns the expiration time stored by setExpirationTime; the unit and time base are whatever
     * the implementation chose when it set it.
     */
    public long getExpirationTime();

    /**
     * Update the DB entry for expiration info
     */
    public void updateDBExpiration();

    /**
     * Delete from the DB entry
     */
    public boolean deleteFromDB();

    /**
     * Update use count and last used time in db
     */
    public void updateUseCountAndLastUsed();

    /**
     * Key entry definition for new application access control model
     */
    public interface Key {
        /**
         * Key members identify a cached rule by type, upper-cased name, owning class, aspect and
         * application hash, so lookups for the same rule in different applications stay apart.
         */
        public String getRuleType();

        public String getRuleNameUpper();

        public String getOwningClass();

        public String getAspect();

        public String getAppHash();
    }

    /**
     * Each constant's display name is spelled the same as the constant, so a name read back from
     * storage maps to the constant through getDisplayName.
     */
    public enum EntryType {
        GLOBAL("GLOBAL"), PERSONAL("PERSONAL"), SHARE("SHARE"),UNKNOWN("UNKNOWN");

        private final String displayName;

        EntryType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

}
