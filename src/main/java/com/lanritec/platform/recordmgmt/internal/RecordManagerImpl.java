/*
 * Holds the IRecordAPI supplied by dependency injection and returns that same instance from every
 * getRecordAPIManager call without replacing it.
 */
package com.lanritec.platform.recordmgmt.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;
import com.lanritec.platform.recordmgmt.RecordManager;

import javax.inject.Inject;

/**
 *
 * Record Manager used to access RecordAPI
 *
 */
public class RecordManagerImpl implements RecordManager
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private IRecordAPI recordAPI;

   /**
    * The constructor is package-private, so code outside this package gets the instance through
    * the injector.
    */
   @Inject
   RecordManagerImpl(IRecordAPI recordAPI)
   {
      this.recordAPI = recordAPI;
   }

   @Override
   public IRecordAPI getRecordAPIManager()
   {
      return recordAPI;
   }
}
