/*
 * Optional details about what produced a queued message: the activity step context and basic
 * operator info, each absent when not recorded.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;

import java.util.Optional;

public interface ProducerInfo {
  Optional<ActivityStepExecutionContext> getActivityStepExecutionContext();

  Optional<BasicOperatorInfo> getBasicOperatorInfo();
}
