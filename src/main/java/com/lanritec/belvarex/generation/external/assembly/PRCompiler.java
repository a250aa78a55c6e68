/*
 * Declares a cloneable compiler. Its compile overloads take source paths, rule lists, or one
 * source string with a class name. Each writes diagnostics into a caller's StringBuffer and
 * returns an int status, and constants give 0, -1 and 1 for success, failure and warnings. The
 * remaining methods configure destination, source and compile directories, warning level,
 * verbosity, class-file writing and default class paths.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/**
 ******************************************************************************
 * This is the interface to a compiler being used to generate classes in Pega
 * Rules Rule formats.
 ******************************************************************************
 */
public interface PRCompiler extends Cloneable
{
    public static final String VERSION =
        ModuleVersion.register ("$Id: PRCompiler.java 69724 2013-09-24 19:19:02Z DevUserB $");

    static final int COMPILE_SUCCESS = 0;
    static final int COMPILE_FAIL = -1;
    static final int COMPILE_WARNINGS = 1;

    PRCompiler copy();

    /**
     * The status is the return value and messages land in aBuff, yet a checked Exception can still
     * escape instead.
     */
    int compile(String[] aPathsToCompile, String accCLASSPATH, StringBuffer aBuff, List aDependencies) throws Exception;
    int compile(List aRulesToCompile, String accCLASSPATH, StringBuffer aBuff, List aDependencies, boolean aWriteClasses) throws Exception;

    int compile(String acToCompile, String acClassName, StringBuffer aBuff) throws Exception;
    int compileForSyntax(String acToCompile, String accClassName, StringBuffer aBuff) throws Exception;

    public void addOtherCompOption(String i_OptionName);

    Map<String, Map<String, String>> getClassPathCacheSummary();

    void setWriteClassFile(boolean writeClassFile);
    void setDestPath(String destPath);
    String getDestPath();
    void setSourcePath(String sourcePath);
    String getSourcePath();
    void setVerboseDiag(boolean isVerboseDiag);
    void setWarningLevel(int warningLevel);
    /**
     * Takes a plain Object and returns a boolean, so callers can learn whether the given paths
     * were accepted.
     */
    boolean addDefaultPaths(Object defaultClasspaths);
    List getDefaultPaths();
    void setCompileDir(String compileDir);
    String getCompileDir();
    /**
     * Takes a ClassLoader and returns one, to be used in place of the one passed.
     */
    ClassLoader getFilteringTypeResolver(ClassLoader loader);
}
