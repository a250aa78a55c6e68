package com.lanritec.belvarex.exec.internal.util.gc.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Constructor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.exec.internal.util.gc.GCParser;

public class SunGCParserTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A verbose GC log read with a grammar file, as the parser's main does: each line that a
   * pattern matches gives an event with its time, duration and kind; other lines are skipped.
   */
  @Test
  public void readsCollectionsOfALogWithItsGrammar() throws Exception
  {
    Constructor<SunGCParser> withGrammar = SunGCParser.class.getDeclaredConstructor(String.class, String.class);
    withGrammar.setAccessible(true);
    SunGCParser parser = withGrammar.newInstance("src/test/resources/tools/gc/sun-gc.log",
      "src/test/resources/tools/gc/sungcgrammars.txt");

    SunGCDetail minor = (SunGCDetail) parser.getNextEvent();
    assertEquals("Minor", minor.pattern);
    assertEquals(0.123, minor.getRawTime(), 0.0);
    assertEquals(0.01, minor.getDuration(), 1e-9);
    assertEquals("minor", minor.getCollectionType());

    GCDetail full = parser.getNextEvent();
    assertEquals("Full", full.pattern);
    assertEquals(0.25, full.getDuration(), 1e-9);
    assertEquals("major", full.getCollectionType());

    assertNull(parser.getNextEvent());
    assertEquals(2, parser.getAvailablePatternCount());
    parser.cleanup();
  }

  /** An empty skip phrase skips no token, so the fields after it are read from their own tokens. */
  @Test
  public void anEmptySkipPhraseSkipsNoToken() throws Exception
  {
    File grammar = folder.newFile("grammar.txt");
    Files.write(grammar.toPath(), ("Minor: { DOUBLE=EVENT_TIME, PI_IGNORE_UNTIL, PI_IGNORE_UNTIL_TARGET_END, COLON, LSQRBRACE, GC,\n"
      + "  INTEGER, K, ARROW, INTEGER, K, LPAREN, INTEGER, K, RPAREN, COMMA, DOUBLE=TOTAL_DURATION, SECS, RSQRBRACE, NEWLINE };\n")
      .getBytes(StandardCharsets.UTF_8));
    Constructor<SunGCParser> withGrammar = SunGCParser.class.getDeclaredConstructor(String.class, String.class);
    withGrammar.setAccessible(true);
    SunGCParser parser = withGrammar.newInstance("src/test/resources/tools/gc/sun-gc.log", grammar.getPath());

    SunGCDetail minor = (SunGCDetail) parser.getNextEvent();
    assertEquals(0.123, minor.getRawTime(), 0.0);
    assertEquals(0.01, minor.getDuration(), 1e-9);
    parser.cleanup();
  }

  /** The HotSpot JVM running the tests gets the Sun parser, whatever vendor it names. */
  @Test
  public void theRunningHotSpotJvmGetsTheSunParser() throws Exception
  {
    assertTrue(GCParser.getParserInstance(new StringReader("")) instanceof SunGCParser);
  }
}
