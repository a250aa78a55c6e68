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
 * Delimited Parser based on a Parse Rule (Rule-Parse-Delimited).  This parser 
 *   reads from a java.io.Reader and assigns properties on a ClipboardPage
 *   according to a set of PropertiesParseSteps.
 */
public class DelimitedParserBase
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: DelimitedParserBase.java,v 1.14 2007/02/01 22:24:27 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(DelimitedParserBase.class);	
	private static final String WORK_PAGE_NAME = "Work";
	private static final String TAG_LIST_NAME = ".pyTagList";
	private static final int PARSE_STATE_NORMAL = 0;
	private static final int PARSE_STATE_ESCAPE = 1;
	private static final int PARSE_STATE_TERM = 2;
	private PropertiesParseDelimited ppd = null;
	private int fieldDelimiter;
	private int escapeChar;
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
	private int termType = -1;
	private int recordLength = -1;
	private String recordDelim = null;
	private int processingMethod = -1;
	private UtilityFunctionWrapper ufw = null;
	private TracerSession session = null;

        /**
         * Builds a parser for one rule. The field delimiter must resolve to exactly one character
         * or construction fails; the escape character may be absent, in which case it is held as
         * -1 and no input character ever compares equal to it.
         */
        public DelimitedParserBase(PropertiesParseDelimited ppd)
            throws PRException
	{
		this.ppd = ppd;
		// Default terminator used when setParseTerminate is never called; a caller-supplied one
		// replaces it before parse() runs.
		this.parseTerminate = new ParseTerminate();

		int ch = string2Char(ppd.getDelimiter());
		if (ch == -1)
		{
			// must supply a delimiter
			throw new PRException("Rule-Parse-Delimited requires exactly one character delimiter.");
		}

		this.fieldDelimiter = ch;
		this.escapeChar = string2Char(ppd.getEscapeChar());
	}

	private void initialize()
	{
		// Terminator settings are copied into fields here, at parse time, so a ParseTerminate set
		// after construction still takes effect.
		this.termType = this.parseTerminate.getType();
		// 2: terminated by a delimiter, 1: terminated by a length
		if (this.termType == 2)
		{
			this.recordDelim = this.parseTerminate.getDelimiter();
		}
		else if (this.termType == 1)
		{
			this.recordLength = this.parseTerminate.getLength();
		}
		// Only the tag-list methods use the Work page, so it is fetched only when the method is
		// neither details nor build-value.
		if (!(this.ppd.getProcessingMethod().equals(PropertiesParseDelimited.PM_USE_DETAILS) ||
			  this.ppd.getProcessingMethod().equals(PropertiesParseDelimited.PM_BUILD_VALUE_LIST)))
		{
			this.workPage = this.prThreadImpl.getPage(WORK_PAGE_NAME);
		}
		this.processingMethod = this.ppd.getProcessingMethodAsInt();

		// Counters are reset so nextToken measures record length from the start of this parse.
		this.charsRead = 0;
		this.recordTerminated = false;
	}

	/**
	 * Parses the data from the input reader into the current page based on
	 *   the parsing rule.  Errors are reported to the tracer.
	 */
	public void parse()
		throws PRException
	{ 
                // The tracer session is taken before any work so both the begin and end events go
                // to the same session.
                session = TracerSessionRack.getSessionWithWatch(prRequestor);
                ParseEvent.logParseDelimitedBegin(session, ppd.getPage(), this.currentPage);

		PropertiesParseStepMap ppsm = null;
		String propertyName = null;
		String parseTagPropName = null;
		// Every call counts as one parse rule run, and the timer is stopped in the inner finally
		// even when parsing throws.
		PALImpl pHandle = (PALImpl)this.prThreadImpl.getPAL();
		((PALCount)pHandle.getStatVal(PALStatistic.oParseRuleCount)).increment();
		((PALDuration)pHandle.getStatVal(PALStatistic.oParseRuleTime)).startRecursiveTiming();
		
	// Any Throwable from here on, including PRException, is passed to the tracer end event and then
	// rethrown, so callers of parse() see parse failures.
	try
	{
        initialize();

		int indx = 0;

		// if using details from a parsing rule, then set the limit
		int parseStepCount = Integer.MAX_VALUE;
		if (PropertiesParseDelimited.PMI_USE_DETAILS == this.processingMethod)
		{
		    parseStepCount = ppd.getParseStepCount();
		}

		if (PropertiesParseDelimited.PMI_BUILD_VALUE_LIST == this.processingMethod)
		{
                    // Build-value reads step 0 only, so a rule with no parse steps fails here
                    // rather than in the loop.
                    ppsm = this.ppd.getParseStep(0); //always will be one step when build-value-list is used
		    parseTagPropName = ppsm.getMapToKey();
		    if (parseTagPropName == null || parseTagPropName.length() == 0)
		    {
			throw new PRException("Incomplete parsing configuration for \"build value list\"  processing method");  
		    }
		}
		
		String nextItem = null;
		try
		{
		    // indx advances even when nextToken returns null, so an empty read still uses up a
		    // step or list position.
		    while (!this.recordTerminated )
		    {
			nextItem = this.nextToken();
			// need to decide if this is an empty term and ignor it
			if (nextItem != null)
			{
			    switch (this.processingMethod)
			    {
				case PropertiesParseDelimited.PMI_USE_DETAILS:
				    // With details, field N goes to step N; indx is bounded by parseStepCount, so
				    // getParseStep stays in range.
				    applyParseDetail(this.ppd.getParseStep(indx), nextItem);
				    break;
				    
				case PropertiesParseDelimited.PMI_BUILD_LIST:
				    // add nextItem to .pyTagList page
				    propertyName = buildPropertyName(indx);

				    // strip out illegal characters from nextItem
				    StringBuffer originalBuffer = new StringBuffer(nextItem);
				    // Keeps only letters, digits and underscore, so a field such as "Cust-ID 2" is
				    // stored as tag "CustID2".
				    StringBuffer cleanBuffer   = new StringBuffer(nextItem.length());
				    for(int indxj = 0; indxj < nextItem.length(); indxj++)
				    {
					char ch = originalBuffer.charAt(indxj);

					if(Character.isDigit(ch) || Character.isLetter(ch) || ch == '_') cleanBuffer.append(ch);
				    }
				    ServiceHelper.propertyAssignResolve(this.prThreadImpl, this.parameterPage, this.workPage, propertyName, cleanBuffer.toString());
				    break;

				case PropertiesParseDelimited.PMI_USE_LIST:
				    // assign to the property named by the .pyTagList item
				    // property name should be {Work.pyTagList(i)} ie end with ")}"
				    propertyName = buildIndirectPropertyName(indx);

				    ServiceHelper.propertyAssignResolve(this.prThreadImpl, this.parameterPage, this.currentPage, propertyName, nextItem);
				    break;

			        // build in an "Enumeration/Macro"
				case PropertiesParseDelimited.PMI_BUILD_VALUE_LIST:
				    StringBuffer propertyNameBuff = new StringBuffer();
				    propertyNameBuff.append(parseTagPropName);
				    // Clipboard list subscripts are 1-based, so the first field (indx 0) goes to
				    // "<key>(1)".
				    propertyNameBuff.append("(").append(indx + 1).append(")"); 
				    propertyName = propertyNameBuff.toString(); 
				    
				    ServiceHelper.propertyAssignResolve(this.prThreadImpl, this.parameterPage, this.currentPage, propertyName, nextItem);
				    break;
				    
				default:
				    throw new PRException("Unknown processing method [" + this.ppd.getProcessingMethod() + "]");
			    }
			}
			indx++;
			// Reading stops after the last detail step even if the record has more data; the
			// remainder is read by drainStream only when flush-remainder is set.
			if (indx >= parseStepCount) break;
		    }

		    // flush remaining
		    if (!this.recordTerminated && this.ppd.getFlushRemainder()) { this.drainStream(); }

		    else if( this.recordTerminated && PropertiesParseDelimited.PMI_USE_DETAILS == this.processingMethod )
		    {
			// check for errors
			for( ; indx < parseStepCount; indx++)
			{
			    if(this.ppd.getParseStep(indx).getRequired())
			    {
				throw new PRException("Not enough data to fulfill required parse step " + (indx + 1) + ".");
			    }
			}
		    }
		}
		catch (IOException ioe)
		{
		    throw new PRException("Unexpected exception parsing delimited input stream.", ioe);
		} finally {
		    ((PALDuration)pHandle.getStatVal(PALStatistic.oParseRuleTime)).stopTiming();
		}
		// An early end after at least two fields is only warned about, because missing required
		// steps have already thrown above.
		if (PropertiesParseDelimited.PMI_USE_DETAILS == this.processingMethod && indx > 1 && indx != parseStepCount)
		{
		    oLog.warn("Parsing terminated before last parse step reached.");
		}

        ParseEvent.logParseDelimitedEnd(session, ppd.getPage(), this.currentPage, null);
	} catch (Throwable th){
            ParseEvent.logParseDelimitedEnd(session, ppd.getPage(), this.currentPage, th);
            if (th instanceof PRException) throw (PRException)th;
            if (th instanceof RuntimeException) throw (RuntimeException)th;
            if (th instanceof Error) throw (Error)th;
            throw new RuntimeException(th);
	}
			
	}
	
	private String buildPropertyName(int indx)
	{
	    StringBuffer propertyName = new StringBuffer();
	    // Builds the 1-based direct list reference, for example indx 2 gives ".pyTagList(3)".
	    propertyName.append(TAG_LIST_NAME).append("(").append(indx + 1).append(")");
	    return propertyName.toString();	    
	}
	
	private String buildIndirectPropertyName(int indx)
	{
	    StringBuffer propertyName = new StringBuffer();
	    // For example indx 0 gives "{Work.pyTagList(1)}".
	    propertyName.append("{").append(WORK_PAGE_NAME).append(TAG_LIST_NAME).append("(")
		.append(indx + 1).append(")").append("}");
	    return propertyName.toString();
	}
	
	/**
	 * Takes the data parsed and it's details and stores them according to the parse step  
     * @param ppsm
     * @param data
     * @throws PRException
     */
	private void applyParseDetail(PropertiesParseStepMap ppsm, String data)
		throws PRException
	{
	    // The map-to value selects the target: a property, a nested structured, delimited or XML
	    // rule, or otherwise a utility function named by mapTo.
	    final String mapTo = ppsm.getMapTo();
	    final String mapToKey = ppsm.getMapToKey();

        // Normal mode is to assign to a property, but we also allow the parsing to 
	    //  be passed on to (supported) subordinate objects.
	    if (mapTo.equals("Clipboard"))
	    {
                ServiceHelper.propertyAssignResolve(this.prThreadImpl, this.parameterPage, this.currentPage, mapToKey, data);
	    }
	    else if (mapTo.equals("Structured-ParseRule") || mapTo.equals("Structured ParseRule"))
	    {
                // The field text is run through the structured activity as its own parse state,
                // and the page's earlier state is put back afterwards, even if the activity
                // throws.
                ParseStateImpl origParseState = (ParseStateImpl)this.currentPage.getObject("pyParseState");
                ParseStateImpl ps1 = new ParseStateImpl(new StringReader(data));
                this.currentPage.putObject("pyParseState", ps1);
                // run wrapper
                try
                {
                    ServiceHelper.runParseStructuredActivity(this.prThreadImpl, this.currentPage, this.parameterPage, mapToKey);
                }
                finally
                {
                    if (origParseState != null)
                    {
                        this.currentPage.putObject("pyParseState", origParseState);
                    }
                }
	    }
	    else if (mapTo.equals("Delimited-ParseRule") || mapTo.equals("Delimited ParseRule"))
	    {
		String subNamespace = null;
		String subType = null;
		// A key of the form "ns.type" names both parts; a key with no dot uses this rule's
		// namespace, so "Address" and "ns.Address" may resolve to different rules.
		int pos = mapToKey.indexOf('.');
		if (pos == -1)
		{
		    // no namespace
		    subNamespace = this.ppd.getNameSpace();
		    subType = mapToKey;
		}
		else
		{
		    subNamespace = mapToKey.substring(0, pos);
		    subType = mapToKey.substring(pos + 1);
		}
		StringReader stringReader = new StringReader(data);
		    // The nested delimited parse uses the default terminator, so it reads the whole field
		    // as its input.
		    parse(this.prThreadImpl, subNamespace, subType, stringReader, 
			  this.parameterPage, this.currentPage);	
	    }
	    else if (mapTo.equals("XML-ParseRule") || mapTo.equals("XML ParseRule"))
	    {
		StringReader stringReader = new StringReader(data);

		// Look for "." separator between namespace and recordtype
		StringCharacterIterator stringIter = new StringCharacterIterator(mapToKey);

		// Splits mapToKey at the first '.' into namespace and element name; the element part stops
		// at a newline or at the end of the key.
		char currentChar = stringIter.current();

		StringBuffer strNamespace = new StringBuffer();
		int temp_end = mapToKey.length();
		int temp = 0;
		while ( temp < temp_end)
		{
		    if ( currentChar == '.')
		    {
			break;
		    }
		    else
		    {
			strNamespace = strNamespace.append(currentChar);
			currentChar = stringIter.next();
		    }
		    temp++;
		}
			
		String tempNameSpace = ""; 
		String tempElemName = "";
		// Number of characters after the dot, for example "ns.Order" has length 8, the dot at 2,
		// giving 8 - 2 - 1 = 5.
		temp_end = temp_end - temp -1; 
		temp = 0;
		if ( currentChar == '.' )
		{
		    StringBuffer strElem = new StringBuffer();
		    currentChar = stringIter.next();
		    while ( temp < temp_end)
		    {
			if ( currentChar == '\n')
			{
			    break;
			}
			else
			{
			    strElem = strElem.append(currentChar);
			    currentChar = stringIter.next();
			}
			temp++;
		    }
		    tempNameSpace = strNamespace.substring(0);
		    tempElemName = strElem.substring(0);
		    XMLParserBase.parse(this.prThreadImpl, data, tempNameSpace, tempElemName, this.currentPage);
		}
		else
		{
		    XMLParserBase.parse(this.prThreadImpl, stringReader, mapToKey, this.currentPage);
		}  
	    }
	    else
	    {
		    // The utility wrapper is created on first use unless one was supplied through
		    // setUtilityWrapper.
		    if (this.ufw == null)
		    {
                this.ufw = new UtilityFunctionWrapper(this.prThreadImpl);
		    }
		    this.ufw.invokeUtilityFunctionInbound(mapTo, this.currentPage, mapToKey, data);								
	    }
	}

	/**
	* Reads all remaining data from the stream and discards it.
	* 
	*
	* @throws IOException
         * @throws PRException
	*/
	private void drainStream()
		throws IOException, PRException 
	{
		// Reads and discards fields until the record end or end of stream, so the reader is left
		// at the start of the next record.
		while (!this.recordTerminated)
		{
			nextToken();
		}
	}

	/**
	*  Returns the next field from the input stream or null
	*   if no data was read.  Escaped delimiter characters (as
	*   well as the escaped escape character itself), are returned.
	*
         * @throws IOException
         * @throws PRException
	*/
	private String nextToken()
		throws IOException, PRException 
	{
		// With length-terminated records this stops reading once recordLength characters are used;
		// with no length set recordLength is -1 and this never matches.
		if (this.charsRead == this.recordLength)
		{
			// trivial case of no characters left
			this.recordTerminated = true;
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int state = DelimitedParserBase.PARSE_STATE_NORMAL;
		int termMatch = 0;

		// used to detect end-of-stream with no data.
		long readMark = this.charsRead;	

		int ch = this.inputReader.read();
		while (ch != -1 && !this.recordTerminated)
		{
			this.charsRead++;
			if (state == DelimitedParserBase.PARSE_STATE_NORMAL)
			{
				if ((char)ch == this.fieldDelimiter)
				{
					// field terminated
					break;
				}
				else if ((char)ch == this.escapeChar)
				{
					// With length termination, an escape that is the record's last character has
					// nothing to escape.
					if (this.termType == 1 &&
						this.charsRead == recordLength)
					{
						throw new PRException("Invalid escape sequence.  No data left in record following escape character.");
					}

					// need to read the next character
					state = DelimitedParserBase.PARSE_STATE_ESCAPE;
				}
				else
				{
					// possibly part of a terminator
					buffer.append((char)ch);

					// regardless, need to watch for terminator
					if (this.termType == 2)
					{
						// Only the first character of the record delimiter starts a match here; it
						// is still added to the buffer in case the match fails.
						if ((char)ch == this.recordDelim.charAt(0))
						{
							state = DelimitedParserBase.PARSE_STATE_TERM;
							termMatch = 1;
						}
					}
				}
			}
			else if (state == DelimitedParserBase.PARSE_STATE_ESCAPE)
			{
				if ((char)ch == this.escapeChar || (char)ch == this.fieldDelimiter)
				{
					buffer.append((char)ch);
					state = DelimitedParserBase.PARSE_STATE_NORMAL;
				}
				else if  ((char)ch == this.recordDelim.charAt(termMatch))
				{
					termMatch++;
				}
				else
				{
					throw new PRException("Invalid escape sequence.");
				}
			}
			else if (state == DelimitedParserBase.PARSE_STATE_TERM)
			{
				if ((char)ch == this.recordDelim.charAt(termMatch))
				{
					buffer.append((char)ch);
					termMatch++;
				}
				else if ((char)ch == this.escapeChar)
				{
					state = DelimitedParserBase.PARSE_STATE_ESCAPE;
				}
				else
				{
					// Term sequence was not matched, switch
					//  back to normal
					buffer.append((char)ch);
					state = DelimitedParserBase.PARSE_STATE_NORMAL;
				}
			}
			// With delimiter termination, once all characters of the record delimiter have
			// matched, they are removed from the end of the field.
			if (this.termType == 2)
			{
				if (this.recordDelim.length() == termMatch)
				{
					// record terminated.
					this.recordTerminated = true;

					// strip off record delimiter
					buffer.delete(buffer.length() - this.recordDelim.length(), buffer.length());
				}
			}
			else if (this.termType == 1)
			{
				if (this.charsRead == this.recordLength)
				{
					this.recordTerminated = true;
				}
			}
			if (!this.recordTerminated)
			{
				// read the next character
				ch = this.inputReader.read();
			}
		}
		// End of stream always ends the record as well, and eos is what the static parse methods
		// return.
		if (ch == -1)
		{
			// eos
			this.eos = true;
			this.recordTerminated = true;
		}
		
		// if nothing was read from the input stream, return null
		if (this.charsRead == readMark)
		{
			return null;
		}
		else
		{
			return buffer.toString();
		}
	}

	/**
	* Converts a string to a character.  If the string
	*  uses the packed ascii ~ notation, it is assumed
	*  that just a single special character is represented
	*  by the string.  An exception will be thrown if the
	*  string does not resolve to a single character.
	* 
	* @return Returns -1 in the case of a null pointer or
	*   an empty string.
	*/
	private static int string2Char(String input)
		throws PRException
	{
		// Null or empty gives -1, a value no character from the reader compares equal to.
		if (input == null || input.length() == 0)
		{
			return -1;
		}
		String packedValue = null;
		String trimmedInput = input.trim();
		// Input longer than one character is run through StringUtils.packString, so several
		// characters may stand for one; it must then come to exactly one character.
		if (trimmedInput.length() > 1)
		{
			// packed ascii
			packedValue = StringUtils.packString(trimmedInput);
		}
		else
		{
			// no packed ascii chars
			packedValue = trimmedInput;
		}
		if (packedValue.length() != 1)
		{
			throw new PRException("String must be exactly 1 character.");
		}
		return packedValue.charAt(0);
	}

    public void setInputReader(Reader value)
    {
        this.inputReader = value;
    }

    public void setCurrentPage(ClipboardPage value)
    {
        this.currentPage = value;
    }

    public void setParameterPage(ParameterPage value)
    {
        this.parameterPage = value;
    }

    /**
     * This is optional for the functionality of this parser.
     * @param value
     */
    public void setParseTerminate(ParseTerminate value)
    {
        this.parseTerminate = value;
    }

    public void setThread(PRThreadImpl value)
    {
        this.prThreadImpl = value;
        // The requestor is taken from the thread here, so the thread must be set before parse()
        // runs.
        this.prRequestor = (PRRequestorImpl)prThreadImpl.getRequestor();
    }

    public long getCharsRead()
    {
        return this.charsRead;
    }

    public boolean getEos()
    {
        return this.eos;
    }

    public void setUtilityWrapper(UtilityFunctionWrapper value)
    {
        this.ufw = value;
    }

    /**
     * API Parse method.  Parses data from a stream into a clipboard page based on a parsing rule.
     * 
     *
     * @param prThreadImpl The current thread.
     * @param nameSpace The NameSpace for the parsing rule.
     * @param recordType The record type for the parsing rule.
     * @param inputStream The data to parse.
     * @param parameterPage The parameter page.
     * @param currentPage The current page; its class is the context for the parsing.
     * @param parseTerminate A ParseTerminate object describing how a record is terminated.
     * @return True if end-of-stream has been reached.  Otherwise false.
     *
     * @throws PRException Any exception occured during this parse.
     */
    public static boolean parse(PRThreadImpl prThreadImpl,
								  String nameSpace,
								  String recordType,
								  Reader inputStream, 
								  ParameterPage parameterPage,
								  ClipboardPage currentPage,
                                  ParseTerminate parseTerminate)
		throws PRException
    {
        // The rule is looked up by the current page's class, so the page decides which
        // Rule-Parse-Delimited is opened.
        String className = currentPage.getClassName();
        PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(prThreadImpl, className, nameSpace, recordType);
        return DelimitedParserBase.parse(prThreadImpl, ppd, inputStream, parameterPage, currentPage, parseTerminate);
    }

    public static boolean parse(PRThreadImpl prThreadImpl,
								  String nameSpace,
								  String recordType,
								  Reader inputStream, 
								  ParameterPage parameterPage,
								  ClipboardPage currentPage)
		throws PRException
    {
        String className = currentPage.getClassName();
        PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(prThreadImpl, className, nameSpace, recordType);
        return DelimitedParserBase.parse(prThreadImpl, ppd, inputStream, parameterPage, currentPage);
    }

    public static boolean parse(PRThreadImpl prThreadImpl,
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
        return dpb.getEos();
    }

    public static boolean parse(PRThreadImpl prThreadImpl,
								  PropertiesParseDelimited ppd,
								  Reader inputReader, 
								  ParameterPage parameterPage,
								  ClipboardPage currentPage,
								  ParseTerminate parseTerminate)
		throws PRException
    {
        // Same as the method above but with a caller-supplied record terminator; returns whether
        // the input was read to its end.
        DelimitedParserBase dpb = new DelimitedParserBase(ppd);
        dpb.setInputReader(inputReader);
        dpb.setParameterPage(parameterPage);
        dpb.setCurrentPage(currentPage);
        dpb.setParseTerminate(parseTerminate);
        dpb.setThread(prThreadImpl);

        dpb.parse();
        return dpb.getEos();
    }

}  // end of DelimitedParserBase
