/*
 * Local EJB object for the database bean, joining EJBLocalObject with DatabaseBILocal and adding
 * only constants, so saveInOwnTransaction is its one business method.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.EJBLocalObject;

public interface DatabaseLocal 
    extends EJBLocalObject, DatabaseBILocal
{
    //---------------------------------------------------------------------------
    // Class Constants

    public static final String VERSION =
           "$Id: DatabaseLocal.java,v 1.3 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

} // DatabaseLocal
