/*
 * Statement information for a delete that adds only the name of the class to delete from, which is
 * null until setDeleteFromClass is called and is stored without checks.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DeleteInfo extends StatementInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: DeleteInfo.java 180147 2016-03-07 05:30:51Z DevUserB $");

  private String deleteFromClass;

  public String getDeleteFromClass()
  {
    return deleteFromClass;
  }

  public void setDeleteFromClass(String deleteFromClass)
  {
    this.deleteFromClass = deleteFromClass;
  }

}
