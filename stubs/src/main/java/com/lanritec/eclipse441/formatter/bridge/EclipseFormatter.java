/*
 * Stand-in for the bridge to the Eclipse code formatter that the rule assembler's
 * JavaGenerationUtilImpl looks up by the setting compiler/formatbridgeclass; no part holds it.
 * Only formatJavaSource(String), handed on to the Eclipse JDT formatter (org.eclipse.jdt.core) at
 * Java 1.8, the level the rule compiler gives the generated classes (compiler/javasourcelevel). A
 * failure goes to the caller, which logs it and keeps the source unformatted.
 */
package com.lanritec.eclipse441.formatter.bridge;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

public final class EclipseFormatter
{
  private EclipseFormatter()
  {
  }

  public static String formatJavaSource(String aSource) throws BadLocationException
  {
    Map<String, String> options = new HashMap<>();
    JavaCore.setComplianceOptions(JavaCore.VERSION_1_8, options);
    TextEdit edit = ToolFactory.createCodeFormatter(options).format(CodeFormatter.K_COMPILATION_UNIT, aSource, 0, aSource.length(), 0, null);
    if (edit == null)
    {
      throw new IllegalArgumentException("The Java source does not parse; the formatter leaves it as it is");
    }
    Document document = new Document(aSource);
    edit.apply(document);
    return document.get();
  }
}
