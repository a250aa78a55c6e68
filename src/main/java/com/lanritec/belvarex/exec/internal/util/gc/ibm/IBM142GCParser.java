package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.exec.internal.util.gc.GCParser;
import com.lanritec.belvarex.exec.internal.util.gc.Pattern;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser that fills records with tokens from verbose gc output from IBM JVM.
 */

public class IBM142GCParser extends GCParser implements IBM142GCData, IBM142TokenTypes {

  /**
   * Copyright message.
   */
  public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";

  /**
   * Version message.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IBM142GCParser.java 0 2019-10-10 14:59:04Z - $");

  private static final LogHelper oLog = new LogHelper(IBM142GCParser.class);

  private String mFilename;

  private GCDetail mCurrentGC;

  private List mCompletedEvents = new ArrayList();

  /**
   * Details are reused through recycleGCEvent to avoid an allocation for each event.
   */
  private List mDetailPool = new ArrayList();

  /**
   * Construct a parser reading verbose gc output from a file.
   */
  public IBM142GCParser(String aFileName) {
    mFilename = aFileName;

    try {
      mTokenizer = new IBM142GCTokenizer(aFileName);
      mPatternList = Pattern.loadPatternsFromRuleBase("webwb", "IBM142GCGrammars", "txt",
              IBM142Pattern.class);

      // pool of high-level objects
      for (int i = 0; i < 10; i++) {
        mDetailPool.add(new IBM142GCDetail());
      }
    } catch (Exception e) {
      throw new PRRuntimeException(e);
    }
  }

  /**
   * Construct a parser reading verbose gc output from a Reader.
   */
  public IBM142GCParser(Reader aReader) {
    mFilename = "<verbose gc log read from Reader>";

    try {
      mTokenizer = new IBM142GCTokenizer(aReader);
      mPatternList = Pattern.loadPatternsFromRuleBase("webwb", "IBM142GCGrammars", "txt",
              IBM142Pattern.class);

      // pool of high-level objects
      for (int i = 0; i < 10; i++) {
        mDetailPool.add(new IBM142GCDetail());
      }
    } catch (Exception e) {
      throw new PRRuntimeException(e);
    }
  }

  /**
   * Take a detail object from the pool, or create a new one if the pool is empty.
   */
  private IBM142GCDetail getDetail() {
    if (mDetailPool.size() > 0) {
      return (IBM142GCDetail) mDetailPool.remove(0);
    }

    return new IBM142GCDetail();
  }

  public void recycleGCEvent(GCDetail aDetail) {
    // Details of other types are not pooled.
    if (aDetail instanceof IBM142GCDetail) {
      IBM142GCDetail detail = (IBM142GCDetail) aDetail;

      detail.cleanForReuse();
      mDetailPool.add(aDetail);
    }
  }

  public void cleanup() {
    mTokenizer.cleanup();
  }

  /**
   * Drain remaining syntax until an EOL token is found.
   * 
   * @throws IOException
   */
  private void drainRestOfLine() throws IOException {
    // token type 0 marks the end of a line
    while ((la(1) != null) && (la(1).getType() != 0)) {
      consume();
    }

    consume(1); // eat the EOL token, if the input has not ended.
  }

  /**
   * Update the IBM142GCDetail object currently being built with data in a syntax line matching a
   * particular pattern.
   * 
   * @param p
   *        the pattern matched by the upcoming syntax.
   */
  private void updateGCDetail(Pattern p) throws IOException {
    int tokensMatched = 0;
    int fieldsMapped = 0;

    if (mCurrentGC == null) {
      mCurrentGC = getDetail();
    }

    int[] pattern = p.getTokenPattern();
    int[] mappings = p.getFieldPosition();

    for (int i = 0; i < pattern.length; i++) {
      // pattern entry 47 skips the rest of the line
      if (pattern[i] == 47) {
        // Scans forward only, without consuming tokens; reaching end of input here would make la()
        // return null and fail.
        while (la(tokensMatched + 1).getType() != 0) {
          tokensMatched++;
        }

        // consume the EOL token too.
        tokensMatched++;
      } else {
        // A mapping of -1 means the token is matched but not stored.
        int mapTarget = mappings[i];

        if (mapTarget > -1) {
          fieldsMapped++;

          ((IBM142GCDetail) mCurrentGC).setField(mapTarget, la(tokensMatched + 1).getText());
        }

        tokensMatched++;
      }
    }

    // Tokens are consumed in one step after mapping, because la offsets are relative to the
    // unconsumed input.
    consume(tokensMatched);

    if (fieldsMapped == 0) {
      mIgnoredSyntaxCount++;
    } else {
      mCurrentGC.incrementFieldsMapped(fieldsMapped);
    }
  }

  /**
   * Finish the current event, queueing it if any fields were mapped, and start a new one if a
   * pattern is given.
   * 
   * @throws IOException
   */
  private void completeGCDetail(Pattern p) throws IOException {
    // The vendor is set even when the event is then discarded for having no mapped fields.
    mCurrentGC.jvmVendor = "IBM";

    if (mCurrentGC.getFieldsMapped() > 0) {
      mCompletedEvents.add(mCurrentGC);
    }

    if (p != null) {
      // Consumes the tokens of the separating pattern, which match() has already checked.
      consume(p.getTokenPattern().length);
      mCurrentGC = getDetail();
    } else {
      mCurrentGC = null;
    }
  }

  /**
   * Check whether the upcoming tokens match the given token pattern.
   */
  private boolean match(int[] pattern) throws IOException {
    int tokensMatched = 0;

    for (int i = 0; i < pattern.length; i++) {
      if (la(tokensMatched + 1) == null) {
        return false;
      }
      // pattern entry 47 skips the rest of the line
      if (pattern[i] == 47) {
        while (la(tokensMatched + 1).getType() != 0) {
          tokensMatched++;
          if (la(tokensMatched + 1) == null) {
            return false;
          }
        }

        // consume the EOL token too.
        tokensMatched++;
      } else if (pattern[i] != la(tokensMatched + 1).getType()) {
        return false;
      } else {
        tokensMatched++;
      }
    }

    return true;
  }

  public GCDetail getNextEvent() throws IOException {
    // clear out completed events before running the
    // parser. Remember, a single parse operation
    // may result in multiple high-level events called
    // completed.
    while ((mCompletedEvents.size() == 0) && (la(1) != null)) {
      boolean bFoundMatch = false;

      for (int i = 0; i < mPatternList.size(); i++) {
        Pattern p = (Pattern) mPatternList.get(i);

        // Patterns are tried in list order, so the first matching definition wins; more specific
        // patterns must come earlier.
        if (match(p.getTokenPattern())) {
          mKnownSyntaxCount++;
          bFoundMatch = true;

          // A blank line closes an event only once a date has been parsed; otherwise it is handled
          // like any other line.
          if (p.getName().equals("blankLine") && (mCurrentGC != null)
                  && (mCurrentGC.getEventTime(null) != null)) {
            completeGCDetail(p);
          } else {
            updateGCDetail(p);
          }

          break;
        }
      }

      // if no match was found, drain the
      // remaining line.
      if (!bFoundMatch) {
        mUnknownSyntaxCount++;
        dumpSyntaxToLog(0, "Unrecognized Syntax:");
        // Skipping the rest of the line keeps the loop moving past unknown input instead of
        // matching the same tokens again.
        drainRestOfLine();
      }
    }

    // need to complete the current record if
    // we've reached the end of the input.
    if ((mCompletedEvents.size() == 0) && (la(1) == null) && (mCurrentGC != null)) {
      // Flushes a partly built event at end of input, so the last event in a log without a
      // trailing blank line is not lost.
      completeGCDetail(null);
    }

    if (mCompletedEvents.size() == 0) {
      return null;
    }

    // there should be an event here...
    mParsedEventCount++;
    // Events are returned oldest first; a single parse step can queue several.
    return (GCDetail) mCompletedEvents.remove(0);
  }
}
