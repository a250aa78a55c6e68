/*
 * Pairs the two lists exactly as given, without copying them. A caller uses getDDL for the
 * statements and checks getErrors to see whether the run reported problems.
 */
package com.lanritec.belvarex.data.ddl;

import java.util.List;

/**
 * The outcome of one stylesheet run on a schema: the statements it rendered, in the order they
 * are to be run, and the errors it reported.
 */
public class TransformationResult
{
  private final List<String> mDDL;
  private final List<String> mErrors;

  public TransformationResult(List<String> aDDL, List<String> aErrors)
  {
    mDDL = aDDL;
    mErrors = aErrors;
  }

  public List<String> getDDL()
  {
    return mDDL;
  }

  public List<String> getErrors()
  {
    return mErrors;
  }
}
