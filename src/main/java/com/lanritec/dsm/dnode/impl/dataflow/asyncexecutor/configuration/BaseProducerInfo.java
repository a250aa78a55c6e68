/*
 * Exposes producer details stored as embedded pages of a queue message's context page. A
 * transformer converts each page into a typed value, which is returned inside an Optional.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;
import com.lanritec.platform.executor.internal.config.ActivityStepExecutionContextTransformer;
import com.lanritec.platform.executor.internal.config.BasicOperatorInfoTransformer;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

class BaseProducerInfo implements ProducerInfo {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private final ClipboardPage contextPage;

  BaseProducerInfo(ClipboardPage contextPage) {
    this.contextPage = Objects.requireNonNull(contextPage);
  }

  @Override
  public Optional<ActivityStepExecutionContext> getActivityStepExecutionContext() {
    return getPage("pzProducerInfo", ActivityStepExecutionContextTransformer::fromPage); //$NON-NLS-1$
  }

  @Override
  public Optional<BasicOperatorInfo> getBasicOperatorInfo() {
    return getPage("pzBasicOperatorInfo", BasicOperatorInfoTransformer::fromPage);
  }

  /**
   * An empty property under the reference gives Optional.empty() without calling the transformer.
   * Otherwise the page is transformed; a null result from the transformer would make Optional.of
   * throw NullPointerException.
   */
  private <T> Optional<T> getPage(String reference, Function<ClipboardPage, T> transformer) {
    if (contextPage.isEmpty(reference)) {
      return Optional.empty();
    }
    return Optional.of(transformer.apply(contextPage.getPage(reference)));
  }
}
