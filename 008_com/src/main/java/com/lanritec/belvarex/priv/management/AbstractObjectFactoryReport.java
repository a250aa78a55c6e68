/*
 * Serializable report that gathers AbstractObjectFactoryDTO rows, in insertion order, in a list
 * the constructor creates empty.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AbstractObjectFactoryReport implements Serializable {

  /** The generated serialVersionUID. */
  private static final long serialVersionUID = 4217598826098658555L;

  /** Contains the unique ID of this class. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private List<AbstractObjectFactoryDTO> abstractObjectFactoryDTOList;

  public AbstractObjectFactoryReport() {
    abstractObjectFactoryDTOList = new ArrayList<>();
  }

  /**
   * Returns the live list, not a copy, so changes made by callers alter the report; Jackson names
   * it abstractObjectFactoryList and leaves it out while it is empty.
   */
  public List<AbstractObjectFactoryDTO> getAbstractObjectFactoryList() {
    return abstractObjectFactoryDTOList;
  }

  /**
   * Appends the row without any null or duplicate check.
   */
  public void addToList(AbstractObjectFactoryDTO reportDTO) {
    this.abstractObjectFactoryDTOList.add(reportDTO);
  }

}
