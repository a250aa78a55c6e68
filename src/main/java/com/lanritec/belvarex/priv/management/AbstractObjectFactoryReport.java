/*
 * Collects AbstractObjectFactoryDTO rows in the order they are added, for serialization as one
 * report. getAbstractObjectFactoryList returns the stored list itself, so changes a caller makes
 * to it show up in the report. NON_EMPTY leaves the list out of the JSON while it has no entries.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the entries of the AbstractObjectFactory report
 *
 */

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AbstractObjectFactoryReport implements Serializable
{

  private static final long            serialVersionUID               = 4217598826098658555L;

  public static final String           COPYRIGHT                      = "Copyright (c) 2017  Example Corp.";

  public static final String           VERSION                        = ModuleVersion
                                                                          .register("$Id: AbstractObjectFactoryReport.java 0 2019-10-10 14:59:46Z - $");

  /**
   * Never null as initialized. addToList appends without checks, so duplicate and null entries are
   * kept as given.
   */
  private List<AbstractObjectFactoryDTO> abstractObjectFactoryDTOList = new ArrayList<AbstractObjectFactoryDTO>();

  public List<AbstractObjectFactoryDTO> getAbstractObjectFactoryList()
  {
    return abstractObjectFactoryDTOList;
  }

  public void addToList(AbstractObjectFactoryDTO reportDTO)
  {
    abstractObjectFactoryDTOList.add(reportDTO);
  }
}
