/*
 * Holds the conclusion type and source a conclusion cache report job reads, both set once in the
 * constructor, plus a toString that lists both fields by name.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ConclusionCacheReportJobInput extends SystemOperationsJobInput {

  private static final long serialVersionUID = 3543056938583552676L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String mConclusionType;
  private String mSource;

  public ConclusionCacheReportJobInput(String aConclusionType, String aSource) {

    this.mConclusionType = aConclusionType;
    this.mSource = aSource;
  }

  public String getConclusionType() {
    return mConclusionType;
  }

  public String getSource() {
    return mSource;
  }

  @Override
  public String toString() {
    // Uses the commons-lang3 ToStringBuilder default style, which labels each value with the given
    // field name and prints null values instead of failing.
    return new ToStringBuilder(this).append("mConclusionType", mConclusionType)
                                    .append("mSource", mSource)
                                    .build();
  }

}
