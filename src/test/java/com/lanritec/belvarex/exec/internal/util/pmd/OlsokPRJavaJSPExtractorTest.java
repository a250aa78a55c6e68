/*
 * Checks two stream extractors by printing their snippets in one fixed form. One stream is
 * JSP-style text read by OlsokPRJavaJSPExtractor; the other uses {java} and {when} syntax and is
 * read by the extractor that the generation provider supplies.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase.RuleSnippet;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase.StreamMarker;

/**
 * The Java of a rule's stream as the analyzers take it: globbed into one text whose lines map back
 * to the stream's, with a declaration as a snippet of its own.
 */
public class OlsokPRJavaJSPExtractorTest
{
  /**
   * Renders each snippet as "type T at line,pos", then " cursor>line" for each marker when a
   * mapping exists, then a colon, a newline, the Java text and a bar; a snippet without a mapping,
   * such as the declaration, prints no markers.
   */
  private static String describe(List<RuleSnippet> aSnippets)
  {
    StringBuilder text = new StringBuilder();
    for (RuleSnippet snippet : aSnippets)
    {
      text.append("type ").append(snippet.mSnippetType).append(" at ").append(snippet.mLine).append(',').append(snippet.mPos);
      if (snippet.mLineMapping != null)
      {
        for (StreamMarker marker : snippet.mLineMapping)
        {
          text.append(' ').append(marker.mCursor).append('>').append(marker.mLineNumber);
        }
      }
      text.append(":\n").append(snippet.mJavaSnippet).append("|\n");
    }
    return text.toString();
  }

  @Test
  public void jspStreamIsGlobbedWithItsLinesMappedToTheStream() throws Exception
  {
    String jsp = "<html><body>\n"
        + "<% String name = tools.getParamValue(\"n\");\n"
        + "   int count = 0; %>\n"
        + "Hello <%= name %>!\n"
        + "<pega:when test=\"<%= name == \\\"x\\\" %>\">\n"
        + "  <% count++; %>\n"
        + "</pega:when>\n"
        + "<%! int helper() { return 1; } %>\n"
        + "</body></html>\n";
    // Mapped: Java line 1 to the stream's line 2, 4 to 4, 7 (the tag's attribute) to 5, 14 to 6.
    assertEquals("type 0 at 0,0 1>2 4>4 7>5 14>6:\n"
        + " String name = tools.getParamValue(\"n\");\n   int count = 0; \n"
        + "out.print(\n name \n);\n"
        + "out.print(\n name == \"x\" \n);\n"
        + "\n{ /* pega:when */}\n// >pega:when\n\n{ // opening brace, 1\n count++; \n// <pega:when\n\n} // closing brace, 1\n|\n"
        + "type 2 at 7,3:\n int helper() { return 1; } |\n",
        describe(new OlsokPRJavaJSPExtractor().analyzeStream("RULE-STREAM X", jsp)));
  }

  @Test
  public void streamSyntaxJavaComesThroughTheGenerationProvidersExtractor() throws Exception
  {
    String stream = "Hello {.pyLabel}\n"
        + "{java}\n"
        + "  int i = 0;\n"
        + "{/java}\n"
        + "{when $this.pyX == \"a\"}\n"
        + "  text {% i++; %}\n"
        + "{else}\n"
        + "  {java} i--; {/java}\n"
        + "{end}\n";
    assertEquals("type 0 at 0,0 1>2 7>6 14>8:\n"
        + "\n  int i = 0;\n\n"
        + "// >When\n\n{ // opening brace, 1\n i++; \n// <When\n\n} // closing brace, 1\n"
        + "// >When\n\n{ // opening brace, 1\n i--; \n// <When\n\n} // closing brace, 1\n|\n",
        describe(PREngineProvider.getGen().getOlsokPRJavaStreamExtractor().analyzeStream("RULE-STREAM Y", stream)));
  }
}
