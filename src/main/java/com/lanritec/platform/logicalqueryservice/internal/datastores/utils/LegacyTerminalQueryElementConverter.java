/*
 * Turns a terminal query element into report content that names the class it reads; the runtime
 * context is accepted but never read.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.utils;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.function.BiFunction;

/**
 * Report content reading all records of the terminal element's class (with its descendant
 * classes, as the definition converter sets). Joining associations by name is not shipped: the
 * association rules they name are not read here.
 */
class LegacyTerminalQueryElementConverter implements BiFunction<QueryElement, QueryRuntimeContext, ReportContent> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public ReportContent apply(QueryElement element, QueryRuntimeContext queryRuntimeContext) {
    // Only terminal elements can be converted; any other element kind fails here with
    // IllegalArgumentException before the cast below.
    Preconditions.checkArgument(element instanceof TerminalQueryElement, "Not a terminal query element.");
    TerminalQueryElement terminal = (TerminalQueryElement) element;

    // A terminal with any association is refused with UnsupportedOperationException, so only bare
    // class reads reach the report content.
    if (!terminal.getAssociations().isEmpty()) {
      throw new UnsupportedOperationException("LegacyTerminalQueryElementConverter.apply: associations not shipped");
    }

    ReportContent content = new ReportContent();
    // The same class name fills both the class read and the class the report applies to.
    content.getBasicInfo().setClassName(terminal.getClassName());
    content.getBasicInfo().setAppliesToClass(terminal.getClassName());
    return content;
  }
}
