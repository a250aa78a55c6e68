/*
 * Factory contract that builds a ReportQueryDefinition from report parameters and a thread,
 * receiving report content as a function of page and thread rather than as a ready value.
 */
package com.lanritec.belvarex.data.external.query;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.BiFunction;

public interface ReportQueryDefinitionFactory {
  String VERSION = "$Id:$";

  ReportQueryDefinition create(BiFunction<ClipboardPage, PRThread, ReportContent> reportContentProvider, ClipboardPage reportParameters,
      PRThread thread);
}
