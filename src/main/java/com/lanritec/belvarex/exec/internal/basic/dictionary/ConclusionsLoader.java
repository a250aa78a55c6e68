package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Responsible for the retrieval of conclusions.
 */
public interface ConclusionsLoader
{

  /**
   * Filters used to load property info rules by prefix.
   */
  public static final String PX_PROPERTY_INFO_FILTER = "PX%";

  /**
   * SQL LIKE style patterns matching keys that start with the given prefix.
   */
  public static final String PY_PROPERTY_INFO_FILTER = "PY%";

  public static final String PZ_PROPERTY_INFO_FILTER = "PZ%";

 
  /**
   * Returns the list of conclusions loaded for the given thread context.
   */
  public List<Conclusion> loadConclusions(@Nullable IPRThread aContext);

  /**
   * @return the list of rules (instance keys) whose conclusions should be removed.
   */
  public List<String> getConclusionsToRemove();

  /**
   * The index of this loader's type in ConclusionsRegistry.
   */
  public int getTypeID();

  public boolean isAllowedToLoadConclusions();

}
