/*
 * Joins the engine-level and IDatabaseInformation views of a data store into one type, adding the
 * numeric database type, a delimiter and the owning DataStoreConfiguration; getProductName is
 * redeclared from a supertype.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.store.EngineDataStoreInformation;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface DataStoreInformation extends EngineDataStoreInformation, IDatabaseInformation
{

  public static final String VERSION = ModuleVersion.register("$Id:$");

  public int getDatabaseType();

  public String getDelimiter();

  public DataStoreConfiguration getDataStoreConfig();

  @Override
  public String getProductName();
}
