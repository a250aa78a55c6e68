/*
 * Builds a rule Inventory from a set of hotfix name and version pairs and a set of candidate rule
 * set names, and is also a LogWriter.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.google.common.base.Objects;
import com.lanritec.belvarex.deploy.internal.log.LogWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.Set;

public interface RuleInventoryGenerator extends LogWriter {
    public static final String VERSION =
        ModuleVersion.register("$Id: RuleInventoryGenerator.java 122400 2015-01-29 20:54:43Z DavisWalsh $");
    
    public Inventory generateRuleInventory(Set<NameVersionPair> hotfixes, Set<String> candidateRuleSetNames);

    public static class NameVersionPair {
        public String name;
        public String version;

        public NameVersionPair(String name, String version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public boolean equals(Object other) {
            // Equality goes through hashCode, so it depends only on the text name:version; a null
            // field appears as the text null.
            if (other instanceof NameVersionPair)
                return Objects.equal(this.hashCode(), other.hashCode());
            else
                return false;
        }

        @Override
        public int hashCode(){
            // Example: the pair ("HF1", "2") hashes the string "HF1:2", the same text that
            // toString returns. The fields are public and feed this hash, so changing them while a
            // pair is in a Set leaves it filed under its old hash.
            return (name+":"+version).hashCode();
        }
        
        @Override
        public String toString() {
            return name + ":" + version;
        }
    }
}
