/*
 * Reads a verbose GC XML log with a StAX stream reader and turns each af, sys or con element into
 * an IBM150GCDetail. getNextEvent scans forward to such an element. parseHighLevelEvent then fills
 * the event's header fields and its memory snapshots, and hands a nested gc element to
 * parseGarbageCollection, which calls parseMemorySnapshot for memory blocks. These methods share
 * one reader, the stack of open element names and the current detail in gc, so they must run
 * strictly in this nested order. Details come from a pool that callers refill through
 * recycleGCEvent.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.gc.GCDetail;
import com.lanritec.belvarex.util.gc.GCParser;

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

public class IBM150GCParser
        extends GCParser
{
    public static final String COPYRIGHT =
            "Copyright (c) 2007  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: IBM150GCParser.java,v 1.1 2007/02/05 16:42:18 devuser Exp $");

    /**
     * The pool starts with this many instances; more are created on demand.
     */
    private static final int DETAIL_POOL_SIZE = 10;
    private static final LogHelper oLog =
            new LogHelper(IBM150GCParser.class);

    private XMLStreamReader mParser;

    /**
     * Parses timestamps given as English weekday, month, day, time of day and year.
     * SimpleDateFormat keeps state, so each parser has its own instance.
     */
    private SimpleDateFormat mDateFormat =
            new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

    private IBM150GCDetail gc;

    /**
     * Local names of the elements opened inside the current event. parseHighLevelEvent compares
     * the stack depth with its depth on entry to tell its own closing tag from a nested tag of the
     * same name.
     */
    private Stack mElementStack = new Stack();

    private List mDetailPool = new ArrayList(DETAIL_POOL_SIZE);

    /**
     * External entities are disabled before the reader is built, so entity references in the log
     * are not fetched from outside.
     */
    public IBM150GCParser(String aFileName)
            throws FileNotFoundException, XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        mParser = factory.createXMLStreamReader(new FileInputStream(aFileName));
        initDetailPool();
    }

    public IBM150GCParser(Reader aReader)
            throws XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        mParser = factory.createXMLStreamReader(aReader);
        initDetailPool();
    }

    private void initDetailPool()
    {
        for (int i = 0; i < DETAIL_POOL_SIZE; i++)
        {
            mDetailPool.add(new IBM150GCDetail());
        }
    }

    /**
     * Takes from the front of the list. When the list is empty a fresh instance is returned, so
     * callers never wait. Pooled instances keep whatever values they held before.
     */
    private IBM150GCDetail getDetailInstanceFromPool()
    {
        if (mDetailPool.size() > 0)
        {
            return (IBM150GCDetail) mDetailPool.remove(0);
        }
        else
        {
            return new IBM150GCDetail();
        }
    }

    /**
     * Any failure, including a null string from a missing attribute, yields 0 instead of an
     * exception, despite the throws clause. The two helpers that follow behave the same way.
     */
    public static int parseInt(String s)
            throws NumberFormatException
    {
        int result;
        try
        {
            result = Integer.parseInt(s);
        }
        catch (Exception ex)
        {
            result = 0;
        }
        return result;
    }

    public static long parseLong(String s)
            throws NumberFormatException
    {
        long result;
        try
        {
            result = Long.parseLong(s);
        }
        catch (Exception ex)
        {
            result = 0;
        }
        return result;
    }

    public static double parseDouble(String aDoubleString)
            throws NumberFormatException
    {
        double result;
        try
        {
            result = Double.parseDouble(aDoubleString);
        }
        catch (Exception ex)
        {
            result = 0.0;
        }
        return result;
    }

    /**
     * A null or unparseable timestamp returns null; no exception is raised.
     */
    private Date parseDate(String aDateText)
            throws ParseException
    {
        Date result = null;
        try
        {
            result = mDateFormat.parse(aDateText);
        }
        catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    /**
     * Matches on the local name only, so any namespace prefix is ignored.
     */
    private boolean hasAttr(String aAttrName)
    {
        int attrCount = mParser.getAttributeCount();
        for (int i = 0; i < attrCount; i++)
        {
            if (mParser.getAttributeLocalName(i).equals(aAttrName))
                return true;
        }
        return false;
    }

    /**
     * Returns the value of the first attribute with this local name, or null when there is none.
     */
    private String getAttrVal(String aAttrName)
    {
        String result = null;
        int attrCount = mParser.getAttributeCount();
        for (int i = 0; i < attrCount; i++)
        {
            if (mParser.getAttributeLocalName(i).equals(aAttrName))
            {
                result = mParser.getAttributeValue(i);
                break;
            }
        }
        return result;
    }

    private void startElement()
    {
        mElementStack.push(mParser.getLocalName());
    }

    private void endElement()
    {
        mElementStack.pop();
    }

    /**
     * Failures while closing the reader are logged at warn level and swallowed.
     */
    public void cleanup()
    {
        try
        {
            mParser.close();
        }
        catch (Exception e)
        {
            if (oLog.isWarnEnabled())
                oLog.warn("Encountered exception while closing XML stream.", e);
        }
    }

    /**
     * Details of other types are ignored. The pool has no upper bound, and a recycled detail will
     * be handed out again and overwritten, so the caller must stop using it.
     */
    public void recycleGCEvent(GCDetail aDetail)
    {
        if (!(aDetail instanceof IBM150GCDetail))
            return;

        mDetailPool.add(aDetail);
    }

    /**
     * Entered with the reader on a nursery or tenured start tag that the caller has already
     * pushed. Iteration 0 therefore skips the push, and the first pop balances the caller's push.
     * Reading stops after the tenured end tag, with the stack back at the caller's depth. Starting
     * on <nursery>, the stack goes push-skip, pop, push tenured, pop tenured, and the loop breaks.
     * Any soa or loa tags inside tenured are read on the way, and missing attributes leave 0.
     */
    private MemorySnapshot parseMemorySnapshot()
            throws Exception
    {
        int nodeType;
        String elemName;
        MemorySnapshot mem;
        int iteration;
        mem = new MemorySnapshot();
        iteration = 0;
        nodeType = mParser.getEventType();
        while (mParser.hasNext())
        {
            if (nodeType == XMLStreamReader.START_ELEMENT)
            {
                if (iteration > 0)
                    startElement();
                elemName = mParser.getLocalName();
                if (elemName.equals("nursery"))
                {
                    mem.nurseryFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.nurseryTotalBytes = parseLong(getAttrVal("totalbytes"));
                    mem.tenureAge = parseInt(getAttrVal("tenureage"));
                }
                else if (elemName.equals("tenured"))
                {
                    mem.tenuredFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.tenuredTotalBytes = parseLong(getAttrVal("totalbytes"));
                }
                else if (elemName.equals("soa"))
                {
                    mem.soaFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.soaTotalBytes = parseLong(getAttrVal("totalbytes"));
                }
                else if (elemName.equals("loa"))
                {
                    mem.loaFreeBytes = parseLong(getAttrVal("freebytes"));
                    mem.loaTotalBytes = parseLong(getAttrVal("totalbytes"));
                }
            }
            else if (nodeType == XMLStreamReader.END_ELEMENT)
            {
                if (iteration > 0)
                    endElement();
                elemName = mParser.getLocalName();
                if (elemName.equals("tenured"))
                    break;
            }
            iteration++;
            nodeType = mParser.next();
        }
        return mem;
    }

    /**
     * Entered on a gc start tag that parseHighLevelEvent has already pushed, and it returns after
     * the matching gc end tag pops it. A time element after timesms overwrites gcTotalTime.
     */
    private void parseGarbageCollection()
            throws Exception
    {
        int nodeType;
        String elemName;
        gc.gcId = getAttrVal("id");
        gc.gcType = getAttrVal("type");
        gc.gcTotalId = getAttrVal("totalid");
        gc.gcIntervalMs = parseDouble(getAttrVal("intervalms"));
        while (mParser.hasNext())
        {
            nodeType = mParser.next();
            if (nodeType == XMLStreamReader.START_ELEMENT)
            {
                startElement();
                elemName = mParser.getLocalName();
                if (elemName.equals("warning"))
                {
                    gc.gcWarningDetails = getAttrVal("details");
                }
                else if (elemName.equals("classesunloaded"))
                {
                    gc.gcClassUnloadedCount = parseInt(getAttrVal("count"));
                    gc.gcClassUnloadedTimeMs = parseDouble(getAttrVal("timetakenms"));
                }
                else if (elemName.equals("refs_cleared"))
                {
                    gc.gcSoftRefs = parseLong(getAttrVal("soft"));
                    gc.gcWeakRefs = parseLong(getAttrVal("weak"));
                    gc.gcPhantomRefs = parseLong(getAttrVal("phantom"));
                }
                else if (elemName.equals("finalization"))
                {
                    gc.gcObjectsQueuedForFinalization = parseLong(getAttrVal("objectsqueued"));
                }
                else if (elemName.equals("compaction"))
                {
                    gc.gcCompactionCount = parseLong(getAttrVal("movecount"));
                    gc.gcCompactionBytes = parseLong(getAttrVal("movebytes"));
                    gc.gcCompactionReason = getAttrVal("reason");
                }
                else if (elemName.equals("timesms"))
                {
                    gc.gcMarkTime = parseDouble(getAttrVal("mark"));
                    gc.gcSweepTime = parseDouble(getAttrVal("sweep"));
                    gc.gcCompactTime = parseDouble(getAttrVal("compact"));
                    gc.gcTotalTime = parseDouble(getAttrVal("total"));
                }
                else if (elemName.equals("time"))
                    gc.gcTotalTime = parseDouble(getAttrVal("totalms"));
                else if (elemName.equals("nursery") || (elemName.equals("tenured") && !hasAttr("objectcount")))
                    gc.postGc = parseMemorySnapshot();
                else if (elemName.equals("flipped"))
                {
                    gc.gcFlippedObjectCount = parseLong(getAttrVal("objectcount"));
                    gc.gcFlippedBytes = parseLong(getAttrVal("bytes"));
                }
                else if (elemName.equals("tenured"))
                {
                    gc.gcTenuredObjectCount = parseLong(getAttrVal("objectcount"));
                    gc.gcTenuredBytes = parseLong(getAttrVal("bytes"));
                }
                else if (elemName.equals("scavenger"))
                {
                    gc.gcScavengerTiltRatio = parseInt(getAttrVal("tiltratio"));
                }
                else if (elemName.equals("failed"))
                {
                    gc.gcScavengerFailureType = getAttrVal("type");
                    gc.gcScavengerFailureObjectCount = parseLong(getAttrVal("objectcount"));
                    gc.gcScavengerFailureBytes = parseLong(getAttrVal("bytes"));
                }
                else if (oLog.isDebugEnabled())
                    oLog.debug("Unknown element type: " + elemName);
            }
            else if (nodeType == XMLStreamReader.END_ELEMENT)
            {
                endElement();
                elemName = mParser.getLocalName();
                if (elemName.equals("gc"))
                    break;
            }
        }
    }

    private IBM150GCDetail parseHighLevelEvent()
            throws Exception
    {
        int nodeType;
        String elemName;
        MemorySnapshot mem;
        int tenuredCount;
        // The depth is taken before this element is pushed. The matching end tag pops back to
        // exactly this depth.
        int entryDepth = mElementStack.size();
        startElement();
        gc = getDetailInstanceFromPool();
        gc.hlEventType = mParser.getLocalName();
        gc.hlSubType = getAttrVal("type");
        gc.hlId = getAttrVal("id");
        gc.hlEventTime = parseDate(getAttrVal("timestamp"));
        gc.hlIntervalMs = parseDouble(getAttrVal("intervalms"));
        gc.conEvent = getAttrVal("event");
        // tenuredCount only ever reaches 1. The first snapshot becomes preCollection and every
        // later one overwrites postCollection. In an af with one memory block before its gc and
        // one after, they become pre and post. Blocks inside gc go to postGc instead, because
        // parseGarbageCollection consumes them.
        tenuredCount = 0;
        while (mParser.hasNext())
        {
            nodeType = mParser.next();
            if (nodeType == XMLStreamReader.START_ELEMENT)
            {
                startElement();
                elemName = mParser.getLocalName();
                if (elemName.equals("minimum"))
                {
                    gc.afAmount = parseLong(getAttrVal("requested_bytes"));
                }
                else if (elemName.equals("time"))
                {
                    if (hasAttr("totalms"))
                        gc.hlTotalTimeMs = parseDouble(getAttrVal("totalms"));
                    if (hasAttr("exclusiveaccessms"))
                        gc.hlExclusiveAccessMs = parseDouble(getAttrVal("exclusiveaccessms"));
                }
                else if (elemName.equals("tenured") || elemName.equals("nursery"))
                {
                    mem = parseMemorySnapshot();
                    if (tenuredCount == 0)
                    {
                        tenuredCount++;
                        gc.preCollection = mem;
                    }
                    else
                    {
                        gc.postCollection = mem;
                    }
                }
                else if (elemName.equals("con") || elemName.equals("stats") || elemName.equals("cards") || elemName.equals("traced"))
                {
                    // skip these elements
                }
                else
                    if (elemName.equals("gc"))
                    {
                        parseGarbageCollection();
                    }
                    else
                    {
                        if (oLog.isDebugEnabled())
                            oLog.debug("Unrecognized Element: " + elemName);
                    }
            }
            else
                if (nodeType == XMLStreamReader.END_ELEMENT)
                {
                    endElement();
                    elemName = mParser.getLocalName();
                    // The name and depth must both match. A con child inside a con event pops to a
                    // deeper level and does not end the event.
                    if (elemName.equals(gc.hlEventType) && mElementStack.size() == entryDepth)
                    {
                        mParsedEventCount++;
                        return gc;
                    }
                }
        }
        // If the stream ends before the closing tag, the partly filled detail is still counted and
        // returned.
        if (gc != null)
            mParsedEventCount++;
        return gc;
    }

    /**
     * Logs the log format version at debug level; nothing is stored.
     */
    private void parseVerboseGC()
    {
        if (oLog.isDebugEnabled())
            oLog.debug(StringUtils.concat(0, "Verbose GC version: ", getAttrVal("version")));
    }

    /**
     * Elements outside an event are not pushed, so the stack only tracks elements within an event.
     * A null return means either the end of the stream or a parse error logged at warn level; the
     * caller cannot tell which.
     */
    public com.lanritec.belvarex.util.gc.GCDetail getNextEvent()
    {
        String elemName;
        gc = null;
        try
        {
            while (mParser.hasNext())
            {
                mParser.next();
                int nodeType = mParser.getEventType();
                switch (nodeType)
                {
                    case XMLStreamReader.START_ELEMENT:
                        elemName = mParser.getLocalName();
                        if (elemName.equals("af") || elemName.equals("sys") || elemName.equals("con"))
                        {
                            return parseHighLevelEvent();
                        }
                        else
                        {
                            if (elemName.equals("verbosegc"))
                                parseVerboseGC();
                        }
                }
            }
            return null;
        }
        catch (Exception e)
        {
            oLog.warn("Encountered parse error.", e);
            return null;
        }
    }
}
