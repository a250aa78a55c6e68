/*
 * Holds the pieces a merge statement is built from: update and insert field lists, select value
 * fields, a source prefix and a string-to-string merge map. The lists and the map are created once
 * with the object, are never replaced, and are returned directly by their getters, so callers fill
 * them in place rather than through setters. Only the source prefix has a setter and starts null.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ValueField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO of basic info required to build SQL for merge statement
 */
public class MergeInfo extends StatementInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: MergeInfo.java 186637 2016-04-11 09:09:52Z DevUserC $");

  private final List<UpsertField> updateFields = new ArrayList<UpsertField>();
  private final List<UpsertField> insertFields = new ArrayList<UpsertField>();
  private final List<ValueField> selectFields = new ArrayList<ValueField>();
  private String srcPrefix;

  private final Map<String, String> mergeMap = new HashMap<String, String>();

  public List<UpsertField> getUpdateFields()
  {
    return updateFields;
  }

  public List<UpsertField> getInsertFields()
  {
    return insertFields;
  }

  public List<ValueField> getselectFields()
  {
    return selectFields;
  }

  /**
   * Returns mergeMap itself rather than a copy, so entries the caller puts in are kept for
   * building the merge.
   */
  public Map<String, String> getMergeValueMap()
  {
    return mergeMap;
  }

  public String getSrcPrefix()
  {
    return srcPrefix;
  }

  public void setSrcPrefix(String srcPrefix)
  {
    this.srcPrefix = srcPrefix;
  }

}
