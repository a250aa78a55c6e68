/*
 * Extends the JCA CCI ConnectionFactory with constants only, so clients use the standard
 * getConnection methods, with or without a ConnectionSpec such as PRRAConnectionSpec.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.resource.cci.ConnectionFactory;

public interface PRRAConnectionFactory 
    extends ConnectionFactory
{
    // ---------------------------------------------------------------------------
    // Class Constants

    public static final String VERSION =
           "$Id: PRRAConnectionFactory.java,v 1.3 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

} // PRRAConnectionFactory
