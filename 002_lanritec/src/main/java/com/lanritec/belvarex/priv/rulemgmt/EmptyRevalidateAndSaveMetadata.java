package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Instead of returning null to client, a object with the empty list will be
 * returned when there is no update on RevalidateandSaveMetadata.
 */
public class EmptyRevalidateAndSaveMetadata extends RevalidateAndSaveMetadata
{

  public static final String VERSION = ModuleVersion.register("$Id: EmptyRevalidateAndSaveMetadata.java 0 2019-10-10 14:59:48Z - $");
  private static final long serialVersionUID = -4715472380388479554L;
  /**
   * Shared by both string arguments of the parent constructor.
   */
  private static final String EMPTY_STRING = "";

  public EmptyRevalidateAndSaveMetadata()
  {
    // An empty mutable list and two empty strings, so readers of this object see no entries rather
    // than nulls.
    super(new ArrayList<>(), EMPTY_STRING, EMPTY_STRING);
  }
}
