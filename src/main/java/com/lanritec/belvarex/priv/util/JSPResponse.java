/*
 * Extends the servlet response with JSP-related state: a base class name plus stream-property and
 * property-definition maps, each paired with a setter and getter, and getters for three API
 * handles. It declares methods only, so storage and any defaults depend entirely on the
 * implementing class.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface JSPResponse
    extends HttpServletResponse
{
   public static final String VERSION        = ModuleVersion.register( "$Id: JSPResponse.java 0 2019-10-10 14:59:52Z - $" );
   public static final String COPYRIGHT      = "Copyright (c) 2004 Pegasystems Inc.";


   void         setJspBaseClass (String aJspBaseClass);

   String       getJspBaseClass ();

   void         setStreamProperties (Map aStreamProperties);

   Map          getStreamProperties ();

   void         setPropertyDefinitions (Map aPropertyDefinitions);

   Map          getPropertyDefinitions ();

   PegaAPI      getPegaAPI ();

   PublicAPI    getPublicAPI ();

   StreamBuilderToolKit getToolsAPI ();

}
