package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.ParseStateImpl;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.engine.tracer.events.ParseEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.UtilityFunctionWrapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.StringCharacterIterator;

/**
*
* This class implements the delimited parse rule.  It provides facilities for extracting data from an input stream
* which represents a delimited data stream.  This mechanism is used to parse data into clipboard properties and objects.
*/

public class DelimitedParserBase
{

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: DelimitedParserBase.java,v 1.11 2006/04/26 21:11:01 builder Exp $");

   private static final LogHelper oLog = new LogHelper(DelimitedParserBase.class);
   private static final String WORK_PAGE_NAME = "Work";
   private static final String TAG_LIST_NAME = ".pyTagList";

   private static final int PARSE_STATE_NORMAL = 0;
   private static final int PARSE_STATE_ESCAPE = 1;
   private static final int PARSE_STATE_TERM   = 2;

   private PropertiesParseDelimited ppd = null;

   private int fieldDelimiter;                  // character
   private int escapeChar;                      // optional escape character
   private Reader inputReader;
   private ClipboardPage currentPage;
   private ParameterPage parameterPage;
   private ParseTerminate parseTerminate;

   private boolean recordTerminated = false;
   private boolean eos = false;
   private PRThreadImpl prThreadImpl = null;
   private PRRequestorImpl prRequestor = null;
   private long charsRead = 0;

   private ClipboardPage workPage = null;
   /**
    * Any value other than 1 or 2 means no terminator. Records then end only at the end of the
    * stream.
    */
   private int termType = -1;                   // 1 = fixed length, 2 = delimited
   /**
    * Stays -1 unless the terminator is fixed length. charsRead starts at 0 and only grows, so the
    * check in nextToken never matches otherwise.
    */
   private int recordLength = -1;
   private String recordDelim = null;
   private int processingMethod = -1;           // 0 = parse details, 1 = by position on Work page, 2 = indirect via Work page
   private UtilityFunctionWrapper ufw = null;
   private TracerSession session = null;
/**
* Constructor that takes the parse instance data, and sets up the parser to run.
*/
   public DelimitedParserBase(PropertiesParseDelimited ppd) throws PRException {
      this.ppd = ppd;
      parseTerminate = new ParseTerminate();

      // Convert string parameters to proper types
      int ch = string2Char(ppd.getDelimiter());
      // string2Char returns -1 for a null or empty string, so a missing delimiter is an error
      // here. A missing escape character is allowed and stays -1, which never equals a read
      // character.
      if (ch == -1) {
         throw new PRException("Rule-Parse-Delimited requires exactly one character delimiter.");
      }
      fieldDelimiter = ch;

      escapeChar = string2Char(ppd.getEscapeChar());
   }

   /**
* This method initialize some of the properties of this object based on the parse instance data and
* the parse terminate data.
*/
   private void initialize() {
      termType = parseTerminate.getType();
      if (termType == 2) {
         recordDelim = parseTerminate.getDelimiter();
      } else if (termType == 1) {
         recordLength = parseTerminate.getLength();
      }

      // Only the processing methods other than "details" write to the Work page
      if (!ppd.getProcessingMethod().equals("details")) {
         // The Work page is looked up only for methods other than "details". processingMethod is
         // read separately below, so the two settings must agree or method 1 will write to a null
         // page.
         workPage = prThreadImpl.getPage(WORK_PAGE_NAME);
      }

      processingMethod = ppd.getProcessingMethodAsInt();

      // Counters are reset here on each parse call, not in the constructor, so a parser instance
      // can be run again on a new reader.
      charsRead = 0;
      recordTerminated = false;
   }


/**
* Parses the input reader according to the parse rule, tracing the begin and end of the parse.
*/
   public void parse() throws PRException {
      // setThread must have been called before this; prThreadImpl and prRequestor are used without
      // a null check.
      session = TracerSessionRack.getSessionWithWatch(prRequestor);
      ParseEvent.logParseDelimitedBegin(session, ppd.getPage(), currentPage);   // trace it
      PALImpl pHandle = (PALImpl) prThreadImpl.getPAL();                       // capture stats
      ((PALCount) pHandle.getStatVal(PALStatistic.oParseRuleCount)).increment();
      ((PALDuration) pHandle.getStatVal(PALStatistic.oParseRuleTime)).startRecursiveTiming();

      try {
         initialize();
         int indx = 0;
         // Only the "details" method caps the token count at the number of defined steps. The
         // other methods read tokens until the record ends.
         int parseStepCount = Integer.MAX_VALUE;   // boundless unless processing by parse details
         // if processing by parse details, ensure we do not process more steps than defined
         if (0 == processingMethod)
         {
            parseStepCount = ppd.getParseStepCount();
         }

         try
         {
            while (!recordTerminated) {
               String nextToken = nextToken();
               // A null token means the record ended with no data. The index still moves forward
               // after it.
               if (nextToken != null) {
                  String propertyName = null;
                  switch (processingMethod) {
                     case 0 :
                        applyParseDetail(ppd.getParseStep(indx), nextToken);
                        break;
                     case 1 :
                        propertyName = buildPropertyName(indx);
                        StringBuffer originalBuffer = new StringBuffer(nextToken);
                        StringBuffer cleanBuffer = new StringBuffer(nextToken.length());
                        // Only letters, digits and '_' are kept. For example "A-1 b" is stored as
                        // "A1b".
                        for (int indxj = 0; indxj < nextToken.length(); indxj += 1) {
                           char ch = originalBuffer.charAt(indxj);
                           if (Character.isDigit(ch) || Character.isLetter(ch) || (ch == '_')) {
                              cleanBuffer.append(ch);
                           }
                        }
                        ServiceHelper.propertyAssignResolve(prThreadImpl, parameterPage, workPage, propertyName, cleanBuffer.toString());
                        break;
                     case 2 :
                        propertyName = buildIndirectPropertyName(indx);
                        ServiceHelper.propertyAssignResolve(prThreadImpl, parameterPage, currentPage, propertyName, nextToken);
                        break;
                     default :
                     throw new PRException("Unknown processing method [" + ppd.getProcessingMethod() + "]");
                  }
               }

               // The cap can stop reading before the terminator is reached. The remainder is then
               // drained only if the rule asks for that.
               if (++indx >= parseStepCount) {
                  break;
               }
            }
            if (!recordTerminated) {
               if (ppd.getFlushRemainder()) {
                  // Drain the stream if not read already
                  drainStream();
               }
            } else {
               // Make sure we run through the rest of the detail list if it's a
               // detail list parse and all required parse steps
               if(processingMethod == 0)
               {
               	  // indx is one past the last step filled. The steps left over, from indx to the
               	  // count, are checked for required ones.
               	  for(; indx < parseStepCount; indx++)
               	  {
               	  	if(ppd.getParseStep(indx).getRequired())
               	  	{
						// The message uses 1-based step numbers, so indx 2 is reported as step 3.
						throw new PRException("Not enough data to fulfill required parse step "+(indx+1)+".");
               	  	}
               	  }
               }       	  	
            }
         } catch (IOException ioe) {
            throw new PRException("Unexpected exception parsing delimited input stream.", ioe);
         } finally {
            ((PALDuration) pHandle.getStatVal(PALStatistic.oParseRuleTime)).stopTiming();   // pause timer
         }

         if (processingMethod == 0) {
            // No warning is given when at most one token was read.
            if (( indx > 1 ) && ( indx != parseStepCount )) {
               oLog.warn("Parsing terminated before last parse step reached.");
            }
         }

         ParseEvent.logParseDelimitedEnd(session, ppd.getPage(), currentPage, null);   // trace it
      } catch (Throwable th) {
         ParseEvent.logParseDelimitedEnd(session, ppd.getPage(), currentPage, th);   // trace it error
         if (th instanceof PRException) {
            throw (PRException) th;
         }
         if (th instanceof RuntimeException) {
            throw (RuntimeException) th;
         }
         if (th instanceof Error) {
            throw (Error) th;
         }
         throw new PRException("Unexpected exception parsing delimited input stream.", (Exception) th);
      }
   }

   /**
    * Returns the property name used when tokens are stored by position on the Work page
    *
    */
   private String buildPropertyName(int indx)
   {
      StringBuffer propertyName = new StringBuffer();
      propertyName.
         append(TAG_LIST_NAME).
         append("(").
         append(indx + 1).
         append(")");
      return propertyName.toString();
   }

   /**
    * Returns the indirect property name, referring to the Work page tag list
    *
    */
   private String buildIndirectPropertyName(int indx)
   {
      StringBuffer propertyName = new StringBuffer();
      propertyName.
         append("{").
         append(WORK_PAGE_NAME).
         append(TAG_LIST_NAME).
         append("(").
         append(indx + 1).
         append(")").
         append("}");
      return propertyName.toString();
   }

   /**
    * Applies the specified parse step to the specified data element
    *
    */
   private void applyParseDetail(PropertiesParseStepMap ppsm, String data) throws PRException
   {
       String mapTo = ppsm.getMapTo();
         String mapToKey = ppsm.getMapToKey();

      if (mapTo.equals("Clipboard"))
      {
         // Resolve any nested properties that might be found.
         ServiceHelper.propertyAssignResolve(prThreadImpl, parameterPage, currentPage, mapToKey, data);
            }
      else if (mapTo.equals("Structured-ParseRule") || mapTo.equals("Structured ParseRule"))
         {
         // The caller's parse state is saved and restored afterwards, so a nested structured parse
         // does not overwrite it. If there was none, the new one is left on the page.
         ParseStateImpl origParseState = (ParseStateImpl) currentPage.getObject("pyParseState");
         ParseStateImpl parseState = new ParseStateImpl(new StringReader(data));
         currentPage.putObject("pyParseState", parseState);
            try
            {
                  ServiceHelper.runParseStructuredActivity(prThreadImpl, currentPage, parameterPage, mapToKey);
               }
            finally
            {
               if (origParseState != null)
               {
                  currentPage.putObject("pyParseState", origParseState);
            }
         }
      }
      else if (mapTo.equals("Delimited-ParseRule") || mapTo.equals("Delimited ParseRule"))
      {
         // Only the first '.' splits the key. For example "ns.rec.x" gives the namespace "ns" and
         // the type "rec.x".
         int pos = mapToKey.indexOf('.');
         String subNamespace = null;
         String subType = null;
         if (pos == -1)
         {
            // no namespace given: use this rule's namespace
            subNamespace = ppd.getNameSpace();
            subType = mapToKey;
         } else
         {
            subNamespace = mapToKey.substring(0, pos);
            subType = mapToKey.substring(pos + 1);
         }
         StringReader stringReader = new StringReader(data);
         parse(prThreadImpl, subNamespace, subType, stringReader, parameterPage, currentPage);
   }
      else if (mapTo.equals("XML-ParseRule") || mapTo.equals("XML ParseRule"))
      {
      StringReader inputReader = new StringReader(data);
            StringCharacterIterator stringIter = new StringCharacterIterator(mapToKey);
            char currentChar = stringIter.current();
            StringBuffer strNamespace = new StringBuffer();
            int temp_end = mapToKey.length();
            int temp = 0;
            while (temp < temp_end)
               {
               if (currentChar == '.')
               {
                  // parse with a NameSpace and a ElementName
                  break;
            } else
            {
                  strNamespace.append(currentChar);
                  currentChar = stringIter.next();
               }
               temp += 1;
            }
         String tempNameSpace = "";
         String tempElemName = "";
         // This counts the characters left after the '.'. For example "ab.cd" gives 5 - 2 - 1 = 2.
         temp_end = temp_end - temp - 1;
         temp = 0;
            if (currentChar == '.')
            {
               currentChar = stringIter.next();
               StringBuffer strElem = new StringBuffer();
               while (temp < temp_end)
               {
                  // The element name ends at the first newline or at the end of the key.
                  if (currentChar == '\n') {
                     // break if it is a end of a line
                  break;
               }
               else
                     {
                     strElem.append(currentChar);
                     currentChar = stringIter.next();
                  }
                  temp += 1;
               }
               tempNameSpace = strNamespace.substring(0);
               tempElemName = strElem.substring(0);
               // parse with a NameSpace and Element name
               XMLParserBase.parse(prThreadImpl, data, tempNameSpace, tempElemName, currentPage);
            } else
               {
               // parse with a schema
               XMLParserBase.parse(prThreadImpl, inputReader, mapToKey, currentPage);
            }
      }
      else
      {
         // The wrapper is created lazily and then reused for the rest of the parse, unless one was
         // supplied through setUtilityWrapper.
         if (ufw == null)
            {
            ufw = new UtilityFunctionWrapper(prThreadImpl);
         }
         ufw.invokeUtilityFunctionInbound(mapTo, currentPage, mapToKey, data);
         }
      }

   /**
* Will read and throw away the remaining characters from the stream.
*
* @throws IOException if reading the stream fails.
*/
   private void drainStream() throws IOException, PRException {
      // Tokens are read and discarded until a terminator, a fixed length or the end of the stream
      // sets recordTerminated.
      while ( !recordTerminated ) {
         nextToken();
      }
   }

   /**
* Retrieves the characters from the stream that constitute the next "block" of data within the input stream.
*
* @return String with the next block of data
* @throws IOException if reading the stream fails.
*/
   private String nextToken() throws IOException, PRException {
      // For fixed-length records, this ends the record when the next token is asked for after
      // exactly recordLength characters.
      if (charsRead == recordLength) {   // Case where terminator is of length type and we have just read the last record.
         recordTerminated = true;
         return null;
      }

      StringBuffer buffer = new StringBuffer();   // token building area
      int state = PARSE_STATE_NORMAL;
      int termMatch = 0;
      // If no character is counted, the call returns null rather than an empty field. An empty
      // field between two delimiters still counts one character and returns "".
      long readMark = charsRead;   // ensures we don't return a String if we discover the end of record.

      int ch = inputReader.read();
      while (ch != -1 && !recordTerminated) {
         charsRead++;
         if (state == PARSE_STATE_NORMAL) {   // state: PARSE_STATE_NORMAL
            if ((char) ch == fieldDelimiter) {   // field has been parsed
               break;   // we're finished reading, we have found a field, so break out of loop
            } else if ((char) ch == escapeChar) {
               // An escape cannot be the last character of a fixed-length record, because nothing
               // would follow it.
               if (termType == 1 && charsRead == recordLength) {   // we have found an escape and the escape is the last char in the fixed record length data.
                  throw new PRException("Invalid escape sequence.  No data left in record following escape character.");
               }
               state = PARSE_STATE_ESCAPE;
            } else {   // This handles the normal, non-escape, non-delim char that should be added to the buffer
               buffer.append((char) ch);
               // A possible terminator start is kept in the buffer, since it may turn out to be
               // data. If the whole terminator matches, it is cut off below.
               if (termType == 2 && (char) ch == recordDelim.charAt(0)) {   // state: PARSE_STATE_TERM
                  state = PARSE_STATE_TERM;
                  termMatch = 1;
            }
         }
      } else if (state == PARSE_STATE_ESCAPE) {   // state: PARSE_STATE_ESCAPE
         if ((char) ch != escapeChar && (char) ch != fieldDelimiter) {
            // An escape followed by a terminator character moves the match forward without
            // buffering that character. This applies to delimited termination only, because
            // recordDelim is null otherwise.
            if ((char) ch != recordDelim.charAt(termMatch)) {
               throw new PRException("Invalid escape sequence.");
            } else {
               termMatch++;
            }
         } else {
            buffer.append((char) ch);
            state = PARSE_STATE_NORMAL;
            }
         } else if (state == PARSE_STATE_TERM) {
            // In this state a field delimiter neither ends the field nor is matched against the
            // terminator; it is appended unless it is the next terminator character.
            if ((char) ch == recordDelim.charAt(termMatch)) {   // continue reading the terminator
               buffer.append((char) ch);
               termMatch++;
            } else if ((char) ch == escapeChar) {
               state = PARSE_STATE_ESCAPE;
            } else {   // Neither an escape nor the next terminator character:
               // add it to the buffer and go back to normal processing.
               buffer.append((char) ch);
               state = PARSE_STATE_NORMAL;
               }
            }

            if (termType == 2) {
               if (recordDelim.length() == termMatch) {
                  recordTerminated = true;
                  // remove terminator from buffer
                  buffer.delete(buffer.length() - recordDelim.length(), buffer.length());
               }
            } else if (termType == 1 && charsRead == recordLength) {
         recordTerminated = true;
         }
         // No further read is made once the record ends, so the next record's first character
         // stays in the reader.
         if (!recordTerminated) {
            ch = inputReader.read();
         }
      }
      // Reaching the end of the stream also ends the record, so every loop over records stops.
      if (ch == -1) {
         eos = true;   // end of stream reached
         recordTerminated = true;   // set the end of record too.
      }
      if (charsRead == readMark) {   // eof but no data ready
         return null;
      } else {   // return what was found
         return buffer.toString();
      }
   }

   private static int string2Char(String input) throws PRException {
      // Null or empty means not set, and this returns -1.
      if (input == null || input.length() == 0) {
         return -1;
      }
      String packedValue = null;
      String trimmedInput = input.trim();
      // Longer inputs are packed first, so that a written form of a single character can be
      // accepted. Anything that is not one character after packing is an error.
      if (trimmedInput.length() > 1) {
         packedValue = StringUtils.packString(trimmedInput);
            } else {
         packedValue = trimmedInput;
      }

      if (packedValue.length() != 1) {
         throw new PRException("String must be exactly 1 character.");
      }

      return packedValue.charAt(0);
   }

   public void setInputReader(Reader value) {
      inputReader = value;
   }

   public void setCurrentPage(final ClipboardPage value) {
      currentPage = value;
   }

   public void setParameterPage(final ParameterPage value) {
      parameterPage = value;
   }

   public void setParseTerminate(final ParseTerminate value) {
      parseTerminate = value;
   }

   public void setThread(PRThreadImpl value) {
      prThreadImpl = value;
      // This must run after the thread is known and before parse(), because the requestor is
      // needed to find the tracer session.
      prRequestor = (PRRequestorImpl) prThreadImpl.getRequestor();
   }

   public long getCharsRead() {
      return charsRead;
   }

   public boolean getEos() {
      return eos;
   }

   public void setUtilityWrapper(UtilityFunctionWrapper value) {
      ufw = value;
   }

/**
* Parse the supplied InputStream and apply the rule whose name is defined by the first 4 parameters.
* Here the caller passes its own ParseTerminate rule.
*
* @return true if the end of the stream was reached
*/
   public static boolean parse(
      PRThreadImpl prThreadImpl,
      String nameSpace,
      String recordType,
      Reader inputStream,
      ParameterPage parameterPage,
      ClipboardPage currentPage,
      ParseTerminate parseTerminate)
      throws PRException
      {
      String className = currentPage.getClassName();
      PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(prThreadImpl, className, nameSpace, recordType);

      return parse(prThreadImpl, ppd, inputStream, parameterPage, currentPage, parseTerminate);
      }

   /**
    * Parse the supplied InputStream and apply the rule whose name is defined by the first 4 parameters.
    *
    * @return true if the end of the stream was reached
    */
   public static boolean parse(
      PRThreadImpl prThreadImpl,
      String nameSpace,
      String recordType,
      Reader inputStream,
      ParameterPage parameterPage,
      ClipboardPage currentPage)
      throws PRException
      {
      String className = currentPage.getClassName();
      PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(prThreadImpl, className, nameSpace, recordType);

      return parse(prThreadImpl, ppd, inputStream, parameterPage, currentPage);
      }

   /**
* Parse the supplied InputStream and apply the specified Rule.
*
* @return true if the end of the stream was reached
*/
   public static boolean parse(
      PRThreadImpl prThreadImpl,
      PropertiesParseDelimited ppd,
      Reader inputReader,
      ParameterPage parameterPage,
      ClipboardPage currentPage)
      throws PRException
      {

      DelimitedParserBase dpb = new DelimitedParserBase(ppd);
      dpb.setInputReader(inputReader);
      dpb.setParameterPage(parameterPage);
      dpb.setCurrentPage(currentPage);
      dpb.setThread(prThreadImpl);

      dpb.parse();
      // This returns whether the end of the stream was reached, not whether the parse succeeded.
      // Failures are traced and then thrown by parse().
      return dpb.getEos();
      }

   /**
    * Parse the supplied InputStream and apply the specified Rule, using the given ParseTerminate.
    *
    * @return true if the end of the stream was reached
    */
   public static boolean parse(
      PRThreadImpl prThreadImpl,
      PropertiesParseDelimited ppd,
      Reader inputReader,
      ParameterPage parameterPage,
      ClipboardPage currentPage,
      ParseTerminate parseTerminate)
      throws PRException
      {
      DelimitedParserBase dpb = new DelimitedParserBase(ppd);
      dpb.setInputReader(inputReader);
      dpb.setParameterPage(parameterPage);
      dpb.setCurrentPage(currentPage);
      // The supplied terminator replaces the default one made in the constructor. It must be set
      // before parse() reads it in initialize().
      dpb.setParseTerminate(parseTerminate);
      dpb.setThread(prThreadImpl);
      dpb.parse();
      return dpb.getEos();
      }
}
