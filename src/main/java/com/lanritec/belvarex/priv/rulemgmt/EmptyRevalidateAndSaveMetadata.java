package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * <p>An empty instance used where a null reference to RevalidateAndSaveMetadata, either
 * as method, or constructor parameter, would otherwise be needed.  This provides safety, having safe do nothing methods.
 *</p>
 *
 */
public class EmptyRevalidateAndSaveMetadata extends RevalidateAndSaveMetadata
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * This fixed serialVersionUID keeps serialized instances compatible with each other.
   */
  private static final long serialVersionUID = -4715472380388479554L;
  
  private static final String EMPTY_STRING= ""; 

  /**
   * <p>This constructor place empty defaults into the needed fields so that we
   * have at least valid objects in this instance.
   *</p>
   */
  public EmptyRevalidateAndSaveMetadata()
  {
    // The constructor passes an empty list and two empty strings, so the getters inherited from
    // the parent return empty values and never null.
    super( new ArrayList<String>(), EMPTY_STRING, EMPTY_STRING);
  }
}
