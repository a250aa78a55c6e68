package com.lanritec.belvarex.web.staticcontent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory that pools PreparedServletResponse objects for reuse.
 **/
public class PreparedServletResponseFactory extends AbstractObjectFactory
{
   /**
    * Version information about this particular class.
    **/
   private static final String VERSION = ModuleVersion.register("$Id: PreparedServletResponseFactory.java 1873 2010-01-04 21:46:48Z devuser2 $");

   /**
    * Definition of static object used for writing to the log.
    **/
   private static final LogHelper oLog = new LogHelper(PreparedServletResponseFactory.class);

   /**
    * Maximum number of PreparedServletResponse objects that can be stored in
    * the factory.
    **/
   private static final int PREPSERVRESP_MAX = 50;

   /**
    * One static instance per JVM means that there's only one
    * PreparedServletResponse factory in the system.
    **/
   private static final PreparedServletResponseFactory gFactory =
      new PreparedServletResponseFactory();

   /**
    * Constructor
    **/
   private PreparedServletResponseFactory()
   {
      // At most 50 idle instances are kept in the pool, under the name "FileRequestWrapper".
      super("FileRequestWrapper", PREPSERVRESP_MAX, oLog);
   }

   /**
    * This method handles acquiring a PreparedServletResponse object from the
    * factory.  This object should be returned to the factory as soon as it's
    * not needed.
    *
    * @return A PreparedServletResponse object from the factory.
    **/
   public static PreparedServletResponse acquire()
   {
      return (PreparedServletResponse)gFactory.acquireObject();
   }


   /**
    * This handles releasing objects that have been used.
    *
    * @param aRequest The PreparedServletResponse to return to the factory.
    **/
   public static void release(PreparedServletResponse aRequest)
   {
      // The factory's clearObject cleans the instance before it is kept for reuse, so callers
      // should not use it after release.
      gFactory.releaseObject(aRequest);
   }

   /**
    * This handles creating a new product to be added to the factory.
    *
    * @return A new PreparedServletResponse item ready for usage.
    **/
   @Override
   protected Object newProduct()
   {
      return new PreparedServletResponse();
   }

   /**
    * This handles clearing up objects before they are stored for future use.
    *
    * @param aRequest The PreparedServletResponse object to clean.
    **/
   @Override
   protected void clearObject(Object aRequest)
   {
     ((PreparedServletResponse)aRequest).cleanForReuse();
   }
}
