/*
 * Converts a segmented query definition into a nested ReportContent by walking it with a visitor.
 * Each list, summary or terminal element is converted by its own injected function and pushed onto
 * a stack. When the visitor finishes an element, popThis nests it inside the content beneath it,
 * so only the bottom content remains as the result. That result is then given a stream name and
 * flags to include descendant classes and use the implementation class.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryVisitor;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.text.MessageFormat;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

public class LegacyQueryDefinitionConverter implements QueryDefinitionConverter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final BiFunction<QueryElement, QueryRuntimeContext, ReportContent> listConverter;
  private final BiFunction<QueryElement, QueryRuntimeContext, ReportContent> summaryConverter;
  private final BiFunction<QueryElement, QueryRuntimeContext, ReportContent> terminalConverter;

  LegacyQueryDefinitionConverter() {
    this(
        new LegacyListQueryElementConverter(),
        new LegacySummaryQueryElementConverter(),
        new LegacyTerminalQueryElementConverter());
  }

  @VisibleForTesting
  LegacyQueryDefinitionConverter(
      BiFunction<QueryElement, QueryRuntimeContext, ReportContent> listConverter,
      BiFunction<QueryElement, QueryRuntimeContext, ReportContent> summaryConverter,
      BiFunction<QueryElement, QueryRuntimeContext, ReportContent> terminalConverter) {
    this.listConverter = Objects.requireNonNull(listConverter);
    this.summaryConverter = Objects.requireNonNull(summaryConverter);
    this.terminalConverter = Objects.requireNonNull(terminalConverter);
  }

  @Override
  public ReportContent apply(QueryDefinition definition, QueryRuntimeContext queryRuntimeContext) {
    // Anything other than a SegmentedQueryDefinition, null included since instanceof is false for
    // null, fails with IllegalArgumentException.
    Preconditions.checkArgument(
        definition instanceof SegmentedQueryDefinition, "Not supported query definition.");

    SegmentedQueryDefinition segmentedQueryDefinition = (SegmentedQueryDefinition) definition;

    Visitor visitor = new Visitor(queryRuntimeContext);

    segmentedQueryDefinition.accept(visitor);

    // If the visitor pushed nothing, the stack is empty, peek yields null, and orElseThrow raises
    // IllegalStateException.
    return generateReportContent(
        definition, visitor.getReportContent().orElseThrow(IllegalStateException::new));
  }

  private ReportContent generateReportContent(QueryDefinition definition, ReportContent reportContent) {

    // MessageFormat formats the int hash with the default locale's number format, so in an English
    // locale class "A" with hash 1234567 gives "A[1,234,567]".
    reportContent
        .getReportStatistics()
        .setStreamName(
            MessageFormat.format(
                "{0}[{1}]",
                reportContent.getBasicInfo().getAppliesToClass(), definition.hashCode()));

    // The content is changed in place and the same instance is returned.
    reportContent.getBasicInfo().setIncludeAllDescendantClasses(true);
    reportContent.getBasicInfo().setUseImplemenationClass(true);

    return reportContent;
  }

  private class Visitor extends QueryVisitor {

    /**
     * Stack of converted contents whose head is the most recently pushed element; it stays empty
     * until the first push.
     */
    private final Deque<ReportContent> css;
    private final QueryRuntimeContext qrc;

    Visitor(QueryRuntimeContext queryRuntimeContext) {
      this.css = new LinkedList<>();
      this.qrc = Objects.requireNonNull(queryRuntimeContext);
    }

    public Optional<ReportContent> getReportContent() {
      return Optional.ofNullable(css.peek());
    }

    @Override
    public boolean push(ListQueryElement element) {
      css.push(listConverter.apply(element, qrc));
      return false;
    }

    @Override
    public boolean push(SummaryQueryElement element) {
      css.push(summaryConverter.apply(element, qrc));
      return true;
    }

    @Override
    public boolean push(TerminalQueryElement element) {
      css.push(terminalConverter.apply(element, qrc));
      return false;
    }

    @Override
    protected void popThis() {
      // With inner on top of outer, popping inner sets it as outer's nested content; popping outer
      // later finds nothing beneath, so it is pushed back and becomes the result.
      ReportContent original = css.pop();
      ReportContent container = css.peek();
      if (container == null) {
        css.push(original);
      } else {
        container.getBasicInfo().setReportContent(original);
      }
    }
  }
}
