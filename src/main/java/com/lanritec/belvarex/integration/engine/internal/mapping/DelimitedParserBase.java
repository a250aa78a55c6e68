package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.util.UtilityFunctionWrapper;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Object responsible for parsing a single delimited stream into its properties.
 */
public class DelimitedParserBase
{
    /** Version Identifier */
    private static final String VERSION = ModuleVersion
            .register("$Id: DelimitedParserBase.java 151394 2015-08-31 18:40:50Z bcoder $");

    /**  Log instance */
    private static final LogHelper oLog = new LogHelper(DelimitedParserBase.class);

    /** Name of the Work class page */
    private static final String WORK_PAGE_NAME = "Work";
    /** Default name of the value list property */
    private static final String TAG_LIST_NAME = ".pyTagList";

    /** Parsing state constants */
    private static final int PARSE_STATE_NORMAL = 0;
    /**
     * Set after an escape character; the next character is taken literally or must match an
     * allowed follower.
     */
    private static final int PARSE_STATE_ESCAPE = 1;
    /**
     * Set while the characters read so far match a prefix of the record delimiter.
     */
    private static final int PARSE_STATE_TERM   = 2;

    // data members //////////////////////////////////////////////////////////
    /** Property set for this delimited */
    private PropertiesParseDelimited ppd = null;
    /** Field delimeter of the input stream */
    private int    fieldDelimiter;
    /** Escape character */
    private int    escapeChar;
    /** Reader from which the delimited data is read */
    private Reader inputReader;
    /** The currentPage from which data is read and written */
    private ClipboardPage currentPage;
    /** Parameter page containing data to be used in determining mapping */
    private ParameterPage parameterPage;
    /** Way of determining when the current record is finished */
    private ParseTerminate parseTerminate;
    /** Flag indicating that the current record has been fully read */
    private boolean recordTerminated = false;
    /** Flag indicating that we've read all the streams data */
    private boolean eos = false;
    /** Context in which the parse is being done */
    private IPRThread IPRThread = null;
    /** Requestor associated with current PRThread */
    private IPRRequestor prRequestor = null;
    /** Count of the number of chars read so far */
    private long   charsRead = 0;
    /** Work page */
    private ClipboardPage workPage = null;
    /** Termination type */
    private int termType = -1;
    /** Record length, if termination type is length */
    private int recordLength = -1;
    /** Record delimiter, if termination is delimiter */
    private String recordDelim = null;
    /** Processing method for the parse */
    private int processingMethod = -1;
    /** Reuseable utility wrapper */
    private UtilityFunctionWrapper ufw = null;

    /** Monitoring session for the current parsing session */
    private TracerSession session = null;

    // Constructor ///////////////////////////////////////////////////////////
    /**
     * Constructor.
     *
     * @param ppdInput Properties for the parsing.
     * @throws PRException if an error occurs during the initialization.
     */
    public DelimitedParserBase(PropertiesParseDelimited ppdInput)
        throws PRException
    {
        // A default parse terminate is end of stream, so a record ends only when the reader runs
        // dry unless setParseTerminate replaces it.
        ppd = ppdInput;
        parseTerminate = new ParseTerminate();
        // CSV ignores the configured delimiter and escape and always uses comma and double quote.
        if (ppd.isCSVFormat()) {
            escapeChar = string2Char("\"");
            fieldDelimiter = string2Char(",");
        }
        else {
            int ch = string2Char(ppd.getDelimiter());
            // -1 means the delimiter was null or empty; a field delimiter is mandatory, while the
            // escape may be -1, meaning none.
            if (ch == -1)
                throw new PRException("Rule-Parse-Delimited requires exactly one character delimiter.");
            fieldDelimiter = ch;
            escapeChar = string2Char(ppd.getEscapeChar());
        }
    }

    // Internal Methods ///////////////////////////////////////////////////
    /**
     * Initialize the parser, based on parse terminate type and processing method
     */
    private void initialize()
    {
        // Called at the start of each parse, so a terminate object set after construction still
        // takes effect.
        termType = parseTerminate.getType();
        if (termType == ParseTerminate.TERM_TYPE_DELIM)
            recordDelim = parseTerminate.getDelimiter();
        else if (termType == ParseTerminate.TERM_TYPE_LENGTH)
            recordLength = parseTerminate.getLength();

        // Only the methods other than details and build-value need the Work page; the others write
        // to the current page.
        if (!ppd.getProcessingMethod().equals("details")
            && !ppd.getProcessingMethod().equals("build-value"))
            workPage = IPRThread.getPage(WORK_PAGE_NAME);

        processingMethod = ppd.getProcessingMethodAsInt();
        charsRead        = 0L;
        recordTerminated = false;
    }

    /**
     * Parse the stream.
     *
     * @throws PRException if an error occurs during the parse
     */
    public void parse()
        throws PRException
    {
        session =
            PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(prRequestor);

        PREngineProvider.getMon().getParseEvent().logParseDelimitedBegin(session,
                                                                  ppd.getPage(),
                                                                  currentPage);

        String tagValueListPropName = null;
        IPAL pHandle = (IPAL) IPRThread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        ((PALCount) pHandle.getStatVal(psf.getParseRuleCount())).increment();
        ((PALDuration) pHandle.getStatVal(psf.getParseRuleTime())).startRecursiveTiming();

        try {
            initialize();
            int indx = 0;
            // Unbounded unless processing method 0 (details), where parsing stops after the
            // configured number of steps.
            int parseStepCount = Integer.MAX_VALUE;
            if (0 == processingMethod) {
                parseStepCount = ppd.getParseStepCount();
            }
            if (processingMethod == 3) {
                // Build value list (3) uses the key of the first step as the list property name,
                // so that step must be configured.
                tagValueListPropName = ppd.getParseStep(0).getMapToKey();
                if (tagValueListPropName == null || tagValueListPropName.length() == 0) {
                    throw new PRException("Incomplete parsing configuration for \"build value list\"  processing method");
                }
            }

            try {
                String lineSoFar = "";
                while (!recordTerminated) {
                    String nextToken = nextToken();
                    if (nextToken != null) {
                        // Tokens are joined with the escape char only to rebuild the line for the
                        // debug message below.
                        lineSoFar += nextToken + (char) escapeChar;
                        String propertyName = null;
                        switch (processingMethod) {
                            case 0:
                                applyParseDetail(ppd.getParseStep(indx), nextToken);
                                break;
                            case 1:
                                propertyName = buildPropertyName(indx);

                                StringBuilder originalBuffer = new StringBuilder(nextToken);
                                StringBuilder cleanBuffer = new  StringBuilder(nextToken.length());

                                //Remove all special characters
                                for (int indxj = 0; indxj < nextToken.length(); indxj++) {
                                    char ch = originalBuffer.charAt(indxj);
                                    if (Character.isDigit(ch) || Character.isLetter(ch) || ch == '_') {
                                        cleanBuffer.append(ch);
                                    }
                                }

                                ServiceMappingUtils.propertyAssignResolve(IPRThread,
                                        parameterPage,
                                        workPage,
                                        propertyName,
                                        cleanBuffer.toString());
                                break;
                            case 2:
                                propertyName = buildIndirectPropertyName(indx);
                                ServiceMappingUtils.propertyAssignResolve(IPRThread,
                                        parameterPage,
                                        currentPage,
                                        propertyName,
                                        nextToken);
                                break;
                            case 3:
                                StringBuilder propertyNameBuff = new StringBuilder();
                                // Indices start at 1, so the first token goes to list(1).
                                propertyNameBuff.append(tagValueListPropName).append("(").append(indx + 1).append(")");
                                propertyName = propertyNameBuff.toString();
                                ServiceMappingUtils.propertyAssignResolve(IPRThread,
                                        parameterPage,
                                        currentPage,
                                        propertyName,
                                        nextToken);
                            break;
                            default:
                                throw new PRException("Unknown processing method ["+ppd.getProcessingMethod()+"]");
                        }
                    }
                    // Counts null tokens as well, so an empty field still takes up a step
                    // position.
                    if (++indx >= parseStepCount)
                        break;
                }

                // if the record wasn't terminated and FlushRemainder is set, discard the rest of the record
                if (!recordTerminated && ppd.getFlushRemainder())
                    drainStream();
                else if (recordTerminated && processingMethod == 0) {
                    // Ensure required parse steps were encountered during parsing.
                    for (; indx < parseStepCount; indx++) {
                        if ( ppd.getParseStep(indx).getRequired() ) {
                            if (lineSoFar.length() > 0) {
                                oLog.debug("Not enough data read from the line: "
                                           +lineSoFar.substring(0, lineSoFar.length()-1)+" : expecting "+parseStepCount+" entries but only read up to "+(indx+1));
                            } else {
                                oLog.debug("Blank line detected during file read");
                            }
                            throw
                                new PRException("Not enough data to fulfill required parse step "+(indx+1)+".");
                        }
                    }
                }
            }
            catch (IOException ioe) {
                throw new PRException("Unexpected exception parsing delimited input stream.",ioe);
            }
            // Warns only for details parses that stopped early after more than one step.
            if (processingMethod == 0 && indx > 1 && indx != parseStepCount)
                oLog.warn("Parsing terminated before last parse step reached.");

            PREngineProvider.getMon().getParseEvent().logParseDelimitedEnd(session,
                                                                    ppd.getPage(),
                                                                    currentPage,
                                                                    null);
        }
        catch (Throwable th) {
            PREngineProvider.getMon().getParseEvent().logParseDelimitedEnd(session,
                                                                    ppd.getPage(),
                                                                    currentPage,
                                                                    th);
            throw new PRException("Error while parsing: "+th.getMessage(),th);
        }
        finally {
            // Timer stop runs on every path; its failure is logged, not thrown, so it cannot mask
            // the parse result.
            try {
                ((PALDuration) pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleTime())).stopTiming();
            }
            catch (Exception e) {
                oLog.error("Caught Exception while attempting to stop performance timer: "+e.getMessage(),e);
            }
        }
    }

    private String buildPropertyName(int indx) {
        StringBuilder propertyName = new StringBuilder();
        // For example, index 0 gives ".pyTagList(1)".
        propertyName.append(TAG_LIST_NAME).append("(").append(indx + 1).append(")");
        return propertyName.toString();
    }

    private String buildIndirectPropertyName(int indx) {
        StringBuilder propertyName = new StringBuilder();
        // Braced indirect reference, for example index 0 gives "{Work.pyTagList(1)}".
        propertyName.append("{")
                    .append(WORK_PAGE_NAME)
                    .append(TAG_LIST_NAME).append("(").append(indx + 1).append(")")
                    .append("}");
        return propertyName.toString();
    }
    /**
     * Apply a mapping to the data.
     *
     * @param ppsm   Parse map that has information on where the parse
     *               step should go.
     * @param data   Data for the parse map to be applied to
     * @throws PRException if an error occurs during the parse
     */
    private void applyParseDetail(PropertiesParseStepMap ppsm, String data)
        throws PRException
    {
        String mapTo    = ppsm.getMapTo();
        String mapToKey = ppsm.getMapToKey();

        if (mapTo.equals("Clipboard")) {
            ServiceMappingUtils.propertyAssignResolve(IPRThread,
                                  parameterPage,
                                  currentPage,
                                  mapToKey,
                                  data);
        }
        // nested parse rule
        else if (mapTo.equals("Structured-ParseRule") ||
                 mapTo.equals("Structured ParseRule")) {
            // The current parse state is saved and replaced so the nested structured parse reads
            // only this field's data.
            ParseStateImpl origParseState =
                (ParseStateImpl)currentPage.getObject("pyParseState");
            ParseStateImpl parseState=
                new ParseStateImpl(new StringReader(data));
            currentPage.putObject("pyParseState", parseState);
            try {
                RuleExecutionUtils.runParseStructuredActivity(IPRThread,
                            currentPage,
                            parameterPage,
                            mapToKey);
            }
            finally {
                // Restored only if one existed; otherwise the nested state stays on the page.
                if (origParseState != null) {
                    currentPage.putObject("pyParseState", origParseState);
                }
            }
        }
        else if (mapTo.equals("Delimited-ParseRule") ||
                 mapTo.equals("Delimited ParseRule")) {
            // "ns.type" sets both namespace and type; with no dot, the type is resolved in this
            // rule's own namespace.
            int pos = mapToKey.indexOf('.');
            String subNamespace = null;
            String subType      = null;
            if (pos == -1) {
                subNamespace = ppd.getNameSpace();
                subType      = mapToKey;
            }
            else {
                subNamespace = mapToKey.substring(0,pos);
                subType      = mapToKey.substring(pos+1);
            }

            StringReader stringReader = new StringReader(data);
            // The nested parse uses the default end-of-stream terminate, so it reads the whole
            // field.
            DelimitedParserBase.parse(IPRThread,
                                  subNamespace,
                                  subType,
                                  stringReader,
                                  parameterPage,
                                  currentPage);
        }
        else if (mapTo.equals("XML-ParseRule") ||
                 mapTo.equals("XML ParseRule")) {
            RuleExecutionUtils.applyXMLParseRule(IPRThread,
                    data,
                    mapToKey,
                    currentPage);
        }
        else {
            // Created lazily and reused for all later utility-function steps.
            if (ufw == null)
                ufw = new UtilityFunctionWrapper(IPRThread);
            ufw.invokeUtilityFunctionInbound(mapTo,
                                              currentPage,
                                              mapToKey,
                                              data);
        }
    }


    /**
     * Drain remaining input from the stream
     *
     * @throws IOException if an error occurs reading the stream
     * @throws PRException if an error occurs performing the parse
     */
    private void drainStream()
        throws IOException,
               PRException
    {
        // Keeps reading tokens, without mapping them, until the record terminator or end of
        // stream.
        while (!recordTerminated)
            nextToken();
    }

    /**
     * Return the next delimited token from the stream
     *
     * @return String containing the next token found.  If null is
     *         returned no characters were read for the token.
     * @throws IOException if an error occurs reading the stream
     * @throws PRException if an error occurs performing the parse
     */
    private String nextToken()
        throws IOException,
               PRException
    {
        // special case of zero length records
        if (charsRead == recordLength) {
            recordTerminated = true;
            return null;
        }

        StringBuilder buffer   = new StringBuilder();
        int    state  = PARSE_STATE_NORMAL;
        int    termMatch = 0;
        // Compared at the end to tell an empty read from an empty field.
        long   readMark = charsRead;

        boolean CSVquotedEntry = false;
        boolean CSVquotedEntryParsedCorrectly = false;

        int ch = inputReader.read();

        // In CSV, a leading quote marks a quoted field; the quote is consumed and not stored.
        if ((char)ch == escapeChar && ppd.isCSVFormat()) {
            CSVquotedEntry = true;
            ch = inputReader.read();
        }

        while (ch != -1 && !recordTerminated) {
            charsRead++;
            if (state == PARSE_STATE_NORMAL) {
                if ((char)ch == fieldDelimiter) {
                    // Inside quotes a comma is field data, not a separator.
                    if (CSVquotedEntry) {
                        buffer.append((char)ch);
                    }
                    else {
                        break;
                    }
                }
                else if ((char)ch == escapeChar) {
                    // An escape as the last char of a fixed-length record has nothing left to
                    // escape.
                    if (termType == ParseTerminate.TERM_TYPE_LENGTH &&
                        charsRead == recordLength)
                        throw new PRException("Invalid escape sequence.  No data left in "+
                                              "record following escape character.");
                    else if(ppd.isCSVFormat() && !CSVquotedEntry)
                        throw new PRException("Invalid CSV formatting. Invalid escape sequence.");
                    state = PARSE_STATE_ESCAPE;
                }
                else {
                    buffer.append((char)ch);
                    // Only the first delimiter char is checked here; the rest are matched in
                    // PARSE_STATE_TERM.
                    if (termType == ParseTerminate.TERM_TYPE_DELIM
                        && !CSVquotedEntry
                        && (char)ch == recordDelim.charAt(0)) {
                        state = PARSE_STATE_TERM;
                        termMatch = 1;
                    }
                }
            }
            else if (state == PARSE_STATE_ESCAPE) {
        	    // In a quoted CSV field, a quote followed by a comma closes the field.
        	    if(CSVquotedEntry && (char)ch==fieldDelimiter) {
        		    /*(char)ch is end of a quoted entry*/
        		    CSVquotedEntryParsedCorrectly=true;
        		    break; // break here, returning buffer
        	    }

                else if ((char)ch == escapeChar || (char)ch == fieldDelimiter) {
                    buffer.append((char)ch);
                    state = PARSE_STATE_NORMAL;
                }

                else if ((recordDelim!=null) && (char)ch == recordDelim.charAt(termMatch)) {
                    buffer.append((char)ch);
                    ++termMatch;
                }
                else
                    throw new PRException("Invalid escape sequence. " +
                                        "Escape character must be followed by either field "+
                                        "delimiter, " +
                                        "or record delimiter, " +
                                        "or another escape character.");
            }
            else if (state == PARSE_STATE_TERM) {
                if ((char)ch == recordDelim.charAt(termMatch)) {
                    buffer.append((char)ch);
                    ++termMatch;
                }
                else if ((char)ch == escapeChar)
                    state = PARSE_STATE_ESCAPE;
                else {
                    buffer.append((char)ch);
                    state = PARSE_STATE_NORMAL;
                }
            }

            if (termType == ParseTerminate.TERM_TYPE_DELIM) {
                if (recordDelim.length() == termMatch) {
                    recordTerminated = true;
                    // Removes the matched record delimiter from the token, so for delimiter "\r\n"
                    // the field "ab\r\n" becomes "ab".
                    buffer.delete((buffer.length()-recordDelim.length()),
                                   buffer.length());
                }
            }
            else if (termType == ParseTerminate.TERM_TYPE_LENGTH &&
                charsRead == recordLength)
                recordTerminated = true;

            if (!recordTerminated)
                ch = inputReader.read();
        }
        // A quoted field must end with quote plus comma, or end on a closing quote at record or
        // stream end.
        if ( CSVquotedEntry && !CSVquotedEntryParsedCorrectly && state!=PARSE_STATE_ESCAPE) {
            throw new PRException ("Invalid CSV formatting.");
        }
        // End of stream also ends the record, so getEos reports that the input is used up.
        if (ch == -1) {
            eos = true;
            recordTerminated = true;
        }
        // Returns null when nothing was read, so a quoted "" still gives an empty string.
        if (charsRead == readMark)
            return null;
        return buffer.toString();
    }

    /**
     * Convert a string to a character
     *
     * @param  input Input string to translate
     * @return Returns the only character in the string, or -1 for a null or
     *         empty string, else on error throws a PRException
     */
    private static int string2Char(String input)
        throws PRException
    {
        if (input == null || input.length() == 0)
            return -1;
        String packedValue = null;
        String trimmedInput = input.trim();
        // Longer input is packed, which may turn an escape notation into one character; the result
        // must be exactly one char.
        if (trimmedInput.length() > 1)
            packedValue = StringUtils.packString(trimmedInput);
        else
            packedValue = trimmedInput;
        if (packedValue.length() != 1)
            throw new PRException("String must be exactly 1 character.");
        return packedValue.charAt(0);
    }

    // setters ////////////////////////////////////////////////////////////
    /**
     * Set the input reader
     *
     * @param value value to be set
     */
    public void setInputReader(Reader value)
    {
        inputReader = value;
    }

    /**
     * Set the current page
     *
     * @param value value to be set
     */
    public void setCurrentPage(ClipboardPage value)
    {
        currentPage = value;
    }

    /**
     * Set the parameter page
     *
     * @param value value to be set
     */
    public void setParameterPage(ParameterPage value)
    {
        parameterPage = value;
    }

    /**
     * Set the parse terminate object
     *
     * @param value value to be set
     */
    public void setParseTerminate(ParseTerminate value)
    {
        parseTerminate = value;
    }

    /**
     * Set the current thread
     *
     * @param value value to be set
     */
    public void setThread(IPRThread value) {
        IPRThread = value;
        // Caches the requestor used to open the tracer session in parse.
        prRequestor = IPRThread.getRequestor();
    }

    /**
     * Get the number of characters read
     *
     * @return the number of characters read
     */
    public long getCharsRead()
    {
        return charsRead;
    }

    /**
     * Have we reached the end of the stream
     *
     * @return true if the end of the stream was reached
     */
    public boolean getEos()
    {
        return eos;
    }

    /**
     * Set the utility function wrapper to use
     *
     * @param value value to be set
     */
    public void setUtilityWrapper(UtilityFunctionWrapper value) {
        ufw = value;
    }

    // public static methods /////////////////////////////////////////////////
    /**
     * The public interface parse method
     *
     * @param IPRThread the current thread
     * @param nameSpace name of the namespace to parse in
     * @param recordType the parse record type to use
     * @param inputStream stream from which to read
     * @param parameterPage the parameter page to use
     * @param currentPage the current page
     * @param parseTerminate object defining when to terminate each record
     * @return returns true if the stream has been fully read
     * @throws PRException if an error occurs during the parse
     */
    public static boolean parse(IPRThread IPRThread,
                                String nameSpace,
                                String recordType,
                                Reader inputStream,
                                ParameterPage parameterPage,
                                ClipboardPage currentPage,
                                ParseTerminate parseTerminate)
        throws PRException {
        String className = currentPage.getClassName();

        PropertiesParseDelimited ppd =
            PropertiesParseDelimited.getInstance(IPRThread, className, nameSpace, recordType);

        return parse(IPRThread,
                      ppd,
                      inputStream,
                      parameterPage,
                      currentPage,
                      parseTerminate);
    }

    /**
     * The public interface parse method
     *
     * @param IPRThread the current thread
     * @param nameSpace name of the namespace to parse in
     * @param recordType the parse record type to use
     * @param inputStream stream from which to read
     * @param parameterPage the parameter page to use
     * @param currentPage the current page
     * @return returns true if the stream has been fully read
     * @throws PRException if an error occurs during the parse
     */
    public static boolean parse(IPRThread IPRThread,
                                String nameSpace,
                                String recordType,
                                Reader inputStream,
                                ParameterPage parameterPage,
                                ClipboardPage currentPage)
        throws PRException {
        String className = currentPage.getClassName();

        PropertiesParseDelimited ppd =
            PropertiesParseDelimited.getInstance(IPRThread,className, nameSpace, recordType);

        return parse(IPRThread,
                      ppd,
                      inputStream,
                      parameterPage,
                      currentPage);
    }

    /**
     * The public parse function, this takes a PropertiesParseDelimited object instead
     * of class/namespace/type so that one can use in memory structs versus
     * the actual DB records
     *
     * @param IPRThread the current thread
     * @param ppd the PropertiesParseDelimited to use for the parse
     * @param inputReader reader from which to read
     * @param parameterPage the parameter page to use
     * @param currentPage the current page
     * @return returns true if the stream has been fully read
     * @throws PRException if an error occurs during the parse
     */
    public static boolean parse(IPRThread IPRThread,
                                PropertiesParseDelimited ppd,
                                Reader inputReader,
                                ParameterPage parameterPage,
                                ClipboardPage currentPage)
        throws PRException {
        DelimitedParserBase dpb = new DelimitedParserBase(ppd);
        dpb.setInputReader(inputReader);
        dpb.setParameterPage(parameterPage);
        dpb.setCurrentPage(currentPage);
        dpb.setThread(IPRThread);
        dpb.parse();
        // True means the reader is used up, so the caller should stop asking for more records.
        return dpb.getEos();
    }

    /**
     * The public parse function, this takes a PropertiesParseDelimited object instead
     * of class/namespace/type so that one can use in memory structs versus
     * the actual DB records.  It also takes a ParseTerminate object.
     *
     * @param IPRThread the current thread
     * @param ppd the PropertiesParseDelimited to use for the parse
     * @param inputReader reader from which to read
     * @param parameterPage the parameter page to use
     * @param currentPage the current page
     * @param parseTerminate object defining when to terminate each record
     * @return returns true if the stream has been fully read
     * @throws PRException if an error occurs during the parse
     */
    public static boolean parse(IPRThread IPRThread,
                                PropertiesParseDelimited ppd,
                                Reader inputReader,
                                ParameterPage parameterPage,
                                ClipboardPage currentPage,
                                ParseTerminate parseTerminate)
        throws PRException {
        DelimitedParserBase dpb = new DelimitedParserBase(ppd);
        dpb.setInputReader(inputReader);
        dpb.setParameterPage(parameterPage);
        dpb.setCurrentPage(currentPage);
        // Must be set before parse, because initialize reads the terminate settings.
        dpb.setParseTerminate(parseTerminate);
        dpb.setThread(IPRThread);
        dpb.parse();
        return dpb.getEos();
    }
}
