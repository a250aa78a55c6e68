/*
 * Describes one recorded hotfix event: its ID, description, action, creator, creation time and
 * save time. HotfixAction supplies display text for the installed, rolled back and committed
 * actions.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public interface HotfixHistory
{
    static final String VERSION = ModuleVersion.register("$Id: HotfixHistory.java 113678 2014-11-20 20:08:05Z SamRivera $");

    String getDescription();
    String getID();
    String getAction();
    String getCreatedBy();
    Date getCreatedDateTime();
    Date getSaveDateTime();

    enum HotfixAction
    {
        INSTALLED("Installed"),
        ROLLEDBACK("Rolled Back"),
        COMMITTED("Committed");
        
        private String value;

        private HotfixAction(String val)
        {
            value = val;
        }

        /**
         * Returns the display text, not the constant name, so ROLLEDBACK prints as "Rolled Back";
         * name() still gives "ROLLEDBACK".
         */
        @Override
        public String toString()
        {
            return value;
        }
    }
    
	
}
