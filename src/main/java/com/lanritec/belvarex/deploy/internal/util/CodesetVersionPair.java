/*
 * Pairs a codeset name with a version string so that code modules can be used as keys in hashed
 * collections. The constructor rejects a null or empty name, a null or empty version, and a
 * version that VersionUtils does not accept. Equality and hashing compare the name in lower case
 * and the version exactly, so "Rules" and "rules" with the same version are equal, while toString
 * keeps the name's original case.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Helper class to allow for identifying unique code during import. This class contains the ruleset name and version, and
 * provides equals and hashcode to make it useful for hashing. This allows us to identify the version of any code module rule.
 *
 */
public class CodesetVersionPair {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String codeset;
    private final String codesetVersion;

    public CodesetVersionPair(String codeset, String codesetVersion) {
        // The empty checks come before isVersionValid, so that method is never called with null or
        // an empty string.
        if (Strings.isNullOrEmpty(codeset)) {
            throw new IllegalArgumentException("codeset is a required value");
        }
        if (Strings.isNullOrEmpty(codesetVersion)) {
            throw new IllegalArgumentException("codesetVersion is a required value");
        }
        if (!VersionUtils.isVersionValid(codesetVersion)) {
            throw new IllegalArgumentException("codeset '" + codesetVersion + "' is not a valid version");
        }
        this.codeset = codeset;
        this.codesetVersion = codesetVersion;
    }

    public String getCodeset() {
        return codeset;
    }

    /**
     * Lower-casing uses the default locale, and every comparison in this class goes through this
     * method.
     */
    public String getCodesetDBCasing(){ return codeset.toLowerCase(); }

    public String getCodesetVersion() {
        return codesetVersion;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashing the lower-cased name keeps hashCode consistent with equals, so pairs that differ
        // only in case land in the same bucket.
        result = prime * result + getCodesetDBCasing().hashCode();
        result = prime * result + codesetVersion.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CodesetVersionPair other = (CodesetVersionPair) obj;
        if (!getCodesetDBCasing().equals(other.getCodesetDBCasing())) {
            return false;
        }
        if (!codesetVersion.equals(other.codesetVersion)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return codeset + ":" + codesetVersion;
    }

}
