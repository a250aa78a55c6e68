package com.lanritec.belvarex.session.internal.authorization.securityanalysis;

import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.security.SecurityAnalysisReport;

/**
 * Evaluates a security analysis task against a security analysis report.
 */
public interface TaskEvaluator
{
  /**
   * Returns whether the task passes for the given report.
   */
  boolean evaluate(SecurityAnalysisReport sar) throws PRException;
}
