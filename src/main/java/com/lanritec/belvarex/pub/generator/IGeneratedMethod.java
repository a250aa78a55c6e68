package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * ***********************************************************************************
 *
 * This interface defines a set of methods required with the addition of something that allows
 * you to identify contains a method name and copies of the
 * the new method to accumulate alone instead of directly adding to the jva source currently assembled
 * Additional logic is needed to ensure method generation is complete.
 *
 * ***********************************************************************************
 */

public interface IGeneratedMethod extends IMethod  {

    String   VERSION = ModuleVersion.register("$Id: IGeneratedMethod.java 0 2019-10-10 14:59:55Z - $");
    String   COPYRIGHT = "Copyright (c) 2011  Pegasystems Inc.";

    /**
     * Add text to the method being generated, does NOT add text to the class being generated
     * @param expression Text passed to method buffer
     * @return Managed buffer for generated method
     */
    StringBuffer put(String expression);

    /**
     * Insert method name into generated Java code
     * @param expression Buffer into which to insert the method name
     */
    void insertMethodName(StringBuffer expression);

    /**
     * Complete method generation
     * @return Name of generated method in source file
     */
    String close();

}
