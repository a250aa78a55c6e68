package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * ***********************************************************************************
 *
 * This interface defines a set of methods required to tag a method with an external name
 *
 * ***********************************************************************************
 *
 *
 */

public interface IMethod {

   String   VERSION = ModuleVersion.register("$Id: IMethod.java 0 2019-10-10 14:59:55Z - $");
   String   COPYRIGHT = "Copyright (c) 2011  Pegasystems Inc.";

   /**
    * Set the entire parameter declaration at once. Date collected so far
    * will be discarded. This is useful when some cleanup logic is needed
    * to reset the data depending on the signature.
    * @param aParmDecl The string to use to initialize the signature.
    */
   public void setParameterDeclaration(String aParmDecl);

   /**
    * Set this method as a declared external entry upon completion.
    * This method assumes that the caller has also previously
    * marked the method as an external entry.
    */
   public void declareExternalEntry();

   /**
    * Add a named declared external parameter
    * @param aParmName The name of the new parameter
    * @param aParmType The name of the Pega type for the new parameter
    * @param aJavaType The name of the Java class to use for this parm.
    */
   public void declareExternalParameter(String aParmName,
                                        String aParmType,
                                        String aJavaType);
}
