/*
 * Reads an IBM verbose GC XML log through a StAX reader and turns each af, sys or con element into
 * an IBM150GCDetail, one per getNextEvent call. getNextEvent skips forward to such an element and
 * hands off to parseHighLevelEvent, which reads the element's attributes and descends into memory
 * snapshots through parseMemorySnapshot and into gc elements through parseGarbageCollection. These
 * methods share the reader position, the detail being filled in gc, and mElementStack, whose size
 * tells the end of the high-level element apart from nested ones. Details come from a pool that
 * callers can refill with recycleGCEvent, and cleanup closes the reader.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.exec.internal.util.gc.GCParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parser for IBM verbose GC files.
 */
public class IBM150GCParser extends GCParser {
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: IBM150GCParser.java 0 2019-10-10 14:59:04Z - $");

    /**
     * Number of details each constructor creates up front; when the pool runs dry
     * getDetailInstanceFromPool creates new ones, so this is a starting size, not a limit.
     */
    private static final int DETAIL_POOL_SIZE = 10;

    private final static LogHelper oLog = new LogHelper(IBM150GCParser.class);

    /** If actually parsing, this is the StAX parser. */
    private XMLStreamReader mParser;

    /** Date format */
    private SimpleDateFormat mDateFormat =
            new SimpleDateFormat(PREngineProvider.getExec().getSettings().getSetting(
                    "gc/ibm/dateformat", "MMM dd HH:mm:ss yyyy"), Locale.ENGLISH);

    /** Detail of the event currently being parsed. */
    private IBM150GCDetail gc;

    /** Stack of currently open element names. */
    private Stack mElementStack = new Stack();

    /** List of recycled GC detail objects, for reuse. */
    private List mDetailPool = new ArrayList(DETAIL_POOL_SIZE);


    /**
     * Passes a byte stream to the StAX reader, which then takes the character encoding from the
     * XML declaration; throws FileNotFoundException if the file can't be opened.
     */
    public IBM150GCParser(String aFileName) throws FileNotFoundException,
            XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // verbose GC logs need no DTDs or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        mParser = factory.createXMLStreamReader(new FileInputStream(aFileName));
        // Both constructors end by filling the pool, so the first DETAIL_POOL_SIZE events reuse
        // these objects instead of allocating.
        initDetailPool();
    }


    /**
     * Same setup as the file constructor, but the text is read through the given Reader, which
     * already supplies characters.
     */
    public IBM150GCParser(Reader aReader) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // verbose GC logs need no DTDs or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        mParser = factory.createXMLStreamReader(aReader);
        initDetailPool();
    }


    private void initDetailPool() {
        for (int i = 0; i < DETAIL_POOL_SIZE; i++) {
            mDetailPool.add(new IBM150GCDetail());
        }
    }


    /**
     * Takes from the front of the list while recycleGCEvent appends at the end, so the detail that
     * has been free longest is reused first; an empty pool yields a new object.
     */
    private IBM150GCDetail getDetailInstanceFromPool() {
        if (mDetailPool.size() > 0)
            return (IBM150GCDetail) mDetailPool.remove(0);
        else
            return new IBM150GCDetail();
    }


    /**
     * Parses text as an int.
     * 
     * @param s the text
     * @return the integer value, if it could be parsed correctly, otherwise 0
     */
    public static int parseInt(String s) throws NumberFormatException {
        try {
            // Any failure, including the null that getAttrVal returns for a missing attribute,
            // gives 0, so an absent attribute and a literal "0" look the same.
            return Integer.parseInt(s);
        }
        catch (Exception e) {
            return 0;
        }
    }


    /**
     * Parses text as a long.
     * 
     * @param s the text
     * @return the long value, if it could be parsed correctly, otherwise 0
     */
    public static long parseLong(String s) throws NumberFormatException {
        try {
            // For example "4096" gives 4096, while "12abc" or null gives 0.
            return Long.parseLong(s);
        }
        catch (Exception e) {
            return 0;
        }
    }


    /**
     * Parses text as a double.
     * 
     * @param s the text
     * @return the double value, if it could be parsed correctly, otherwise 0
     */
    public static double parseDouble(String s) throws NumberFormatException {
        try {
            // For example "1.5" gives 1.5; null or unparsable text gives 0.0.
            return Double.parseDouble(s);
        }
        catch (Exception e) {
            return 0;
        }
    }


    private Date parseDate(String aDateText) throws ParseException {
        try {
            // Uses the configured pattern, "MMM dd HH:mm:ss yyyy" in English by default; a missing
            // or non-matching timestamp gives null, so hlEventTime can be null.
            return mDateFormat.parse(aDateText);
        }
        catch (Exception e) {
            return null;
        }
    }


    private boolean hasAttr(String aAttrName) {
        // Compares local names only, ignoring any namespace, over the attributes of the element
        // the reader is on; only valid while it sits on a START_ELEMENT.
        for (int i = 0, attrCount = mParser.getAttributeCount(); i < attrCount; i++) {
            if (mParser.getAttributeLocalName(i).equals(aAttrName))
                return true;
        }
        return false;
    }


    /**
     * @param aAttrName the attribute name
     * @return the value at the specified attribute name in the current element, if found, otherwise
     *         null
     */
    private String getAttrVal(String aAttrName) {
        // Returns the value of the first attribute with this local name.
        for (int i = 0, attrCount = mParser.getAttributeCount(); i < attrCount; i++) {
            if (mParser.getAttributeLocalName(i).equals(aAttrName))
                return mParser.getAttributeValue(i);
        }
        return null;
    }


    private void startElement() {
        // Each push here is matched by a pop in endElement, so the stack size equals the depth
        // below the top-level elements that getNextEvent scans.
        mElementStack.push(mParser.getLocalName());
    }


    private void endElement() {
        mElementStack.pop();
    }


    /**
     * Frees any resources associated with this parser.
     */
    @Override
    public void cleanup() {
        try {
            // A failure while closing is only logged, so cleanup never throws.
            mParser.close();
        }
        catch (Exception e) {
            if (oLog.isWarnEnabled())
                oLog.warn("Encountered exception while closing XML stream.", e);
        }
    }


    @Override
    public void recycleGCEvent(GCDetail aDetail) {
        // Details of any other type are ignored; the pool list has no size bound.
        if (!(aDetail instanceof IBM150GCDetail))
            return;
        mDetailPool.add(aDetail);
    }


    /**
     * Reads memory areas starting at the nursery or tenured element the caller has just pushed,
     * and continues through later elements up to the end of a tenured element.
     */
    private MemorySnapshot parseMemorySnapshot() throws Exception {
        MemorySnapshot mem = new MemorySnapshot();
        int nodeType;

        // parse any attributes present on the parent element
        int iteration = 0;
        // Starts from getEventType so the current start element is handled too; iteration is 0
        // only for it, so it isn't pushed a second time.
        for (nodeType = mParser.getEventType(); mParser.hasNext(); nodeType = mParser.next()) {
            if (nodeType == XMLStreamReader.START_ELEMENT) {
                // the first element was already pushed by the caller
                if (iteration > 0)
                    startElement();
                String elemName = mParser.getLocalName();
                // For example nursery with freebytes="100", totalbytes="400" and tenureage="5"
                // gives 100, 400 and 5; missing attributes become 0.
                if (elemName.equals("nursery")) {
                    mem.nurseryFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.nurseryTotalBytes = parseLong(getAttrVal("totalbytes"));
                    mem.tenureAge = parseInt(getAttrVal("tenureage"));
                }
                else if (elemName.equals("tenured")) {
                    mem.tenuredFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.tenuredTotalBytes = parseLong(getAttrVal("totalbytes"));
                }
                else if (elemName.equals("soa")) {
                    mem.soaFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.soaTotalBytes = parseLong(getAttrVal("totalbytes"));
                }
                else if (elemName.equals("loa")) {
                    mem.loaFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.loaTotalBytes = parseLong(getAttrVal("totalbytes"));
                }
            }
            else if (nodeType == XMLStreamReader.END_ELEMENT) {
                if (iteration > 0)
                    endElement();
                String elemName = mParser.getLocalName();
                // Only the tenured end stops the loop, so a nursery followed by a tenured element
                // becomes one snapshot holding both areas; the reader is left on that end tag.
                if (elemName.equals("tenured"))
                    break;
            }

            iteration++;
        }

        return mem;
    }


    /**
     * Reads the gc element the reader is on and the caller has pushed: its own attributes first,
     * while still on its START_ELEMENT, then its children up to the matching gc end tag.
     */
    private void parseGarbageCollection() throws Exception {

        gc.gcId = getAttrVal("id");
        gc.gcType = getAttrVal("type");
        gc.gcTotalId = getAttrVal("totalid");
        gc.gcIntervalMs = parseDouble(getAttrVal("intervalms"));

        int nodeType;
        // Branch order matters: a tenured element carrying objectcount skips the snapshot branch
        // and reaches the promotion-count branch further down.
        for (; mParser.hasNext();) {
            nodeType = mParser.next();
            if (nodeType == XMLStreamReader.START_ELEMENT) {
                startElement();
                String elemName = mParser.getLocalName();

                if (elemName.equals("warning")) {
                    gc.gcWarningDetails = getAttrVal("details");
                }
                else if (elemName.equals("classesunloaded")) {
                    gc.gcClassUnloadedCount = parseInt(getAttrVal("count"));
                    gc.gcClassUnloadedTimeMs = parseDouble(getAttrVal("timetakenms"));
                }
                else if (elemName.equals("refs_cleared")) {
                    gc.gcSoftRefs = parseLong(getAttrVal("soft"));
                    gc.gcWeakRefs = parseLong(getAttrVal("weak"));
                    gc.gcPhantomRefs = parseLong(getAttrVal("phantom"));
                }
                else if (elemName.equals("finalization")) {
                    gc.gcObjectsQueuedForFinalization = parseLong(getAttrVal("objectsqueued"));
                }
                else if (elemName.equals("compaction")) {
                    gc.gcCompactionCount = parseLong(getAttrVal("movecount"));
                    gc.gcCompactionBytes = parseLong(getAttrVal("movebytes"));
                    gc.gcCompactionReason = getAttrVal("reason");
                }
                else if (elemName.equals("timesms")) {
                    gc.gcMarkTime = parseDouble(getAttrVal("mark"));
                    gc.gcSweepTime = parseDouble(getAttrVal("sweep"));
                    gc.gcCompactTime = parseDouble(getAttrVal("compact"));
                    gc.gcTotalTime = parseDouble(getAttrVal("total"));
                }
                else if (elemName.equals("time")) {
                    // When both timesms and time appear, whichever comes later sets gcTotalTime.
                    gc.gcTotalTime = parseDouble(getAttrVal("totalms"));
                }
                else if (elemName.equals("nursery")
                        || (elemName.equals("tenured") && !hasAttr("objectcount"))) {
                    // A nursery, or a tenured element without counts, inside gc is read as a full
                    // snapshot; a tenured element with counts goes to the following branch.
                    gc.postGc = parseMemorySnapshot();
                }
                else if (elemName.equals("flipped")) {
                    // Scavenge counts for objects moved into survivor space; missing attributes
                    // become 0.
                    gc.gcFlippedObjectCount = parseLong(getAttrVal("objectcount"));
                    gc.gcFlippedBytes = parseLong(getAttrVal("bytes"));
                }
                else if (elemName.equals("tenured")) {
                    gc.gcTenuredObjectCount = parseLong(getAttrVal("objectcount"));
                    gc.gcTenuredBytes = parseLong(getAttrVal("bytes"));
                }
                else if (elemName.equals("scavenger")) {
                    gc.gcScavengerTiltRatio = parseInt(getAttrVal("tiltratio"));
                }
                else if (elemName.equals("failed")) {
                    gc.gcScavengerFailureType = getAttrVal("type");
                    gc.gcScavengerFailureObjectCount = parseLong(getAttrVal("objectcount"));
                    gc.gcScavengerFailureBytes = parseLong(getAttrVal("bytes"));
                }
                else {
                    if (oLog.isDebugEnabled())
                        oLog.debug("Unknown element type: " + elemName);
                }

            }
            else if (nodeType == XMLStreamReader.END_ELEMENT) {
                endElement();
                String elemName = mParser.getLocalName();
                // The stack is popped before this check, and leaving here means the caller's next
                // read starts after the gc end tag.
                if (elemName.equals("gc")) {
                    break;
                }
            }
        }
    }


    /**
     * Builds one detail from the af, sys or con element the reader is on; entryDepth is the stack
     * size before this element is pushed, used to find its own end tag.
     */
    private IBM150GCDetail parseHighLevelEvent() throws Exception {
        int nodeType;

        // get location of this element, so we can compare versus end element location later
        int entryDepth = mElementStack.size();
        startElement();

        // reuse what may be a previous event, if available
        gc = getDetailInstanceFromPool();
        // Attributes of the high-level element are read now, while the reader is still on its
        // START_ELEMENT; missing ones become null or 0.
        gc.hlEventType = mParser.getLocalName();
        gc.hlSubType = getAttrVal("type");
        gc.hlId = getAttrVal("id");
        gc.hlEventTime = parseDate(getAttrVal("timestamp"));
        gc.hlIntervalMs = parseDouble(getAttrVal("intervalms"));
        gc.conEvent = getAttrVal("event");
        // These fields are set only when their child elements appear, so they are cleared here to
        // keep a reused detail from carrying values over from its previous event.
        gc.gcWarningDetails = null;
        gc.gcCompactionCount = 0;
        gc.gcCompactionBytes = 0;
        gc.gcCompactionReason = null;
        gc.afAmount = 0;
        gc.postCollection = null;

        // Only records whether a snapshot has been seen: the first goes to preCollection and every
        // later one replaces postCollection, so with three snapshots the third is kept.
        int tenuredCount = 0;
        for (; mParser.hasNext();) {
            nodeType = mParser.next();
            if (nodeType == XMLStreamReader.START_ELEMENT) {
                startElement();
                String elemName = mParser.getLocalName();

                if (elemName.equals("minimum")) {
                    gc.afAmount = parseLong(getAttrVal("requested_bytes"));
                }
                else if (elemName.equals("time")) {
                    // Each value is set only when its attribute is present.
                    if (hasAttr("totalms"))
                        gc.hlTotalTimeMs = parseDouble(getAttrVal("totalms"));
                    if (hasAttr("exclusiveaccessms"))
                        gc.hlExclusiveAccessMs = parseDouble(getAttrVal("exclusiveaccessms"));
                }
                else if (elemName.equals("tenured") || elemName.equals("nursery")) {
                    MemorySnapshot mem = parseMemorySnapshot();
                    if (tenuredCount == 0) {
                        tenuredCount++;
                        gc.preCollection = mem;
                    }
                    else {
                        gc.postCollection = mem;
                    }
                }
                else if (elemName.equals("con") || elemName.equals("stats") ||
                        elemName.equals("cards") || elemName.equals("traced")) {
                    // these have no useful info for us
                }
                else if (elemName.equals("gc")) {
                    // Consumes through the gc end tag and pops it, so this loop never sees that
                    // tag.
                    parseGarbageCollection();
                }
                else {
                    if (oLog.isDebugEnabled())
                        oLog.debug("Unrecognized Element: " + elemName);
                }
            }
            else if (nodeType == XMLStreamReader.END_ELEMENT) {
                endElement();
                String elemName = mParser.getLocalName();
                // A nested element with the same name would match by name alone, so depth is
                // checked as well; for example entryDepth 0, af pushed to 1, and its end tag pops
                // back to 0.
                if (elemName.equals(gc.hlEventType) && mElementStack.size() == entryDepth) {
                    // reached end of high level element
                    mParsedEventCount++;
                    return gc;
                }
            }
        }

        // shouldn't reach this code unless incomplete file, but all the same
        if (gc != null)
            mParsedEventCount++;
        // Reached when input ends before the closing tag; the partly filled detail is still
        // counted and returned.
        return gc;
    }


    /**
     * Only logs the version attribute at debug level; the verbosegc element is not pushed onto the
     * stack.
     */
    private void parseVerboseGC() {
        if (oLog.isDebugEnabled())
            oLog.debug(StringUtils.concat(0, "Verbose GC version: ", getAttrVal("version")));
    }


    @Override
    public GCDetail getNextEvent() {

        gc = null;
        int nodeType;

        try {
            // Skips everything except start elements, and start elements other than those listed
            // below, until a high-level event begins or input ends.
            while (mParser.hasNext()) {
                nodeType = mParser.next();

                switch (nodeType) {
                    case XMLStreamReader.START_ELEMENT:
                        String elemName = mParser.getLocalName();

                        if (elemName.equals("af") || elemName.equals("sys")
                                || elemName.equals("con")) {
                            // Returns as soon as one event is complete, leaving the reader just
                            // past its end tag for the next call.
                            return parseHighLevelEvent();
                        }
                        else if (elemName.equals("verbosegc")) {
                            parseVerboseGC();
                        }
                        break;
                }
            }
        }
        catch (Exception e) {
            // Any exception ends this call with null, the same result as reaching the end of
            // input.
            oLog.warn("Encountered parse error.", e);
        }

        return null;
    }
}
