package com.lanritec.belvarex.util.gc.sun;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.util.gc.GCDetail;
import com.lanritec.belvarex.util.gc.GCParser;
import com.lanritec.belvarex.util.gc.Pattern;
import com.lanritec.belvarex.util.gc.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the token stream into SunGCDetail events. Each event comes from the first pattern in
 * mPatternList that matches at the current lookahead, so pattern order decides which one wins.
 */
public class SunGCParser extends GCParser implements SunGCTokenTypes, SunGCData {

   public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: SunGCParser.java,v 1.2 2007/02/13 14:12:30 devuser Exp $");

   private static final LogHelper oLog = new LogHelper(SunGCParser.class);

   private static final int MAX_SKIP_LINES = 30;  // How many lines to skip to find certain phrases/tokens

   private String mFileName;

   private int mPatternListCount;

   // Detail Pool to recycle
   private List mDetailPool = new ArrayList();

   /**
    * Fills the detail pool with ten instances up front. getDetail creates new ones once the pool
    * is empty.
    */
   public SunGCParser(String aFileName) throws IOException {
      mFileName = aFileName;
      mTokenizer = new SunGCTokenizer(mFileName);
      mTokenBuffer = new ArrayList();
      for (int i=0; i<10; ++i) {
         mDetailPool.add(new SunGCDetail());
      }
   }

   public SunGCParser(Reader aReader) throws IOException {
      mFileName = "<verbose gc log read from Reader>";
      mTokenizer = new SunGCTokenizer(aReader);
      mTokenBuffer = new ArrayList();
      for (int i=0; i<10; ++i) {
         mDetailPool.add(new SunGCDetail());
      }
   }

   /**
    * GC Detail Pooling
    *
    */
   private SunGCDetail getDetail() {
      if (mDetailPool.size()>0) {
         return (SunGCDetail)mDetailPool.remove(0);
      } else {
         return new SunGCDetail();
      }
   }

   /**
    * Details of other types are ignored. A detail must not be used after it is recycled, because
    * it is cleared and handed out again.
    */
   public void recycleGCEvent(GCDetail aDetail) {
      if (aDetail instanceof SunGCDetail) {
         SunGCDetail detail = (SunGCDetail)aDetail;
         detail.cleanForReuse();
         mDetailPool.add(detail);
      }
   }
   public void cleanup() {
      mTokenizer.cleanup();
   }
   
   //
   // GCParser methods
   //

   
   private void initialize() {
      try {
         // Patterns are loaded lazily on the first getNextEvent call. A load failure is wrapped in
         // PRRuntimeException and stops parsing.
         mPatternList = Pattern.loadPatternsFromRuleBase("webwb","SunGCGrammars","txt",SunPattern.class);
      } catch (Exception e) {
         throw new PRRuntimeException("Unable to load the pattern definition file.", e);
      }
   }
   
   private GCDetail populateEvent(Pattern p) throws IOException {
      // tokensMatched is a lookahead offset. Non-ignore items advance it by one and take the token
      // at that position for the mapped field.
      GCDetail gc = getDetail();  // Pooled Detail
      gc.pattern = p.getName();
      gc.jvmVendor = "Sun";

      int pattern[] = p.getTokenPattern();
      int mapping[] = p.getFieldPosition();

      int fieldsMapped = 0;
      int tokensMatched = 0;

      for (int i=0; i<pattern.length; ++i) {
         int tokenType = pattern[i];
         switch (tokenType) {
            case PI_IGNORE_UNTIL_TARGET_END:
               // Just skipping, move along.
               break;
            case PI_IGNORE_UNTIL:
               // Skip forward until we find a match on the following tokens in the PatternDef
               int[] phrase = getPhrase(pattern, i+1);
               if (phrase.length==0) break; // empty phrase, ignore
               // findPhrase returns -1 on failure. match has already run on this same pattern and
               // succeeded, so the phrase is expected to be found again here.
               tokensMatched = findPhrase(phrase, tokensMatched);
               break;

            // Regulars
            default:
               // Map the token
               ++tokensMatched;
               int mapTarget = mapping[i];
               Token t = la(tokensMatched);
               // mapping[i] of -1 means the token is matched but not stored.
               if (mapTarget>-1 && t!=null) {
                  ++fieldsMapped;
                  ((SunGCDetail)gc).setField(mapTarget, t.getText());
               }
         }
      }

      // Consume the Tokens
      consume(tokensMatched);

      if (fieldsMapped==0) {
         // Pattern on A Token wasn't mapped to GCDetail field -- label as syntax error
         ++mIgnoredSyntaxCount;
         return null;
      } else {
         return gc;
      }

   }
   
   /**
    * Consumes up to and including the next NEWLINE. At end of input it stops without error.
    */
   private void drainRestOfLine() throws IOException {
      while (la(1)!=null && la(1).getType()!=NEWLINE) {
         consume();
      }
      if (la(1)!=null) {
         consume();
      }
   }
   
   // *************
   // Match methods
   // *************
   
   private boolean match(int[] pattern) throws IOException {
      return match(pattern,0);
   }

   /**
    *  Literal matching; return false at first non-match
    */
   private boolean simpleMatch(int[] pattern, int lookaheadOffset) throws IOException {
      // Compares tokens against the pattern starting one position after lookaheadOffset, because
      // la is 1-based. A null token (end of input) counts as a mismatch.
      for (int i=0; i<pattern.length; ++i) {
         Token t = la(i+lookaheadOffset+1);
         if (t!=null && t.getType()==pattern[i]) {
            // Keep going...
         } else {
            return false;
         }
      }
      return true;
   }

   private int findNextNEWLINE(int laOffset) throws IOException {
      int i=0;
      Token t = la(laOffset+i+1);
      while (t!=null) {
         t=la(laOffset+1+i);
         if (t!=null && t.getType()==NEWLINE) {
            // found...
            break;
         }
         ++i;
      }
      return laOffset+i;
   }

   /**
    * Scans forward one token at a time, giving up after MAX_SKIP_LINES newlines or at end of
    * input. Returns the offset just before the phrase, or -1.
    */
   private int findPhrase(int[] phrase, int laOffset) throws IOException {
      int newLineCount=0;
      int offset = laOffset;

      while (newLineCount<MAX_SKIP_LINES) {
         ++offset;
         if (simpleMatch(phrase,offset)) {
            return offset;
         }
         Token t = la(offset+1);
         if (t==null) {
            return -1;
         } else if (t.getType()==NEWLINE) {
            ++newLineCount;
         }
      }

      return -1;
   }

   /**
    * The phrase is the run of items from start up to, but not including, the next
    * PI_IGNORE_UNTIL_TARGET_END. That terminator must be present, or the scan runs off the array.
    */
   private int[] getPhrase(int pattern[], int start) {
      int end = start;
      while (pattern[end]!=PI_IGNORE_UNTIL_TARGET_END) {
         ++end;
      }
      int phrase[] = new int[end-start];
      for (int j=start; j<end; ++j) {
         phrase[j-start] = pattern[j];
      }
      return phrase;
   }

   /**
    * Checks the pattern without consuming anything. laMatched follows how many lookahead tokens
    * the pattern has used up so far.
    */
   private boolean match(int[] pattern, int offset) throws IOException {
      // Return true if a match

      int laMatched = 0;

      for (int i=0; i<pattern.length; ++i) {
         int tokenType = pattern[i];
         Token t = la(offset+laMatched+1);

         switch (tokenType) {
            case PI_IGNORE_UNTIL_TARGET_END:
               // Just skipping, move along.
               break;
            case PI_IGNORE_UNTIL:
               // Skip forward until we find a match on the following tokens in the PatternDef
               int[] phrase = getPhrase(pattern, i+1);
               // A phrase with no items leaves laMatched unchanged.
               if (phrase.length==0) break; // empty phrase, ignore

               // Find the phrase; throw away if not found
               laMatched = findPhrase(phrase, laMatched);
               if (laMatched==-1) {
                  // Not found -- didn't match
                  return false;
               }
               break;

            // Regulars
            default:
               if (t==null || (t!=null && t.getType()!=tokenType)) {
                  return false;
               }
               ++laMatched;
               break;
         }
      }
      return true;
   }

   public GCDetail getNextEvent() throws IOException {
      // Initialize pattern list
      if (mPatternList==null) {
         initialize();
         // The count is captured once, after the patterns load, for getAvailablePatternCount.
         mPatternListCount = mPatternList.size();
      }

      GCDetail gc = null;
      // Loops until an event with mapped fields is produced or input ends. A matched pattern whose
      // tokens map to no field returns null from populateEvent, so the loop tries again at the new
      // position.
      while (gc==null) {
         boolean bFoundMatch = false;

         for (int i=0; i<mPatternList.size(); ++i) {
            Pattern p = (Pattern)mPatternList.get(i);
            if (match(p.getTokenPattern())) {
               gc = populateEvent(p); // May return null if pattern matched but no field was mapped.
               bFoundMatch = true;
               ++mKnownSyntaxCount; // Clean match;  though may or may not be mapped to GCDetail
               break;
            }
         }

         // Check for event completion, then EOF, then unknown pattern
         if (gc!=null) {
            // Event found, return
            break;
         }

         // The end-of-input check comes after the match attempt, so a pattern can still match the
         // last tokens before EOF.
         if (la(1)==null || la(1).getType()==EOF) {
            if (oLog.isDebugEnabled()) {
               oLog.debug("SunGCParser: " + mFileName + "<EOF> (No More Tokens)");
            }
            break;
         }

         if (!bFoundMatch) {
            // Unrecognized pattern -- drain the current line and go back around
            ++mUnknownSyntaxCount;
            dumpSyntaxToLog(0,"Unrecognized Syntax:");
            // Dropping the rest of the line guarantees progress. Without it, an unknown line would
            // be retried forever.
            drainRestOfLine();
         }

      }

      if (gc!=null) ++mParsedEventCount;

      return gc;
   }

   public int getAvailablePatternCount() {
      return mPatternListCount;
   }


}
