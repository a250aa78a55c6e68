/*
 * Holds a ruleset name and version parsed from one text. The constructor splits on colons, so
 * "Rs:01-01-01" yields name "Rs" and version "01-01-01".
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PreRequisiteRSV {
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: PreRequisiteRSV.java 0 2019-10-10 14:59:43Z - $");
    private final String rsName;
    private final String rsVersion;

    public PreRequisiteRSV(String rsv) {
        String[] parts = rsv.split(":");
        this.rsName = parts[0];
        // With no colon the version is the empty string. Anything after a second colon is dropped.
        this.rsVersion = parts.length > 1 ? parts[1] : "";
    }

    public String getRsName() {
        return this.rsName;
    }

    public String getRsVersion() {
        return this.rsVersion;
    }
}
