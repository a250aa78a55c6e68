/*
 * Holds what an insert statement needs beyond the shared StatementInfo data: the fields to insert,
 * the privileges it requires and a flag for whether a tenant id is inserted. Both lists start
 * empty and non-null; privileges has no setter, so callers add to the returned list.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.data.external.sqlapi.model.StatementInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;

import java.util.ArrayList;
import java.util.List;

public class InsertInfo extends StatementInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: InsertInfo.java 180146 2016-03-07 05:30:18Z JohnRoe $");
  private List<InsertField> insertFields;
  private List<String> privileges;
  private boolean insertTenantId = false;

  public InsertInfo()
  {
    this.insertFields = new ArrayList<>();
    this.privileges = new ArrayList<>();
  }

  public List<InsertField> getInsertFields()
  {
    return this.insertFields;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes to it show here; passing null
   * makes getInsertFields return null.
   */
  public void setInsertFields(List<InsertField> insertFields)
  {
    this.insertFields = insertFields;
  }

  public List<String> getPrivileges()
  {
    return this.privileges;
  }

  public boolean isInsertTenantId()
  {
    return this.insertTenantId;
  }

  public void setInsertTenantId(boolean insertTenantId)
  {
    this.insertTenantId = insertTenantId;
  }
}
