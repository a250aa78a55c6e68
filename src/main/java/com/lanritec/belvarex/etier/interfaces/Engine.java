/*
 * Remote EJB object for the engine, joining EJBObject with EngineBIRemote and adding only
 * constants.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.EJBObject;

public interface Engine
    extends EJBObject, EngineBIRemote
{
    public static final String VERSION =
           "$Id: Engine.java,v 1.4 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

} // Engine
