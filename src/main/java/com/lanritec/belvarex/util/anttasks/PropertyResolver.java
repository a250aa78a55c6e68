/*
 * Resolves one Ant property by trying "prefix.suffix" for each configured prefix in order, and the
 * first value found wins. If none is found it falls back to the default value. Failing that, it
 * throws unless silent is set. The result goes through setNewProperty, which leaves an existing
 * property unchanged.
 */
package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Resolve a property given a set of property key prefixes.
 */
public class PropertyResolver extends Task {
    private static final String VERSION = "$Id: PropertyResolver.java 205575 2016-07-27 16:19:27Z JohnDoe $";

    private String property;
    private String suffix;
    private String[] prefixes;
    private boolean silent = false;
    private String defaultValue;

    public PropertyResolver() {
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Names are not trimmed, so "a, b" looks up " b.suffix". Must be called before execute.
     */
    public void setPrefixes(String prefixes) {
        this.prefixes = prefixes.split(",");
    }

    public void setSilent(String silent) {
        this.silent = Boolean.parseBoolean(silent);
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void execute() throws BuildException {
        String key = null;
        String value = null;

        // The loop stops at the first prefix whose key has a value.
        for (int i = 0; i < prefixes.length && value == null; ++i) {
            key = prefixes[i]+"."+suffix;
            value = getProject().getProperty(key);
        }

        if (value == null && defaultValue != null) {
            key = "default";
            value = defaultValue;
        }

        if (value == null) {
            if (!silent) {
                throw new BuildException("Could not find property with suffix '"+suffix+"'");
            }
        } else {
            getProject().log("Found property with key '"+key+"' for suffix '"+suffix+"', setting: '"+property+"="+value+"'");
            // "default" in the log marks the fallback value.
            getProject().setNewProperty(property, value);
        }
    }
}
