/*
 * Creates report query definitions by handing the conversion function, input page and thread
 * directly to ReportQueryDefinitionImpl, whose constructor runs the conversion at once.
 */
package com.lanritec.belvarex.data.internal.rd.query;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinitionFactory;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.BiFunction;

public class ReportQueryDefinitionFactoryImpl implements ReportQueryDefinitionFactory {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public ReportQueryDefinition create(BiFunction<ClipboardPage, PRThread, ReportContent> pageToContent, ClipboardPage inputPage, PRThread thread) {
    // The thread is used only while building the content; the definition keeps the function and
    // page so that clone can rebuild it.
    return new ReportQueryDefinitionImpl(pageToContent, inputPage, thread);
  }

}
