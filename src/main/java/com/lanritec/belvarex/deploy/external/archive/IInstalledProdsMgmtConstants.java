/*
 * Holds the stored status values of installed products as an enum. Each constant's toString
 * returns the stored text, so it can be concatenated straight into a query.
 */
package com.lanritec.belvarex.deploy.external.archive;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Constants of the installed products (Data-Admin-Products-Installed and its hotfix, ML and
 * staged classes).
 */
public interface IInstalledProdsMgmtConstants
{
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The status (pyStatus) of an installed product; toString gives the stored value, as
     * getValue does, so the constants go into queries as they stand.
     */
    enum ProductStatus
    {
        STAGED("Staged"),
        APPLIED("Applied"),
        COMMITTED("Committed"),
        /**
         * The stored text contains a space and differs from the constant's name, so
         * Enum.valueOf("Rolled Back") fails. Mapping a stored value back to a constant needs a
         * match on getValue.
         */
        ROLLEDBACK("Rolled Back");

        private final String value;

        private ProductStatus(String aValue)
        {
            value = aValue;
        }

        public String getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }
}
