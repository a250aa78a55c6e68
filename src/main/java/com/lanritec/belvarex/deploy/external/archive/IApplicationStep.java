package com.lanritec.belvarex.deploy.external.archive;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* Defines an interface for a "step", a directory in the JarFormat directory
* /meta/application/ that represents the order of import for applications. By
* providing a common model for application import, we'll provide ways by which
* the quality of higher-level operations will be improved.
*/
public interface IApplicationStep extends Comparable
{

    String VERSION = ModuleVersion.register("$Id: IApplicationStep.java 155019 2015-09-23 13:50:11Z DeveloperSix $");

    /**
    * Obtain the name of this application step. This may not be used for anything
    * at the current time, but will be for any UI or reporting functionality.
    */
    public String getName();

    /**
    * Obtain the step number of this particular step.
    */
    public int getStepNumber();

    /**
    * Obtain the cache flag for this step. This will be set to true for the
    * /meta/application/cache. It is set to <code>true</code> by a "special"
    * directory name like "cache" or "database".
    */
    public boolean isCache();

    /**
    * Obtain the bootstrap-only flag for this step. This is set for any rule 
    * or instances contained in these directories.
    */
    public boolean isBootstrapOnly();

    /**
    * Obtain the install-only flag for this step. This is set for any rule
    * or instance contained in these directories. (The same as bootstrap-only.)
    */
    public boolean isInstallOnly();

    /**
    * Obtain the clear-first flag for this step. This is set based on a 
    * special functional directory name like "private", "configuration", or
    * by the value of the <code>clearFirst()</code> method in the step 
    * classes of the principal deployables.
    */
    public boolean isClearFirst();

    /**
    * Obtain the delta flag for this step. This is set based on a 
    * special functional directory name like "demo", "test", or
    * by the value of the <code>isDelta()</code> method in the step 
    * classes of the principal deployables.
    */
    public boolean isDelta();

    /**
    * Obtain the db-config (database configuration) flag for this step. This
    * is set to <code>true</code> when the directory name is "database".
    */
    public boolean isDBConfig();

    /**
    * Obtain the ML (multi-language) flag for this step. This is set to
    * <code>true</code> if the sub-directory name is "ML".
    */
    public boolean isML();

    /**
    * Obtain the property-archive flag for this step. This is set to
    * <code>true</code> when the sub-directory name is "prconfig". (We
    * can deploy from a properties file instead of an archive of Java
    * serialized forms.)
    */
    public boolean isPropertyArchive();
}
