/*
 * Describes an update: the inherited target plus a list of fields to set. Because the list is
 * never replaced, callers and the copy helper fill it in place through the getter.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;

import java.util.ArrayList;
import java.util.List;

/**
 * Statement information for an update: the target it writes to and the fields it sets.
 */
public class UpdateInfo extends StatementInfo
{
  /**
   * Created once and final, so callers fill it through the getter.
   */
  private final List<UpdateField> updateFields = new ArrayList<UpdateField>();

  /**
   * Returns the live list of the fields to set.
   */
  public List<UpdateField> getUpdateFields()
  {
    return updateFields;
  }
}
