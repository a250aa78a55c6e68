package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 ******************************************************************************
 *
 * This is the interface to a compiler pool being used to generate classes in
 * Pega Rules Rule formats.
 *
 * It can lend out compilers and take them back.  There is also a method to
 * save the compilation results
 *
 ******************************************************************************
 */
public interface PRCompilerPool
{
    /**
     * The pool keeps two separate sets of compilers, regular and syntax-check. Each borrowed
     * compiler must go back through the return method of the same kind.
     */
    public static final String VERSION =
        ModuleVersion.register ("$Id: PRCompilerPool.java 83949 2014-03-12 17:15:03Z DevUserC $");

    /**
     * Get an available PRCompiler instance
     *
     * @return The PRCompiler instance
     */
    public PRCompiler borrowCompiler();

    /**
     * Return a PRCompiler instance to the pool
     *
     * @param aCompiler
     *            The PRCompiler instance
     */
    public void returnCompiler(PRCompiler aCompiler);

    /**
     * Get an available PRcompiler instance from the ones used for syntax
     * checking.
     *
     * @return The PRCompiler instance
     */
    public PRCompiler borrowCompilerForSyntaxChecks();

    /**
     * Return a syntax check compiler instance to the pool
     *
     * @param aCompiler
     *            The PRCompiler instance
     */
    public void returnCompilerForSyntaxChecks(PRCompiler aCompiler);

    /**
     * This will add the default paths to the compiler or compilers in all pools
     *
     * @param defaultClasspaths
     * @param forSyntax: true if adding to the compiler used for syntax checking
     * @return false if the type requested not matching the compilerPool type
     */
    boolean addDefaultPaths(Object defaultClasspaths, boolean forSyntax);

    /**
     * This will return the information about the database compilation queue
     * associated with the compiler for syntax or the regular compiler
     * 
     * @param aForSyntax : true if checking the queue status for the one only used for syntax
     * @return size of the compilation queue
     */
     int getDBCompilationQueueSize(boolean aForSyntax);
     
     /**
      * This will save the compilation results into the database
      * 
      * @param wait
      * @return true if the save was successful
      */
     boolean saveCompilationResults(boolean wait);
     /**
      * The same as saveCompilationResults(wait), but the wait is bounded by timeOutInSeconds.
      */
     boolean saveCompilationResults(boolean wait, int timeOutInSeconds);
}
