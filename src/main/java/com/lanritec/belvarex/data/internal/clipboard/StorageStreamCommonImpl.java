/*
 * Converts clipboard pages to and from versioned byte streams, and carries reference links through
 * that conversion. create inflates compressed bytes, reads the version and wraps the bytes in the
 * matching decoder. encode resolves the default version and hands the page to that version's
 * writer. Links are not plain values, so addLinkSerializationProperties and getPageValueForStream
 * copy them into holding properties named by the pz constants. deserializeLink and
 * deserializeOneForwardPageToPageReference rebuild the links from those properties and then remove
 * them. Shared static state holds the cached default version, settings flags read at class load,
 * and read counters.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.access.CompressImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamEnvironmentAdapter;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members plus nested classes. Every encode, decode and link step is reached
 * through static calls, with no instance state involved.
 */
public class StorageStreamCommonImpl extends StorageStreamCommon {
    
    /**
     * Reference suffix that addresses the last entry of a page list. Paired with APPEND, it lets
     * two putString calls fill one new entry: the APPEND call creates the entry and sets its key,
     * then the LAST call sets the value on that same entry. For example,
     * ".pzAutoPopulateKeyMap(<append>).pzAutoPopulateKey" is followed by
     * ".pzAutoPopulateKeyMap(<last>).pzAutoPopulateVal".
     */
    private final static String LAST = "(<last>).";

    /**
     * Reference suffix that adds a new entry at the end of a page list. Every key/value pair
     * written below begins with it, so each pair lands in its own entry.
     */
    private final static String APPEND = "(<append>).";

    private static final LogHelper oLog = new LogHelper(StorageStreamCommonImpl.class);
    
    /**
     * Receives the error logged when a streamed Java-object holding property turns out to have an
     * unexpected mode.
     */
    private static final LogHelper oLogWME = new LogHelper("NBA-WME-DEBUG");
    
    /**
     * Its debug level changes behavior, not only output. When debug is enabled,
     * setDataObjectParamsAndKeys checks the mode of the streamed data-object properties and drops
     * values with a wrong mode instead of reading them.
     */
    private static final LogHelper oLogWMESkip = new LogHelper("Skip-Corrupt-Property");

    /**
     * Version marker characters, as compared against StorageStreamVersionInfo results and accepted
     * by encode and setDefaultStorageVersion.
     */
    protected static final char VERSION4 = '4';

    public static final char VERSION5 = '5';

    public static final char VERSION6 = '6';

    public static final char VERSION7 = '7';

    /**
     * Placeholder meaning no explicit version. encode replaces it with getDefaultStorageVersion,
     * and as the cached value it means the setting has not been read yet.
     */
    public static final char DEFAULT = 'D';

    /**
     * Cached default version. getDefaultStorageVersion fills it lazily from settings, and
     * setDefaultStorageVersion replaces it; setting it back to DEFAULT makes the next read consult
     * settings again.
     */
    private static char mDefaultStorageVersion = DEFAULT;

    /**
     * These settings flags are read once, when the class initializes. Because they are static
     * final, later settings changes have no effect here. This one is consulted by
     * getPageValueForStream to stop streaming links.
     */
    static final boolean gDisableReferenceProperties = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/DisableReferenceProperties", false);

    /**
     * When false, getPageValueForStream streams the referred page value instead of a description
     * of the link.
     */
    static final boolean gStreamReferenceProperties = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/StreamReferenceProperties", true);

    /**
     * Passed to DirectStream in the static initializer, before any hashing is done there.
     */
    public static final boolean gUseHashCodeMap = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/EnableHashCodeByteArrayCaching", true);
    
    /**
     * Gates logV7Bytes: when false, no dump file is written and null is returned.
     */
    public static final boolean DUMP_STREAM_ON_ERROR = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/DumpStreamOnError", true);

    /**
     * Sort order used by the single-argument encode overload.
     */
    static final boolean SORT_DEFAULT = false;

    /** History string for source control. @exclude */
    private static final String VERSION = ModuleVersion.register("$Id: StorageStreamCommonImpl.java 207693 2016-08-11 23:17:59Z RobinGray $");

    /**
     * Version 1 forward-link holding properties, written onto the internal page by
     * serializeOneForwardPageToPageReferenceLink and read back by
     * deserializeOneForwardPageToPageReference. This one holds the link's source property
     * reference.
     */
    static final String sV1StreamedReferencePropertyString = "pzReferenceString";

    /**
     * Holds the link's level count from the referring property to its parent, set as a value and
     * read back with getInteger.
     */
    static final String sV1StreamedReferencePropertyIndex = "pzReferenceParentIndex";

    /**
     * Holds the link's source page name, or an empty string when the link has none.
     */
    static final String sV1StreamedReferencePageNameString = "pzReferencePageNameString";

    /**
     * Version 1 back-link holding properties. A page list gets one entry per property with back
     * links; each entry names the property and carries a page list with one page per link.
     */
    static final String sV1StreamedReferenceBackLinks = "pzReferenceBackLinks";

    static final String sV1StreamedReferenceSourceProperties = "pzReferenceSourceProperties";

    static final String sV1StreamedReferenceSourcePropertyName = "pzReferenceSourcePropertyName";

    /**
     * Holds the link's reference property reference, both in version 1 back-link pages and on the
     * version 1 forward-link page.
     */
    static final String sV1StreamedReferenceSourcePropertyString = "pzReferenceSourceString";

    /**
     * Level count from the source property to its parent, stored as text in version 1 back-link
     * pages.
     */
    static final String sV1StreamedReferenceSourcePropertyIndex = "pzReferenceSourceParentIndex";

    static final String sV1StreamedReferenceSourcePageNameString = "pzReferenceSourcePageNameString";

    /**
     * Version 2 back-link holding properties. Each list entry names one property with pzRSPN and
     * holds its links as delimited strings in pzRBL.
     */
    static final String sV2StreamedReferenceSourceProperties = "pzRSP";

    static final String sV2StreamedReferenceSourcePropertyName = "pzRSPN";

    static final String sV2StreamedReferenceTargetTopLevelPage = "pzRTTL";

    /**
     * Separator used by getDelimitedLink and serializeOneBackwardPageToPageReferenceLink when
     * joining fields, and by their readers when splitting. String.split treats it as a regular
     * expression, and for this character the pattern matches the character itself.
     */
    static final String sV2StreamedReferenceDelimiter = "=";

    /**
     * List of delimited back-link strings for links that target a top-level page itself rather
     * than one of its properties. Its companion keys list is the next constant.
     */
    static final String sStreamedReferenceTopLevelPageBackLinks = "pzRTBL";

    // should not be confused with sV2StreamedReferenceBackLinkRefPageKeys
    static final String sStreamedReferenceTopLevelPageBackLinkKeys = "pzReferenceTopLevelPageBackLinkKeys";

    /**
     * Per-property list of delimited back-link strings in version 2.
     */
    static final String sV2StreamedReferenceBackLinks = "pzRBL";

    /**
     * Page list kept parallel to pzRBL: entry j holds the reference-page keys of back link j.
     */
    static final String sV2StreamedReferenceBackLinkRefPageKeys = "pzReferenceBackLinkRefPageKeys";

    /**
     * Delimited forward-link string placed on the internal page of a referring page property. On
     * read, its presence in the stream is what selects version 2.
     */
    static final String sV2StreamedReferenceForwardLink = "pzRPL";

    /**
     * Text "true" or "false". Any value other than "true", ignoring case, reads back as false.
     */
    static final String sV2StreamedReferenceIsReferringATopLevelPage = "pzIsReferringATopLevelPage";

    /**
     * Java-object holding properties for the data-object params and keys of links for which
     * isThisNewGenAutoPopulateLink is true.
     */
    static final String sV2StreamedReferenceDataObjectParams = "pzDataObjectParams";

    /**
     * Page list of key/value entries for the forward link's source-page keys. Blank keys are
     * neither written nor read.
     */
    static final String sV2StreamedReferenceAutoPopulatedKeys = "pzAutoPopulatedKeys";

    static final String sV2StreamedReferenceDataObjectKeys = "pzDataObjectKeys";

    static final String sStreamedJavaPageObject = "pzJavaPageObject";

    /**
     * Page list of a page's named forward links, with one entry per non-transient link. Each entry
     * uses the pzNamedLink properties below.
     */
    static final String sStreamedNamedLinks = "pzAutoPopulateNamedPageLinks";

    /**
     * Page list with one entry per scalar property that has a link or auto-populate data. Entries
     * use the pzReferenceNonPage properties below and are read back in deserializeLink.
     */
    static final String sStreamedReferenceNonPageReferrerProperties = "pzReferenceNonPageReferrerProperties";

    /**
     * "true" when the entry describes a real reference link; "false" when it only carries keys or
     * params for the property.
     */
    static final String sStreamedReferenceNonPageIsReference = "pzReferenceNonPageIsReference";

    static final String sStreamedReferenceNonPageReferrerName = "pzReferenceNonPageReferrerPropertyName";

    static final String sStreamedReferenceNonPageSourcePageName = "pzReferenceNonPageReferrerSourcePageName";

    static final String sStreamedReferenceNonPageSourceReference = "pzReferenceNonPageReferrerString";

    static final String sStreamedReferenceNonPageTargetPageName = "pzReferenceNonPageReferrerTargetPageName";

    static final String sStreamedReferenceNonPageTargetReference = "pzReferenceNonPageReferrerTargetString";

    static final String sStreamedReferenceNonPageReferrerIndex = "pzReferenceNonPageReferrerParentIndex";

    static final String sStreamedReferenceNonPageSourcePropertyIndex = "pzReferenceNonPageSourcePropertyIndex";

    static final String sStreamedReferenceNonPageIsReferringTopLevelPage = "pzReferenceNonPageIsReferringTopLevelPage";

    /**
     * Named-link entry fields. Level counts are stored as text and read back as -3 when blank.
     */
    static final String sStreamedNamedLinkReferencePropertyString = "pzNamedLinkReferencePropertyString";

    static final String sStreamedNamedLinkReferencePageName = "pzNamedLinkReferencePageName";

    static final String sStreamedNamedLinkReferenceSourcePropertyString = "pzNamedLinkReferenceSourcePropertyString";

    static final String sStreamedNamedLinkSourcePageName = "pzNamedLinkSourcePageName";
    
    static final String sStreamedNamedLinkNumberOfLevelsOfRefFromParent = "pzNamedLinkNumberOfLevelsOfRefFromParent";
    
    static final String sStreamedNamedLinkNumberOfLevelsOfSourceFromParent = "pzNamedLinkNumberOfLevelsOfSourceFromParent";

    static final String sStreamedNamedLinkIsReferringTopLevelPage = "pzNamedLinkIsReferringTopLevelPage";

    /**
     * Per-named-link page list of key/value entries holding the link's source-page keys.
     */
    static final String sStreamedNamedLinkKeysMap = "pzNamedLinkKeysMap";

    /**
     * Names of key/value lists for auto-populate data. Each entry holds one pzAutoPopulateKey and
     * one pzAutoPopulateVal.
     */
    static final String sStreamedAutoPopulateMap = "pzAutoPopulateMap";

    static final String sStreamedAutoPopulateKeyMap = "pzAutoPopulateKeyMap";

    static final String sStreamedNonPageAutoPopulateKeyMap = "pzNonPageAutoPopulateKeyMap";

    static final String sStreamedNonPageReferrerAutoPopulateMap = "pzReferenceNonPageReferrerAutoPopulateMap";

    static final String sStreamedNonReferenceDataObjectAutoPopulateParamMap = "pzNonReferenceDataObjectAutoPopulateParamMap";

    static final String sStreamedNonPageAutoPopulateDataObjectParamMap = "pzNonPageAutoPopulateDataObjectParamMap";

    /**
     * Field names used inside each auto-populate key/value entry.
     */
    static final String sStreamedAutoPopulateKey = "pzAutoPopulateKey";

    static final String sStreamedAutoPopulateVal = "pzAutoPopulateVal";
    
    /**
     * Page list for a link's reference-page keys. writeKeysAfterReadingFromReferenceLink writes it
     * and readKeysAndRemoveFromClipboard reads it, and both skip blank keys.
     */
    static final String sStreamedReferencePageParamsMap = "pzReferencePageParamsMap";
    
    static final String sStreamedReferencePageParamsMapKey = "pzReferencePageParamsMapKey";

    static final String sStreamedReferencePageParamsMapVal = "pzReferencePageParamsMapVal";

    /**
     * Hashed forms of three holding-property names, computed once in the static initializer with
     * the shared environment adapter. Index 0 is the non-page referrer list, 1 the named-links
     * list, and 2 the forward-link string.
     */
    static final byte[][] gStreamedReferencePropertyIndicators;

    /**
     * Source of ten-character random suffixes that logV7Bytes appends to dump file names.
     */
    static RandomString gRString = new RandomString(10);

    /**
     * Single environment adapter shared by every DirectStream and DirectStreamV7 built here, and
     * by the hashing in the static initializer.
     */
    private static final DirectStreamEnvironmentAdapter oEnvAdapter = new StandardEnvironmentAdapter();

    /**
     * Version 5 streams mark string values with lowercase 's'. Every other version, including
     * DEFAULT and unknown characters, uses uppercase 'S'.
     */
    static boolean isStringMode(char aVersion, char aMode) {
        switch (aVersion) {
        case VERSION5:
            return aMode == 's';
        case VERSION6:
        case VERSION7:
        case DEFAULT:
        default:
            return aMode == 'S';
        }
    }

    /**
     * Version 5 marks an absent value with '?'. Every other version uses a space.
     */
    static boolean isNoValueMode(char aVersion, char aMode) {
        switch (aVersion) {
        case VERSION5:
            return aMode == '?';
        case VERSION6:
        case VERSION7:
        default:
            return aMode == ' ';
        }
    }

    /**
     * Splits a message string at its line feeds; empty lines are skipped.
     * 
     * @return The list of messages, or null if there are none.
     */
    public static List parseMessageString(String aMessageString) {
        // Null or empty input returns null at once. Otherwise each segment between line feeds
        // becomes a message and empty segments are dropped. The list is created only when a first
        // message is found, so input made only of line feeds also returns null. Example: a, line
        // feed, line feed, b, line feed yields the two messages a and b.
        if (aMessageString == null || aMessageString.length() == 0) {
           return null;
        } else {
           List messageList = null;
           int start = 0;
           int crlf = 0;
           String msg = null;
           int lastChar = aMessageString.length() - 1;
      
           while (true) {
              // Searches from start. A missing line feed means the rest of the string is the final
              // segment.
              crlf = aMessageString.indexOf('\n', start);
              if (crlf > -1) {
                 msg = aMessageString.substring(start, crlf);
              } else {
                 msg = aMessageString.substring(start);
              }
              if (msg.length() > 0) {
                 if (messageList == null) {
                    messageList = new ArrayList();
                 }
                 messageList.add(msg);
              }
              // Stops when no line feed was found or the line feed is the last character, which
              // ends the loop one pass early when the text ends in a line feed. For "a" plus a
              // line feed, the line feed sits at index 1, equal to lastChar, so the loop ends
              // after adding "a".
              if (crlf < 0 || crlf == lastChar) {
                 break;
              }
              start = crlf + 1;
           }
           return messageList;
        }
     }

    // -----------------------------------------------------------------------
    // Class definitions
    // -----------------------------------------------------------------------
    public static class Version7 {
        /**
         * Signature constants for version 7 streams, in text and byte-array form; each has four
         * elements.
         */
        public static final String SIGNATURE = "PR7d";

        public static final byte[] SIGNATURE_BYTES = { 0x50, 0x52, 0x37, 0x64 };
    }

    // -----------------------------------------------------------------------
    // Member variables
    // -----------------------------------------------------------------------

    public static int gV7StreamsReadCount = 0;

    /**
     * Public read counters exposed through StaticHelper. Nothing in this class increments them.
     */
    public static int gV6StreamsReadCount = 0;

    public static int gV5StreamsReadCount = 0;

    public static int gV4StreamsReadCount = 0;

    static final HashMap gCommonValues = new HashMap(64);

    static final HashSet gInternFields = new HashSet(64);

    /**
     * Properties hashed, in this order, by calculateChecksumAndUpdatePage.
     */
    public static final String[] oChecksumProperties = { "pzInsKey", "pxSaveDateTime", "pxUpdateOperator", "pxUpdateSystemID" };

    /**
     * Parallel to oChecksumProperties: index i names a fallback that is read only when property i
     * is absent, and null means there is no fallback. Only the second slot has one.
     */
    public static final String[] oAlternateChecksumProperties = { null, "pxUpdateDateTime", null, null };

    // -----------------------------------------------------------------------
    // static constructor
    // -----------------------------------------------------------------------
    static {
        // Runs before the hashing below, so DirectStream already knows the configured byte-array
        // caching mode when the hashes are computed.
        DirectStream.setUseHashcodeByteArray(gUseHashCodeMap);
        
        // The codeset version is read from bootstrap properties only so that it can be logged.
        String engineCodeVersion = PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.bootstrap.codeset.version.Pega-EngineCode");
        oLog.infoForced("engineCodeVersion: "+engineCodeVersion);

        try {
            // The hashes are computed once here. A BadStreamDataException from any of them is
            // rethrown unchecked, which makes class initialization fail.
            gStreamedReferencePropertyIndicators = new byte[3][];
                
            gStreamedReferencePropertyIndicators[0] = DirectStream.hash(sStreamedReferenceNonPageReferrerProperties, false, getEnvAdapter());
            gStreamedReferencePropertyIndicators[1] = DirectStream.hash(sStreamedNamedLinks, false, getEnvAdapter());
            gStreamedReferencePropertyIndicators[2] = DirectStream.hash(sV2StreamedReferenceForwardLink, false, getEnvAdapter());
        }
        catch (BadStreamDataException ex){
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Creates a storage stream from a byte array, sharing the stream.
     */
    public static StorageStream create(byte[] bSource, boolean aIncrementCounters, IPRThread aThread) throws InvalidParameterException, InvalidStreamError {
        // Shares the stream by default; the four-argument overload does the decoding.
        return create(bSource, aIncrementCounters, aThread, true);
    }

    /**
     * Creates a storage stream from a byte array, inflating it first if it is
     * compressed.
     */
    public static StorageStream create(byte[] aSource, boolean aIncrementCounters, IPRThread aThread, boolean aShareStream) throws InvalidParameterException, InvalidStreamError {
        // Decodes in four steps: reject null, note whether the original bytes were compressed,
        // inflate them, then choose a reader by the version found in the inflated bytes. Versions
        // 6 and 7 get direct-stream containers over the whole array. Versions 4 and 5 get
        // property-stream readers, and any other version raises InvalidStreamError.
        StorageStream returnedStream = null;

        // If we were passed a null byte[], there is nothing to deal with, throw
        // an
        // exception
        if (aSource == null) {
            throw new InvalidParameterException("aSource", "com.lanritec.belvarex.data.internal.clipboard.StorageStreaCommonImpl", "create(byte[])", "Invalid stream; Supplied byte stream was null");
        }

        // Determine whether or not the stream has been compressed. We do this
        // now
        // rather than checking further into the stream in case it gets
        // decompressed.
        boolean compressed = CompressImpl.getInstance().isCompressed(aSource);

        // Uncompress the stream
        aSource = inflateStream(aSource, aIncrementCounters, aThread);

        // get the version of the stream
        char version = StorageStreamVersionInfo.getStreamVersion(aSource);

        // and build the appropriate stream decoder
        if (version == VERSION7) {

            // Bad bytes inside a version 7 or 6 stream surface as InvalidParameterException with
            // the cause attached. An unknown signature raises InvalidStreamError instead.
            try {
                returnedStream = new DirectStreamContainerV7(new DirectStreamV7(aSource, aSource.length, getEnvAdapter()));
            }
            catch (BadStreamDataException ex) {
                throw new InvalidParameterException("aSource", "com.lanritec.belvarex.data.internal.clipboard.StorageStreaCommonImpl", "create(byte[])", "Bad stream data", ex);
            }

        } else if (version == VERSION5) {
            // Version 5 and 4 streams are read by the older property-stream readers, both called
            // with the same trailing arguments.
            returnedStream = PropertyStreamDecoder.V5Reader.create(aSource, 4, true);
        } else if (version == VERSION6) {

            try {
                returnedStream = new DirectStreamContainer(new DirectStream(aSource, aSource.length, getEnvAdapter()));
            }
            catch (BadStreamDataException ex) {
                throw new InvalidParameterException("aSource", "com.lanritec.belvarex.data.internal.clipboard.StorageStreaCommonImpl", "create(byte[])", "Bad stream data", ex);
            }

        } else if (version == VERSION4) {
            returnedStream = PropertyStreamDecoder.V4Reader.create(aSource, 4, true);
        } else {
            // Invalid; unknown version or signature
            String sig;
            // The first four bytes are read as ISO-8859 text only to quote the bad signature in
            // the error. The compressed flag in the message refers to the bytes as passed in,
            // before inflation.
            try {
                sig = ByteArrayUtil.getStringISO8859(aSource, 0, 4);
            }
            catch (BadStreamDataException ex) {
                throw new InvalidStreamError(ex);
            }
            throw new InvalidStreamError("StorageStreamCommon", "create(byte [])", "Invalid signature found in stream. Stream length = " + aSource.length + "; signature: " + sig + "; compressed = " + compressed);
        }

        return returnedStream;

    }

    /**
     * Inflate a compressed stream.
     * 
     * @param aStream
     *            A byte array to be inflated.
     * @param aIncrementCounters
     *            If true, input byte counters for this thread will be
     *            incremented.
     * @param aThread
     *            The IPRThread to which the increment is made.
     * @return The inflated bytes, or aStream itself if it was not compressed.
     */
    public static byte[] inflateStream(byte[] aStream, boolean aIncrementCounters, IPRThread aThread) {
        // Input bytes are counted at most once. A compressed array goes to inflate together with
        // the counter flag and thread, while an uncompressed one is counted here by its own
        // length. The returned array is either inflate's result or the same reference that was
        // passed in.
        if (CompressImpl.getInstance().isCompressed(aStream)) {
            aStream = CompressImpl.getInstance().inflate(aStream, aIncrementCounters, aThread);
        } else {
            // It's already inflated; update the counters
            if (aIncrementCounters) {
                DatabaseImpl.incrementInputByteCounters(aStream.length, aThread);
            }
        }

        return aStream;
    }

    /**
     * Encodes with the configured default version and the default sort order.
     */
    public static byte[] encode(ClipboardPage cpSource) {
        return encode(cpSource, DEFAULT, SORT_DEFAULT);
    }

    public static byte[] encode(ClipboardPage cpSource, boolean aSortProperties) {
        return encode(cpSource, DEFAULT, aSortProperties);
    }

    public static byte[] encode(ClipboardPage cpSource, char cVersion, boolean aSortProperties) {
        return encode(cpSource, cVersion, aSortProperties, false);
    }

    /**
     * Forwards with no stream-form parameter object.
     */
    public static byte[] encode(ClipboardPage cpSource, char cVersion, boolean aSortProperties, boolean aForceNeverCacheResultsProperty) {
        return encode(cpSource, cVersion, aSortProperties, aForceNeverCacheResultsProperty, null);
    }

    /**
     * DEFAULT is resolved first, so the switch only sees a concrete version character or an
     * unknown one. Versions 4 and 5 run a writer through writePage, finalizeStream, getStream and
     * cleanup. Versions 6 and 7 use direct-stream encoders, which are the only ones that receive
     * the never-cache flag and the parameter object.
     */
    public static byte[] encode(ClipboardPage cpSource, char cVersion, boolean aSortProperties, boolean aForceNeverCacheResultsProperty, ClipboardPageAPI.GetStreamFormParameter aParameterObject) {
        if (cVersion == DEFAULT) {
            cVersion = getDefaultStorageVersion();
        }

        switch (cVersion) {
        case VERSION4: {
            // The writer is an inner class, created from the shared base encoder instance.
            PropertyStreamEncoder.V4Writer v4 = PropertyStreamEncoder.pseBase.new V4Writer(aSortProperties);
            v4.writePage(cpSource);
            // Bytes are taken after finalizeStream and before cleanup; the version 5 case uses the
            // same order.
            v4.finalizeStream();
            byte[] result = v4.getStream();
            v4.cleanup();
            return result;
        }
        case VERSION5: {
            PropertyStreamEncoder.V5Writer v5 = PropertyStreamEncoder.pseBase.new V5Writer(aSortProperties);
            v5.writePage(cpSource);
            v5.finalizeStream();
            byte[] result = v5.getStream();
            v5.cleanup();
            return result;
        }
        case VERSION6: {
            // The page is cast to ClipboardPageAPI, so a page that does not implement it fails
            // here with ClassCastException; the same holds for version 7.
            DirectStream v6 = (DirectStream) DirectStreamEncoder.encode((ClipboardPageAPI) cpSource, false, aSortProperties, aForceNeverCacheResultsProperty, aParameterObject);
            return v6.getByteArray();
        }
        case VERSION7: {
            DirectStreamV7 v7 = (DirectStreamV7) DirectStreamEncoderV7.encode((ClipboardPageAPI) cpSource, false, aSortProperties, aForceNeverCacheResultsProperty, aParameterObject);
            return v7.getByteArray();
        }
        default:
            // Reached only for a character other than the four concrete versions.
            throw new InvalidParameterException("cVersion", "PropertyStreamEncoder", "encode(ClipboardPage, char)", "Unknown or Unsupported Stream Version");
        }
    }

    /**
     * Restores the link information held in the serialization properties of
     * a deserialized page and removes those properties.
     * 
     * @param aPage
     *            The page that was produced by the deserialization.
     */
    static void deserializeLink(ClipboardPage aPage) {
        // Rebuilds links from the holding properties a decoded page carries, in a fixed order.
        // First come the page's named forward links, then back links to the page itself, then
        // per-property back links, and last the links and keys of scalar properties. Each holding
        // list it reads is removed afterwards.
        ClipboardProperty listOfNamedForwardLinks = ((ClipboardPageAPI) aPage).getIfPresent(sStreamedNamedLinks, true, true);
        if (listOfNamedForwardLinks != null) {
            Set<ReferencePropertyLink.I> pageRefFwdLinks = ((ClipboardPageAPI) aPage).getNamedPageReferenceForwardLinks();
            if (pageRefFwdLinks == null) {
                // Creates and stores a set only when the page has none, so links from the stream
                // are added to any set already present.
                pageRefFwdLinks = new HashSet();
                ((ClipboardPageAPI) aPage).setNamedPageReferenceForwardLinks(pageRefFwdLinks);
            }
            // Clipboard lists are indexed from 1 up to size.
            for (int i = 1; i <= listOfNamedForwardLinks.size(); i++) {
                ClipboardPage namedLinkPage = listOfNamedForwardLinks.getPageValue(i);
                String refPropertyReference = namedLinkPage.getString(sStreamedNamedLinkReferencePropertyString, true);
                String refPropertyPageName = namedLinkPage.getString(sStreamedNamedLinkReferencePageName, true);
                String sourcePropertyReference = namedLinkPage.getString(sStreamedNamedLinkReferenceSourcePropertyString, true);
                String sourcePageName = namedLinkPage.getString(sStreamedNamedLinkSourcePageName, true);
                String intVal = namedLinkPage.getString(sStreamedNamedLinkNumberOfLevelsOfRefFromParent, true);
                // A blank level count becomes -3, the same value the other readers here use when a
                // count is absent.
                int numOfLevelsFromRefToParent = StringUtils.isBlank(intVal) ? -3 : Integer.parseInt(intVal);
                intVal = namedLinkPage.getString(sStreamedNamedLinkNumberOfLevelsOfSourceFromParent, true);
                int numOfLevelsFromSrcToParent = StringUtils.isBlank(intVal) ? -3 : Integer.parseInt(intVal);
                // parseBoolean gives false for null or for any text other than "true", ignoring
                // case.
                boolean isRefTopLevelPage = Boolean.parseBoolean(namedLinkPage.getString(sStreamedNamedLinkIsReferringTopLevelPage, true));

                // Keys are read only when the entry has a keys list; otherwise the link gets null
                // keys rather than an empty map.
                ClipboardProperty keysList = namedLinkPage.getIfPresent(sStreamedNamedLinkKeysMap, true);
                Iterator keysListItr = (keysList != null ? keysList.iterator() : null);
                StringMap keys = null;
                if (keysListItr != null) {
                    keys = new HashStringMap();
                    while (keysListItr != null && keysListItr.hasNext()) {
                        ClipboardProperty keyProperty = (ClipboardProperty) keysListItr.next();
                        ClipboardPage keyPage = keyProperty.getPageValue();
                        keys.put(keyPage.getString("." + sStreamedAutoPopulateKey), keyPage.getString("." + sStreamedAutoPopulateVal));
                    }
                }
                // Level counts go to the builder in the order ref-to-parent, then
                // source-to-parent. Reference-page keys are passed as null for named links.
                ReferencePropertyLink.I link = ReferencePropertyLinkBuilder.createInstanceFromStreamData(sourcePageName, sourcePropertyReference, refPropertyPageName, refPropertyReference,
                        numOfLevelsFromRefToParent, numOfLevelsFromSrcToParent, keys, null, isRefTopLevelPage);
                pageRefFwdLinks.add(link);
            }
            // The list is removed only after every entry has been read from it.
            removeFromClipboard(listOfNamedForwardLinks);
        }

        // Both the back-link strings and the parallel keys list are fetched before anything is
        // removed. Their removal waits until deserializeAllBackwardPageToPageLinks has run.
        ClipboardProperty listOfTopLevelPageBackwardLinks = ((ClipboardPageAPI) aPage).getIfPresent(sStreamedReferenceTopLevelPageBackLinks, true, true);
        ClipboardProperty listOfTopLevelPageKeys = ((ClipboardPageAPI) aPage).getIfPresent(sStreamedReferenceTopLevelPageBackLinkKeys, true, true);

        if (listOfTopLevelPageBackwardLinks != null) {
            // The page itself is the source here, so createBackReferenceAndAddToSourceProperty
            // adds these links to the page rather than to a property.
            addBackLinksToSource((ClipboardObject) aPage, listOfTopLevelPageBackwardLinks, listOfTopLevelPageKeys);
        }
        deserializeAllBackwardPageToPageLinks(aPage);

        removeFromClipboard(listOfTopLevelPageKeys);
        removeFromClipboard(listOfTopLevelPageBackwardLinks);

        // Each entry names a scalar property of this page through its referrer-name field, and
        // that property receives the link, params or keys described by the entry.
        ClipboardProperty listOfPropertiesWithLinks = aPage.getIfPresent(sStreamedReferenceNonPageReferrerProperties, true);
        if (listOfPropertiesWithLinks != null) {
            for (int i = 1; i <= listOfPropertiesWithLinks.size(); i++) {
                ClipboardPage linkPage = listOfPropertiesWithLinks.getPageValue(i);
                String referrerName = linkPage.getString(sStreamedReferenceNonPageReferrerName, true);
                ClipboardPropertyImpl sourceProp = (ClipboardPropertyImpl) aPage.getProperty(referrerName);
                // these keys identify the source page:
                StringMap keys = null;
                // these identify the non-referencing source
                StringMap nonRefKeys = null;
                StringMap keyedAPKeys = null;
                // With auto-populate off, none of the three key maps is read and all stay null.
                // Only the link, if any, and the reference-page keys are restored.
                if (ClipboardSettings.gEnableAutoPopulate) {
                    // An entry can hold three optional key lists, each read into its own map and
                    // then removed: source-page keys, data-object params of a non-reference
                    // property, and keyed auto-populate keys.
                    ClipboardProperty keyMap = linkPage.getIfPresent(sStreamedNonPageReferrerAutoPopulateMap, true);
                    if (keyMap != null) {
                        keys = new HashStringMap();
                        for (int idx = 1; idx <= keyMap.size(); idx++) {
                            ClipboardPage page = keyMap.getPageValue(idx);
                            keys.putString(page.getString(sStreamedAutoPopulateKey, true), page.getString(sStreamedAutoPopulateVal, true));
                        }
                        removeFromClipboard(keyMap);
                    }

                    keyMap = linkPage.getIfPresent(sStreamedNonPageAutoPopulateDataObjectParamMap, true);
                    if (keyMap != null) {
                        nonRefKeys = new HashStringMap();
                        for (int idx = 1; idx <= keyMap.size(); idx++) {
                            ClipboardPage page = keyMap.getPageValue(idx);
                            nonRefKeys.putString(page.getString(sStreamedAutoPopulateKey, true), page.getString(sStreamedAutoPopulateVal, true));
                        }
                        removeFromClipboard(keyMap);
                    }

                    keyMap = linkPage.getIfPresent(sStreamedNonPageAutoPopulateKeyMap, true);
                    if (keyMap != null) {
                        keyedAPKeys = new HashStringMap();
                        for (int idx = 1; idx <= keyMap.size(); idx++) {
                            ClipboardPage page = keyMap.getPageValue(idx);
                            keyedAPKeys.putString(page.getString(sStreamedAutoPopulateKey, true), page.getString(sStreamedAutoPopulateVal, true));
                        }
                        removeFromClipboard(keyMap);
                    }
                }

                // read keys now for reference page
                StringMap keysForReferencePage = readKeysAndRemoveFromClipboard(linkPage, sStreamedReferencePageParamsMap,
                                                                                sStreamedReferencePageParamsMapKey, sStreamedReferencePageParamsMapVal, true);

                // Reference-page keys were read and removed just above, for every entry. When the
                // entry is a real reference, a link is built from its fields and the property's
                // value mode is set to 'I'. Entries marked "false" carry only keys or params.
                if (linkPage.getBoolean(sStreamedReferenceNonPageIsReference, true) == true) {
                    sourceProp.setmReferenceInformation(ReferencePropertyLinkBuilder.createInstanceFromStreamData(linkPage.getString(sStreamedReferenceNonPageSourcePageName, true),
                            linkPage.getString(sStreamedReferenceNonPageSourceReference, true), linkPage.getString(sStreamedReferenceNonPageTargetPageName, true),
                            linkPage.getString(sStreamedReferenceNonPageTargetReference, true), linkPage.getInteger(sStreamedReferenceNonPageReferrerIndex, true), linkPage.getInteger(
                                    sStreamedReferenceNonPageSourcePropertyIndex, true), keys, keysForReferencePage, linkPage.getBoolean(sStreamedReferenceNonPageIsReferringTopLevelPage, true)));
                    // marks the property as connected via a link
                    sourceProp.setmValueIs('I');
                }
                // Source-page keys also become the runtime params and mark the association with
                // 'u'. When non-reference params are present as well, they are set after this, by
                // the next block.
                if (keys != null) {
                    sourceProp.setRuntimeDataObjectParams(keys);
                    sourceProp.setmIsDefinedAsAssociation('u');
                }
                if (nonRefKeys != null) {
                    // store the keys identifying the source page here now:
                    sourceProp.setRuntimeDataObjectParams(nonRefKeys);
                }
                // Keyed auto-populate keys are kept apart from params, as runtime data-object
                // keys.
                if (keyedAPKeys != null) {
                    sourceProp.setRuntimeDataObjectKeys(keyedAPKeys);
                }
            }
            // The whole referrer list, including any nested lists not removed above, is removed
            // once all entries are processed.
            removeFromClipboard(listOfPropertiesWithLinks);
        }
    }

    /**
     * See whether the property is transient or not.
     * 
     * @param aClassName
     *            The name of the page class that owns the property.
     * @param aReference
     *            The reference of the property, from that page class.
     * @return -1 if no dictionary is available; 0 if the property is not
     *         transient, or 1 if the property is specified as transient.
     */
    static int isTransient(String aClassName, String aReference) {
        // Returns three states rather than a boolean, so that addLinkSerializationProperties can
        // fall back to the property's own transient flag when no dictionary is available (-1). The
        // thread's dictionary is preferred; without a thread, the global dictionary is used.
        PRThread prtRef = ThreadContainer.get();
        EngineDictionary.I dict = prtRef == null ? DictionaryImpl.getDictionary() : (EngineDictionary.I) prtRef.getDictionary();
        if (dict != null) {
            PropertyReferenceImpl ref = PropertyReferencePoolImpl.get(aReference);
            // A one-element reference is checked directly against the class, without any walking.
            if (ref.size() == 1) {
                if (dict.isTransient(aClassName, ref.getElement(0).getName()).equals("true")) {
                    return 1;
                } else {
                    return 0;
                }
            }
            // Multi-element references are walked element by element. Each element is checked
            // against the current class, and before moving on the class becomes the dictionary's
            // class for that element. For ".Address.Street" on class C, Address is checked on C,
            // then Street on the class the dictionary gives for Address on C. The first transient
            // element yields 1.
            for (int i = 0; i < ref.size(); i++) {
                ReferenceElement element = ref.getElement(i);
                if (dict.isTransient(aClassName, element.getName()).equals("true")) {
                    return 1;
                }
                if (!ref.isLastElement(i)) {
                    aClassName = dict.getClassName(aClassName, element.getName());
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Transfers the links of the page and of its properties into holding
     * properties that will be streamed as part of the page.
     * 
     * @param aPage
     *            The page that is being streamed.
     */
    static void addLinkSerializationProperties(ClipboardPage aPage) {
        // Uses the default link serialization version, with no passivation and no page entry.
        addLinkSerializationProperties(aPage, DEFAULT_REF_PROP_SERIALIZATION_VERSION);
    }

    static void addLinkSerializationProperties(ClipboardPage aPage, RefPropSerializationVersions aUseSerializationVersion) {
        addLinkSerializationProperties(aPage, aUseSerializationVersion, false, null);
    }

    /**
     * Writes link information into holding properties on aPage. For non-embedded pages with
     * auto-populate on, it first writes the page's named forward links and the back links to the
     * page. It then writes each property's links through serializeLink. When aPageEntry is given,
     * each holding property created is recorded in it.
     */
    static void addLinkSerializationProperties(ClipboardPage aPage, RefPropSerializationVersions aUseSerializationVersion, boolean aIsPassivation,
            DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        // Nothing is written when reference properties are disabled, when the page sits inside a
        // group, or when the page is read-only.
        if (ClipboardPropertyBase.gDisableReferenceProperties) {
            return;
        }

        ClipboardProperty parentProp = aPage.getParentProperty();
        if (parentProp != null && parentProp.isGroup()) {
            return;
        }
        if (aPage.isReadOnly()) {
            return;
        }
        if (ClipboardSettings.gEnableAutoPopulate) {
            if (!aPage.isEmbedded()) {
                Set<ReferencePropertyLink.I> namedLinks = ((ClipboardPageAPI) aPage).getNamedPageReferenceForwardLinks();
                if (namedLinks != null) {
                    ClipboardPage linkPage = null;
                    for (ReferencePropertyLink.I namedLink : namedLinks) {
                        boolean isTransient = false;
                        // During passivation every named link is written; otherwise links whose
                        // reference property is transient are skipped. The dictionary answer is
                        // used when available. With no dictionary (-1), the page's own property is
                        // checked, and a missing property counts as not transient.
                        if (aIsPassivation == false) {
                            int isTrans = isTransient(aPage.getClassName(), namedLink.getReferencePropertyReference()); // Check whether the
                                                                                                                        // reference property is
                                                                                                                        // defined transient in
                                                                                                                        // dictionary or not
                            switch (isTrans) {
                            case -1: {
                                ClipboardPropertyAPI refProp = (ClipboardPropertyAPI) ((ClipboardPageBase) aPage).getIfPresent(namedLink.getReferencePropertyReference(), true, true);
                                if (refProp != null && refProp.isDefinedAsTransient()) {
                                    isTransient = true;
                                }
                                break;
                            }
                            case 0: {
                                isTransient = false;
                                break;
                            }
                            case 1: {
                                isTransient = true;
                                break;
                            }
                            } // end switch
                        } // end if
                        if (isTransient == false) {
                            // Each kept link appends its own entry to the named-links list, so
                            // linkPage ends up pointing at the last entry appended.
                            linkPage = aPage.getPage(StringUtils.concat(0, ".", sStreamedNamedLinks, "(<append>)"));
                            linkPage.putString(sStreamedNamedLinkReferencePropertyString, namedLink.getReferencePropertyReference());
                            linkPage.putString(sStreamedNamedLinkReferencePageName, namedLink.getReferencePageName());
                            linkPage.putString(sStreamedNamedLinkReferenceSourcePropertyString, namedLink.getSourcePropertyReference());
                            linkPage.putString(sStreamedNamedLinkSourcePageName, namedLink.getSourcePageName());
                            linkPage.putString(sStreamedNamedLinkNumberOfLevelsOfRefFromParent, Integer.toString(namedLink.getNumLevelsFromRefPropToParent()));
                            linkPage.putString(sStreamedNamedLinkNumberOfLevelsOfSourceFromParent, Integer.toString(namedLink.getNumLevelsFromSourcePropToParent()));
                            linkPage.putString(sStreamedNamedLinkIsReferringTopLevelPage, Boolean.toString(namedLink.isReferringATopLevelPage()));
                            StringMap keyMap = namedLink.getKeysForSourcePage();
                            if (keyMap != null) {
                                // Each source-page key becomes one new entry. The APPEND write
                                // creates the entry with the key, and the LAST write adds the
                                // value to that same entry.
                                Iterator<String> keyIter = keyMap.keySet().iterator();
                                while (keyIter.hasNext()) {
                                    String key = keyIter.next();
                                    String val = keyMap.getString(key);
                                    linkPage.putString("." + sStreamedNamedLinkKeysMap + APPEND + sStreamedAutoPopulateKey, key);
                                    linkPage.putString("." + sStreamedNamedLinkKeysMap + LAST + sStreamedAutoPopulateVal, val);
                                }
                            }
                        }
                    }
                    // Registration happens once, after the loop, through the last appended entry's
                    // parent chain, since all entries share one list. Nothing is registered when
                    // every link was transient and linkPage stayed null.
                    if (linkPage != null && aPageEntry != null) {
                        if (aPageEntry.mLinkSerializationProperties == null) {
                            aPageEntry.mLinkSerializationProperties = new LinkedList<>();
                        }
                        aPageEntry.mLinkSerializationProperties.add(linkPage.getParentProperty().getParentProperty());
                        aPageEntry.mReferencePropertiesMarker = true;
                    }
                }
                // Back links to the page are serialized only for non-embedded pages, and only when
                // auto-populate is on.
                serializeAllBackwardLinksToTopLevelPage(aPage, aUseSerializationVersion, aPageEntry);
            }
        }

        // Transient properties are skipped except during passivation. Groups, and lists that are
        // not lightweight, also have each entry passed to serializeLink, with aPage still as the
        // containing page.
        Iterator pageIterator = ((PegaClipboardPage) aPage).values(true, true).iterator();
        while (pageIterator.hasNext()) {
            ClipboardPropertyAPI prop = (ClipboardPropertyAPI) pageIterator.next();
            if (!aIsPassivation && prop.isDefinedAsTransient()) {
                continue;
            }

            serializeLink(aPage, prop, aUseSerializationVersion, aIsPassivation, aPageEntry);

            if (prop.isGroup() || (prop.isList() && !prop.isLightweight())) {
                Iterator listIter = prop.iterator(true);
                while (listIter.hasNext()) {
                    ClipboardPropertyAPI entryProp = (ClipboardPropertyAPI) listIter.next();
                    serializeLink(aPage, entryProp, aUseSerializationVersion, aIsPassivation, aPageEntry);
                }
            }
        }
    }

    /**
     * A direct stream helper method.
     * 
     * @param aProperty
     *            A clipboard property.
     * @return The property's value if it is a page-based property and if it has
     *         no forward link. Otherwise a new page that is not part of the
     *         clipboard hierarchy that contains the property's pertinent
     *         connection information.
     */
    static ClipboardPage getPageValueForStream(ClipboardProperty aProperty) {
        // Uses the default serialization version, with no page entry.
        return getPageValueForStream(aProperty, DEFAULT_REF_PROP_SERIALIZATION_VERSION);
    }

    static ClipboardPage getPageValueForStream(ClipboardProperty aProperty, RefPropSerializationVersions aUseSerializationVersion) {
        return getPageValueForStream(aProperty, aUseSerializationVersion, null);
    }

    /**
     * Returns what to stream in place of a page property's value. Groups, and properties that are
     * not ClipboardPropertyImpl, stream their page value unchanged. A referring property whose
     * link is to be streamed gets a fresh internal page describing the link. Otherwise the real
     * page value is returned, with auto-populate params and keys appended to it as holding lists
     * when auto-populate is on.
     */
    static ClipboardPage getPageValueForStream(ClipboardProperty aProperty, RefPropSerializationVersions aUseSerializationVersion,
            DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        ClipboardPage resultPage;
        ClipboardPropertyImpl prop;
        if (aProperty instanceof ClipboardPropertyImpl && !aProperty.isGroup()) {
            prop = (ClipboardPropertyImpl) aProperty;
        } else {
            // may be called on a page based property that is NOT a referring property.
            return aProperty.getPageValue();
        }

        // Without a thread, or with auto-populate disabled, the link itself is streamed
        // instead of the target page.
        PRThread prThread = ThreadContainer.get();
        // The link, rather than the referred page, is streamed only when all of these hold:
        // streaming is enabled, references are not disabled, and the property has a reference. In
        // addition, the property must be defined as a reference, or there must be no thread, or
        // the thread must have auto-populate turned off.
        if (gStreamReferenceProperties && !gDisableReferenceProperties && (aProperty.hasReference() && ((prThread == null || prThread.getDisableAutoPopulate()) || aProperty.isDefinedAsReference()))) {
            // Link fields are written first, then auto-populate data, which may also copy the
            // referred page's string values onto this page.
            resultPage = prop.createInternalPage();
            serializeOneForwardPageToPageReferenceLink(prop, resultPage, aUseSerializationVersion, aPageEntry);
            serializeAutoPopulateReferenceData(prop, resultPage, aPageEntry);

        } else {
            // The holding lists in this branch are added directly to the property's real page
            // value, so they become properties of the referred page itself.
            resultPage = aProperty.getPageValue();
            if (ClipboardSettings.gEnableAutoPopulate) {
                if (prop.getRuntimeDataObjectParams() != null) {
                    StringMap keyMap = prop.getRuntimeDataObjectParams();
                    if (keyMap != null) {
                        Iterator<String> keyIter = keyMap.keySet().iterator();
                        boolean iAdded = false;
                        while (keyIter.hasNext()) {
                            String key = keyIter.next();
                            String val = keyMap.getString(key);
                            resultPage.putString("." + sStreamedNonReferenceDataObjectAutoPopulateParamMap + APPEND + sStreamedAutoPopulateKey, key);
                            resultPage.putString("." + sStreamedNonReferenceDataObjectAutoPopulateParamMap + LAST + sStreamedAutoPopulateVal, val);
                            iAdded = true;
                        }

                        // Only a list that received at least one pair is registered as a
                        // child-entry holding property.
                        if (iAdded && aPageEntry != null) {
                            if (aPageEntry.mChildEntryLinkSerializationProperties == null) {
                                aPageEntry.mChildEntryLinkSerializationProperties = new LinkedList<>();
                            }
                            aPageEntry.mChildEntryLinkSerializationProperties.add(resultPage.getIfPresent(sStreamedNonReferenceDataObjectAutoPopulateParamMap, true));
                        }
                    }
                }

                // The extra isEmpty test keeps an empty key map from creating the list at all.
                if (prop.getRuntimeDataObjectKeys() != null && !prop.getRuntimeDataObjectKeys().isEmpty()) {
                    Map keyMap = prop.getRuntimeDataObjectKeys();
                    boolean isAdded = false;
                    if (keyMap != null) {
                        Iterator<String> keyIter = keyMap.keySet().iterator();
                        while (keyIter.hasNext()) {
                            String key = keyIter.next();
                            String val = (String) keyMap.get(key);
                            resultPage.putString("." + sStreamedAutoPopulateKeyMap + APPEND + sStreamedAutoPopulateKey, key);
                            resultPage.putString("." + sStreamedAutoPopulateKeyMap + LAST + sStreamedAutoPopulateVal, val);
                            isAdded = true;
                        }
                        if (isAdded && aPageEntry != null) {
                            if (aPageEntry.mChildEntryLinkSerializationProperties == null) {
                                aPageEntry.mChildEntryLinkSerializationProperties = new LinkedList<>();
                            }
                            aPageEntry.mChildEntryLinkSerializationProperties.add(resultPage.getIfPresent(sStreamedAutoPopulateKeyMap, true));
                        }
                    }
                }
            }
        }
        return resultPage;

    }

    /**
     * Returns true if any non-blank key is found for the source page of the
     * property's reference link.
     */
    private static boolean serializeKeys(ClipboardPage resultPage, ClipboardPropertyImpl prop) {
        // Writes nothing. It reports whether the link's source-page key map has at least one
        // non-blank key, and returns false when there is no link or no map. Example: keys "" and "
        // " give false; a key "id" gives true.
        if (prop.getmReferenceInformation() == null) {
            return false;
        }
        boolean isAdded = false;
        StringMap keyMap = prop.getmReferenceInformation().getKeysForSourcePage();
        if (keyMap != null) {
            Iterator<String> keyIter = keyMap.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                if (key != null && key.trim().length() > 0) {
                    isAdded = true;
                }
            }
        }
        return isAdded;
    }

    /**
     * Runs only when auto-populate is on. It writes the property's runtime data-object keys as a
     * key list on the internal page. If there were any such keys, or any non-blank source-page
     * key, it also copies the referred page's string values onto the internal page.
     */
    private static void serializeAutoPopulateReferenceData(ClipboardPropertyImpl prop, ClipboardPage resultPage, DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        if (ClipboardSettings.gEnableAutoPopulate) {
            boolean populateTopLevelScalarsFromReferredProp;

            populateTopLevelScalarsFromReferredProp = serializeKeys(resultPage, prop);

            if (prop.getRuntimeDataObjectKeys() != null && !prop.getRuntimeDataObjectKeys().isEmpty()) {
                Map keyMap = prop.getRuntimeDataObjectKeys();
                if (keyMap != null && !keyMap.isEmpty()) {
                    populateTopLevelScalarsFromReferredProp = true;
                    Iterator<String> keyIter = keyMap.keySet().iterator();
                    boolean isAdded = false;
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        String val = (String) keyMap.get(key);

                        resultPage.putString("." + sStreamedAutoPopulateKeyMap + APPEND + sStreamedAutoPopulateKey, key);
                        resultPage.putString("." + sStreamedAutoPopulateKeyMap + LAST + sStreamedAutoPopulateVal, val);
                        isAdded = true;
                    }
                    if (isAdded && aPageEntry != null) {
                        if (aPageEntry.mChildEntryLinkSerializationProperties == null) {
                            aPageEntry.mChildEntryLinkSerializationProperties = new LinkedList<>();
                        }
                        aPageEntry.mChildEntryLinkSerializationProperties.add(resultPage.getIfPresent(sStreamedAutoPopulateKeyMap, true));
                    }
                }
            }

            // Only properties whose mode is 's' are copied. pxObjClass is left out, so the
            // internal page's own class value is not replaced by the referred page's.
            if (populateTopLevelScalarsFromReferredProp) {
                // copy the referred page's string values, except the class, onto the result page
                Iterator propIterator = prop.iterator();
                while (propIterator.hasNext()) {
                    ClipboardProperty propElement = (ClipboardProperty) propIterator.next();
                    if (propElement.getMode() == 's' && !"pxObjClass".equals(propElement.getName())) {
                        resultPage.putString(propElement.getName(), propElement.getStringValue());
                    }
                }

            }
        }
    }

    /**
     * For a property in a page, this creates a transient property that
     * describes the forward reference it has to a page. If the property has
     * back link information then that is streamed instead.
     * 
     * @param aContainingPage
     *            The page in which this property resides.
     * @param aProp
     *            The clipboard property.
     * @param aIsPassivation
     *            Indicates whether a passivation encoding operation is being
     *            processed.
     * @param aPageEntry
     *            A container for the property list that will be written out to
     *            the stream.
     */
    private static void serializeLink(ClipboardPage aContainingPage, ClipboardPropertyAPI aProp, RefPropSerializationVersions aUseSerializationVersion, boolean aIsPassivation,
            DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        // Chooses one of three shapes for a single property. A property with back references gets
        // a per-property back-link entry. A scalar with a forward reference gets a referrer entry
        // marked "true" with the full link. A scalar without a reference gets "false" entries only
        // when auto-populate is on and it carries source-page keys, runtime params or runtime
        // keys. Page-mode properties without back references add nothing.
        ClipboardPage refPage = null;
        if (aProp.hasBackReference()) {
            // We will use a single property to capture all the back-reference
            // information for a property
            serializeAllBackwardPageToPageLinks(aContainingPage, aProp, aUseSerializationVersion, aIsPassivation, aPageEntry);
        } else {
            char theMode = aProp.checkMode();
            if (PropertyInfoBase.isModePage(theMode)) {
                // Page property: nothing to do here
            } else if (aProp.hasReference()) {
                // Create a separate page in which we can capture the main reference data from the link.
                refPage = aContainingPage.getPage(StringUtils.concat(0, ".", sStreamedReferenceNonPageReferrerProperties, "(<APPEND>)"));
                ReferencePropertyLink.I forwardLink = aProp.getForwardReference();
                refPage.putString(sStreamedReferenceNonPageIsReference, "true");
                refPage.putString(sStreamedReferenceNonPageReferrerName, aProp.getReference(aContainingPage)); // Set the subject property's
                                                                                                              // reference
                refPage.putString(sStreamedReferenceNonPageSourcePageName, forwardLink.getSourcePageName());
                // The referrer level count and the source property index are stored as text and
                // read back with getInteger.
                refPage.putString(sStreamedReferenceNonPageReferrerIndex, Integer.toString(forwardLink.getNumLevelsFromRefPropToParent()));
                refPage.putString(sStreamedReferenceNonPageSourceReference, forwardLink.getSourcePropertyReference());
                refPage.putString(sStreamedReferenceNonPageTargetPageName, forwardLink.getReferencePageName());
                refPage.putString(sStreamedReferenceNonPageTargetReference, forwardLink.getReferencePropertyReference());
                refPage.putString(sStreamedReferenceNonPageSourcePropertyIndex, Integer.toString(forwardLink.getNumLevelsFromSourcePropToParent()));
                refPage.putString(sStreamedReferenceNonPageIsReferringTopLevelPage, Boolean.toString(forwardLink.isReferringATopLevelPage()));
                // Source-page keys are copied only when auto-populate is on. The reference-page
                // keys written next are copied regardless.
                if (ClipboardSettings.gEnableAutoPopulate) {
                    // Copy any AutoPopulate "keys"
                    StringMap keyMap = forwardLink.getKeysForSourcePage();
                    if (keyMap != null) {
                        Iterator<String> keyIter = keyMap.keySet().iterator();
                        while (keyIter.hasNext()) {
                            String key = keyIter.next();
                            String val = keyMap.getString(key);
                            refPage.putString("." + sStreamedNonPageReferrerAutoPopulateMap + APPEND + sStreamedAutoPopulateKey, key);
                            refPage.putString("." + sStreamedNonPageReferrerAutoPopulateMap + LAST + sStreamedAutoPopulateVal, val);
                        } // end while
                    } // end if AutoPopulate map != null
                }
                writeKeyToSerializingPage(refPage, forwardLink);
            } else { // property has no reference of any sort
                if (ClipboardSettings.gEnableAutoPopulate) {
                    ReferencePropertyLink.I forwardLink = aProp.getForwardReference();
                    if (forwardLink != null && forwardLink.getKeysForSourcePage() != null && !forwardLink.getKeysForSourcePage().isEmpty()) {

                        // Not a reference: the entry records the property and its source-page
                        // keys, so that deserializeLink can set them as runtime params.
                        refPage = aContainingPage.getPage(StringUtils.concat(0, ".", sStreamedReferenceNonPageReferrerProperties, "(<APPEND>)"));
                        // Note: this is not a reference, it just points back to its own page's params
                        // Store the referrer and its page's keys.
                        refPage.putString(sStreamedReferenceNonPageIsReference, "false");
                        refPage.putString(sStreamedReferenceNonPageReferrerName, aProp.getReference(aContainingPage));
                        // List applicable keys
                        StringMap keyMap = forwardLink.getKeysForSourcePage();
                        if (keyMap != null) {
                            Iterator<String> keyIter = keyMap.keySet().iterator();
                            while (keyIter.hasNext()) {
                                String key = keyIter.next();
                                String val = keyMap.getString(key);
                                refPage.putString("." + sStreamedNonPageReferrerAutoPopulateMap + APPEND + sStreamedAutoPopulateKey, key);
                                refPage.putString("." + sStreamedNonPageReferrerAutoPopulateMap + LAST + sStreamedAutoPopulateVal, val);
                            } // end while
                        } // end if != null

                    } else if (aProp instanceof ClipboardPropertyBase) {
                        // Runtime params are stored under a different list name, so the reader can
                        // keep them apart from source-page keys.
                        if (((ClipboardPropertyBase) aProp).getRuntimeDataObjectParams() != null) {
                            refPage = aContainingPage.getPage(StringUtils.concat(0, ".", sStreamedReferenceNonPageReferrerProperties, "(<APPEND>)"));

                            refPage.putString(sStreamedReferenceNonPageIsReference, "false");
                            refPage.putString(sStreamedReferenceNonPageReferrerName, aProp.getReference(aContainingPage)); // Set the subject property's
                                                                                                                          // reference

                            StringMap keyMap = ((ClipboardPropertyBase) aProp).getRuntimeDataObjectParams();
                            if (keyMap != null) {
                                Iterator<String> keyIter = keyMap.keySet().iterator();
                                while (keyIter.hasNext()) {
                                    String key = keyIter.next();
                                    String val = keyMap.getString(key);
                                    refPage.putString("." + sStreamedNonPageAutoPopulateDataObjectParamMap + APPEND + sStreamedAutoPopulateKey , key);
                                    refPage.putString("." + sStreamedNonPageAutoPopulateDataObjectParamMap + LAST + sStreamedAutoPopulateVal, val);
                                } // end while
                            } // end != null

                        }
                    }
                    // Checked independently of the branches above. A property with both params and
                    // runtime keys therefore gets two separate "false" entries, and refPage then
                    // refers to the second one.
                    if (aProp instanceof ClipboardPropertyBase) {
                        if (((ClipboardPropertyBase) aProp).getRuntimeDataObjectKeys() != null) {
                            refPage = aContainingPage.getPage(StringUtils.concat(0, ".", sStreamedReferenceNonPageReferrerProperties, "(<APPEND>)"));

                            refPage.putString(sStreamedReferenceNonPageIsReference, "false");
                            refPage.putString(sStreamedReferenceNonPageReferrerName, aProp.getReference(aContainingPage)); // Set the subject property's
                                                                                                                          // reference

                            StringMap keyMap = ((ClipboardPropertyBase) aProp).getRuntimeDataObjectKeys();
                            if (keyMap != null) {
                                Iterator<String> keyIter = keyMap.keySet().iterator();
                                while (keyIter.hasNext()) {
                                    String key = keyIter.next();
                                    String val = keyMap.getString(key);
                                    refPage.putString("." + sStreamedNonPageAutoPopulateKeyMap + APPEND + sStreamedAutoPopulateKey, key);
                                    refPage.putString("." + sStreamedNonPageAutoPopulateKeyMap + LAST + sStreamedAutoPopulateVal, val);
                                } // end while
                            } // end != null
                        }
                    }
                }
            }
        }
        // The holding list is reached through refPage's parent chain and registered in the page
        // entry.
        if (refPage != null && aPageEntry != null) {
            if (aPageEntry.mLinkSerializationProperties == null) {
                aPageEntry.mLinkSerializationProperties = new LinkedList<>();
            }
            aPageEntry.mLinkSerializationProperties.add(refPage.getParentProperty().getParentProperty());
            aPageEntry.mReferencePropertiesMarker = true;
        }
    }

    /**
     * Writes reference-page keys onto the referrer entry without registering anything in a page
     * entry.
     */
    private static void writeKeyToSerializingPage(ClipboardPage refPage, ReferencePropertyLink.I forwardLink) {
        StringMap keyMapForReferencePage = forwardLink.getKeysForReferencePage();
        if (keyMapForReferencePage != null) {
            writeKeysAfterReadingFromReferenceLink(refPage, keyMapForReferencePage);
        } // end keys != null
    }

    /**
     * Like writeKeyToSerializingPage, but it also registers the params list as a child-entry
     * holding property when at least one non-blank key was written.
     */
    private static void writeKeysToSerializingPage_addChildEntry(ClipboardPage aContainingPage, DirectStreamEncoderV7.PageSection.PageEntry aPageEntry, ReferencePropertyLink.I aLink) {
        StringMap keyMapForReferencePage = aLink.getKeysForReferencePage();
        if (keyMapForReferencePage != null) {
            boolean iAddedForReferencePage = writeKeysAfterReadingFromReferenceLink(aContainingPage, keyMapForReferencePage);
            if (iAddedForReferencePage && aPageEntry != null) {
                if (aPageEntry.mChildEntryLinkSerializationProperties == null) {
                    aPageEntry.mChildEntryLinkSerializationProperties = new LinkedList<>();
                }
                aPageEntry.mChildEntryLinkSerializationProperties.add(aContainingPage.getIfPresent(sStreamedReferencePageParamsMap, true));
            }
        } // end keys != null
    }

    /**
     * Appends one key/value entry per non-blank key and returns whether any entry was written.
     * Null arguments write nothing and return false. Example: keys "id" mapped to "7" and " "
     * mapped to "x" write one entry and return true.
     */
    private static boolean writeKeysAfterReadingFromReferenceLink(ClipboardPage aContainingPage, StringMap aKeyMapForReferencePage) {
        // Add auth param keys
        boolean iAddedForReferencePage = false;
        String keyForReferencePage;
        if (aContainingPage != null && aKeyMapForReferencePage != null) {
            Iterator<String> keyIterForReferencePage = aKeyMapForReferencePage.keySet().iterator();
            while (keyIterForReferencePage.hasNext()) {
                keyForReferencePage = keyIterForReferencePage.next();
                String valForReferencePage = aKeyMapForReferencePage.getString(keyForReferencePage);
                if (keyForReferencePage != null && keyForReferencePage.trim().length() > 0) {
                    aContainingPage.putString("." + sStreamedReferencePageParamsMap + APPEND + sStreamedReferencePageParamsMapKey, keyForReferencePage);
                    aContainingPage.putString("." + sStreamedReferencePageParamsMap + LAST + sStreamedReferencePageParamsMapVal, valForReferencePage);
                    iAddedForReferencePage = true;
                }
            } // end while
        } // end != null and
        return iAddedForReferencePage;
    }

    /**
     * Writes back links that target the page itself into two lists on the page: delimited link
     * strings and a parallel keys list. The keys list is removed again when no link carried
     * reference-page keys.
     */
    private static void serializeAllBackwardLinksToTopLevelPage(ClipboardPage aContainingPage, RefPropSerializationVersions aUseSerializationVersion, DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        if (!((ClipboardPageAPI) aContainingPage).hasBackReferences()) {
            return;
        }
        // Create the property in which we will collect all the backward link information from all of the property's referred to pages.
        ClipboardProperty refList = aContainingPage.getProperty(sStreamedReferenceTopLevelPageBackLinks);
        // Both lists are registered in the page entry before they are filled.
        ClipboardProperty refPageKeysList = aContainingPage.getProperty(sStreamedReferenceTopLevelPageBackLinkKeys);
        if (aPageEntry != null) {
            if (aPageEntry.mLinkSerializationProperties == null) {
                aPageEntry.mLinkSerializationProperties = new LinkedList<>();
            }
            aPageEntry.mLinkSerializationProperties.add(refList);
            aPageEntry.mLinkSerializationProperties.add(refPageKeysList);
        }
        // Entry codes set the list types: the back-link list uses "lTN", and the keys list uses
        // the default code for mode 'L'.
        refList.setEntryCode("lTN");
        refPageKeysList.setEntryCode(PropertyInfoBase.getDefaultEntryCode('L'));

        // The debug context pushed here is reset in the finally block whether or not it was
        // pushed.
        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
            ReferencePropertyLink.oSerializeOperationsLog.push("Serializing backward references for top-level page " + aContainingPage.getName() + " using version " + aUseSerializationVersion);
        }
        try {
            // go through all back references
            boolean isReferencePageKeysListRequired = false;
            Set<ReferencePropertyLink.I> backLinksCopy = ((ClipboardPageBase) aContainingPage).getBackReferenceInformation(true);
            for (Iterator<ReferencePropertyLink.I> backLinkCopyIterator = backLinksCopy.iterator(); backLinkCopyIterator.hasNext();) {
                ReferencePropertyLink.I backLink = backLinkCopyIterator.next();
                ClipboardPropertyAPI refProp = (ClipboardPropertyAPI) backLink.getReferenceProperty(aContainingPage);
                // Links whose reference property is transient are skipped; unlike the per-property
                // variant, passivation does not override this.
                if (refProp != null && refProp.isDefinedAsTransient()) {
                    continue;
                }
                if (backLink.getKeysForReferencePage() != null && !backLink.getKeysForReferencePage().isEmpty()) {
                    isReferencePageKeysListRequired = true;
                }
                // In version 2, each call adds one string and, through getPageValue(-1), one keys
                // entry, so entry j of both lists belongs to the same link.
                serializeOneBackwardPageToPageReferenceLink(backLink, refList, refPageKeysList, aUseSerializationVersion);
            }
            if (!isReferencePageKeysListRequired) {
                // the key list is not needed as there are no keys associated with the back links
                aContainingPage.remove(sStreamedReferenceTopLevelPageBackLinkKeys);
            }
        } finally {
            ReferencePropertyLink.oSerializeOperationsLog.reset();
        }
    }

    /**
     * For a property that has back-reference information, creates a transient
     * property that describes the information.
     * 
     * @param aContainingPage
     *            The page in which this property resides.
     * @param aProp
     *            The clipboard property.
     * @param aIsPassivation
     *            Indicates whether a passivation encoding operation is being
     *            processed.
     * @param aPageEntry
     *            A container for the property list that will be written out to
     *            the stream.
     */
    private static void serializeAllBackwardPageToPageLinks(ClipboardPage aContainingPage, ClipboardPropertyAPI aProp, RefPropSerializationVersions aUseSerializationVersion, boolean aIsPassivation,
            DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        // Builds the per-property back-link entry in the chosen serialization version. It fills
        // that entry with one record for each back link that passes the transient check.
        ClipboardProperty refList = null;
        ClipboardProperty refPageKeysList = null;

        ClipboardPage refPage = null;
        // Version 2: a new entry in pzRSP names the property and holds both the string list and
        // its parallel keys list. The whole pzRSP list and the keys list are registered in the
        // page entry.
        if (aUseSerializationVersion == RefPropSerializationVersions.Two) {
            ClipboardProperty refListProp = aContainingPage.getProperty(sV2StreamedReferenceSourceProperties);

            refPage = (ClipboardPageBase) refListProp.getPageValue(-1);

            ((ClipboardPageBase) refPage).putStringOverride(sV2StreamedReferenceSourcePropertyName, aProp.getReference(aContainingPage), true, false, false, true);

            // Create the property in which we will collect all the backward link information from all of the property's referred to pages.
            refList = refPage.getProperty(sV2StreamedReferenceBackLinks);
            // create property in which we will collect ref page params from back reference links on this page
            refPageKeysList = refPage.getProperty(sV2StreamedReferenceBackLinkRefPageKeys);
            if (aPageEntry != null) {
                if (aPageEntry.mLinkSerializationProperties == null) {
                    aPageEntry.mLinkSerializationProperties = new LinkedList<>();
                }
                aPageEntry.mLinkSerializationProperties.add(refListProp);
                aPageEntry.mLinkSerializationProperties.add(refPageKeysList);
            }
            refList.setEntryCode("lTN");
            refPageKeysList.setEntryCode(PropertyInfoBase.getDefaultEntryCode('L'));
        } else {
            // Version 1: a new entry in the source-properties list names the property and holds a
            // page list with one page per back link. No keys list exists in this version.
            refPage = aContainingPage.getPage(StringUtils.concat(0, ".", sV1StreamedReferenceSourceProperties, "(<APPEND>)"));
            // the reference of the source property
            refPage.putString(sV1StreamedReferenceSourcePropertyName, aProp.getReference(aContainingPage));
            refList = refPage.getProperty(sV1StreamedReferenceBackLinks);
            if (aPageEntry != null) {
                if (aPageEntry.mLinkSerializationProperties == null) {
                    aPageEntry.mLinkSerializationProperties = new LinkedList<>();
                }
                aPageEntry.mLinkSerializationProperties.add(refPage.getParentProperty().getParentProperty());
            }
        }

        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
           ReferencePropertyLink.oSerializeOperationsLog.push("Serializing backward references for property " +
                   aProp.getReference(aContainingPage) +
                   " using version " + aUseSerializationVersion);
        }
        try {
            // go through all back references
            boolean isReferencePageKeysListRequired = false;
            Set<ReferencePropertyLink.I> backLinksCopy = ((ClipboardPropertyBase) aProp).getValidBackReferences(true);
            for (Iterator<ReferencePropertyLink.I> backLinkCopyIterator = backLinksCopy.iterator(); backLinkCopyIterator.hasNext();) {
               ReferencePropertyLink.I backLink = backLinkCopyIterator.next();
               ClipboardPropertyAPI refProp = (ClipboardPropertyAPI) backLink.getReferenceProperty(aProp);
               // Outside passivation, links whose reference property is transient are left out.
               if (!aIsPassivation && refProp != null && refProp.isDefinedAsTransient()) {
                   continue;
               }
               if (refList == null) { // create it now
                  if (aUseSerializationVersion == RefPropSerializationVersions.Two) {
                      ClipboardProperty refListProp = aContainingPage.getProperty(sV2StreamedReferenceSourceProperties);
                      refPage = (ClipboardPageBase) refListProp.getPageValue(-1);
                      ((ClipboardPageBase) refPage).putStringOverride(sV2StreamedReferenceSourcePropertyName, aProp.getReference(aContainingPage), true, false, false, true);
                      refList = refPage.getProperty(sV2StreamedReferenceBackLinks);
                      refList.setEntryCode("lTN");
                      // create property in which we will collect ref page params from back reference links on this page
                      refPageKeysList = refPage.getProperty(sV2StreamedReferenceBackLinkRefPageKeys);
                      refPageKeysList.setEntryCode(PropertyInfoBase.getDefaultEntryCode('L'));
                  } else {
                      refPage = aContainingPage.getPage(StringUtils.concat(0, ".", sV1StreamedReferenceSourceProperties, "(<APPEND>)"));
                      // the reference of the source property
                      refPage.putString(sV1StreamedReferenceSourcePropertyName, aProp.getReference(aContainingPage));
                      refList = refPage.getProperty(sV1StreamedReferenceBackLinks);
                  }
               }
               if (backLink.getKeysForReferencePage() != null && !backLink.getKeysForReferencePage().isEmpty()) {
                   isReferencePageKeysListRequired = true;
               }
               serializeOneBackwardPageToPageReferenceLink(backLink, refList, refPageKeysList, aUseSerializationVersion);
            }
            // An unused keys list is removed only in version 2, the only version that creates one.
            if (!isReferencePageKeysListRequired && aUseSerializationVersion == RefPropSerializationVersions.Two) {
                refPage.remove(sV2StreamedReferenceBackLinkRefPageKeys);
            }
        } finally {
           ReferencePropertyLink.oSerializeOperationsLog.reset();
        }
    }

    /**
     * Records one back link. Version 2 packs seven fields into one string: source-to-parent
     * levels, reference property reference, source page name, ref-to-parent levels, reference page
     * name, source property reference, and the top-level flag. Null texts are written as empty.
     * addBackLinksToSource reads the fields in the same order. Example:
     * 1=.Customer=MyPage=-1=D_Cust=.CustID=true.
     */
    private static void serializeOneBackwardPageToPageReferenceLink(ReferencePropertyLink.I aLink, ClipboardProperty aContainingList, ClipboardProperty aRefPageKeysList,
            RefPropSerializationVersions aUseSerializationVersion) {
        String debugInfo = null;
        if (aUseSerializationVersion == RefPropSerializationVersions.Two) {
            StringBuilder buff = StringBuilderFactory.acquire();
            // The last field is a boolean and is never empty, so splitting keeps interior empty
            // fields and yields seven parts, provided no text field contains the delimiter.
            buff.append(Integer.toString(aLink.getNumLevelsFromSourcePropToParent())).append(sV2StreamedReferenceDelimiter)
                    .append(aLink.getReferencePropertyReference() != null ? aLink.getReferencePropertyReference() : "").append(sV2StreamedReferenceDelimiter)
                    .append(aLink.getSourcePageName() != null ? aLink.getSourcePageName() : "").append(sV2StreamedReferenceDelimiter)
                    .append(aLink.getNumLevelsFromRefPropToParent()).append(sV2StreamedReferenceDelimiter)
                    .append(aLink.getReferencePageName() != null ? aLink.getReferencePageName() : "").append(sV2StreamedReferenceDelimiter)
                    .append(aLink.getSourcePropertyReference() != null ? aLink.getSourcePropertyReference() : "").append(sV2StreamedReferenceDelimiter)
                    .append(aLink.isReferringATopLevelPage());

            String delimitedLink = StringBuilderFactory.exchangeForString(buff);
            aContainingList.add(delimitedLink);
            // A keys entry is added even when the link has no reference-page keys, so the keys
            // list stays index-aligned with the string list.
            ClipboardPage backLinkPage = aRefPageKeysList.getPageValue(-1);
            writeKeysAfterReadingFromReferenceLink(backLinkPage, aLink.getKeysForReferencePage());
            if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
                debugInfo = StringUtils.concat(0, "(", Integer.valueOf(aContainingList.size()), ")='", delimitedLink, "'");
            }
        } else {
            // Version 1 adds one page per back link carrying only three fields; the other link
            // fields are not streamed and read back as defaults.
            ClipboardPage backLinkPage = aContainingList.getPageValue(-1);
            backLinkPage.putString(sV1StreamedReferenceSourcePropertyIndex, Integer.toString(aLink.getNumLevelsFromSourcePropToParent()));
            backLinkPage.putString(sV1StreamedReferenceSourcePropertyString, aLink.getReferencePropertyReference());
            backLinkPage.putString(sV1StreamedReferenceSourcePageNameString, aLink.getSourcePageName());

            if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
                debugInfo = StringUtils.concat(0, "(", Integer.valueOf(aContainingList.size()), ") has ");
                debugInfo = StringUtils.concat(0, debugInfo, sV1StreamedReferenceSourcePropertyIndex, "=", Integer.toString(aLink.getNumLevelsFromSourcePropToParent()), ", ",
                        sV1StreamedReferenceSourcePropertyString, "=", aLink.getReferencePropertyReference());
                debugInfo = StringUtils.concat(0, debugInfo, ", ", sV1StreamedReferenceSourcePageNameString, "=", aLink.getSourcePageName());
            }
        }
        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
            ReferencePropertyLink.oSerializeOperationsLog.debug(debugInfo);
        }
    }

    /**
     * Reconstruct all the backward PageToPage link information that was
     * previously streamed.
     * 
     * @param aPage
     *            The top-level page that will own both the source property and
     *            the property that is the same of the link.
     */
    private static void deserializeAllBackwardPageToPageLinks(ClipboardPage aPage) {
        // Prefers version 2 data and falls back to version 1 only when no pzRSP list exists, so a
        // page is read in one version, not both.
        ClipboardProperty listOfPropertiesWithLinks = ((ClipboardPageAPI) aPage).getIfPresent(sV2StreamedReferenceSourceProperties, true, true);
        RefPropSerializationVersions thisPagesRefPropSerializationVersion;
        if (listOfPropertiesWithLinks != null) {
            thisPagesRefPropSerializationVersion = RefPropSerializationVersions.Two;
        } else {
            // no version 2 data, try for version 1 data
            listOfPropertiesWithLinks = ((ClipboardPageAPI) aPage).getIfPresent(sV1StreamedReferenceSourceProperties, true, true);
            thisPagesRefPropSerializationVersion = RefPropSerializationVersions.One;
        }
        if (listOfPropertiesWithLinks != null) {
           if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
              ReferencePropertyLink.oSerializeOperationsLog.push("deserializeAllBackwardPageToPageLinks (ver " + thisPagesRefPropSerializationVersion + ")");
           }
           try {
                for (int i = 1; i <= listOfPropertiesWithLinks.size(); i++) {
                    ClipboardPage propertyBackLinkPage = listOfPropertiesWithLinks.getPageValue(i);
                    String propertyName = propertyBackLinkPage.getStringIfPresent((thisPagesRefPropSerializationVersion == RefPropSerializationVersions.Two ? sV2StreamedReferenceSourcePropertyName
                            : sV1StreamedReferenceSourcePropertyName), true);
                    // Entries without a property name are skipped. For the rest, the property is
                    // fetched by name and given an empty back-reference set if it has none.
                    if (!StringUtils.isBlank(propertyName)) {
                        ClipboardObject sourceProp = (ClipboardObject) aPage.getProperty(propertyName);
                        if (((ClipboardPropertyBase) sourceProp).getmBackReferenceInformation(false) == null) {
                            ((ClipboardPropertyBase) sourceProp).setmBackReferenceInformation(new HashSet());
                        }
                        if (thisPagesRefPropSerializationVersion == RefPropSerializationVersions.Two) {
                            ClipboardProperty listOfBackLinksForThisProperty = propertyBackLinkPage.getProperty(sV2StreamedReferenceBackLinks);
                            ClipboardProperty listOfRefPageKeysForThisProperty = propertyBackLinkPage.getIfPresent(sV2StreamedReferenceBackLinkRefPageKeys);
                            // Version 2 strings and their keys are decoded by the same helper used
                            // for back links to top-level pages.
                            addBackLinksToSource(sourceProp, listOfBackLinksForThisProperty, listOfRefPageKeysForThisProperty);

                        } else {
                            ClipboardProperty listOfBackLinksForThisProperty = propertyBackLinkPage.getProperty(sV1StreamedReferenceBackLinks);
                            // go through each back link:
                            for (int j = 1; j <= listOfBackLinksForThisProperty.size(); j++) {
                                ClipboardPage backLinkPage = listOfBackLinksForThisProperty.getPageValue(j);
                                String sPageName = backLinkPage.getString(sV1StreamedReferenceSourcePageNameString, true);
                                String referencePropertyReference = backLinkPage.getString(sV1StreamedReferenceSourcePropertyString, true);
                                int distanceFromSourceToParent = backLinkPage.getInteger(sV1StreamedReferenceSourcePropertyIndex, true);
                                createBackReferenceAndAddToSourceProperty(sourceProp, sPageName, referencePropertyReference, distanceFromSourceToParent, 
                                        -3, null, null, false, null);
                            }
                        }
                    }
                }
                // The whole list is removed only after every property entry is processed.
                if (listOfPropertiesWithLinks != null) {
                    removeFromClipboard(listOfPropertiesWithLinks);
                }
            } finally {
              ReferencePropertyLink.oSerializeOperationsLog.reset();
            }
        }
    }

    /**
     * Decodes each delimited back-link string by its number of fields. One, two, three or seven
     * parts fill progressively more fields. Any other count leaves every field at its default, -3
     * or null, and still creates a link. Blank strings are only logged and skipped. Example:
     * "2=.Ref=Pg" gives source-to-parent 2, reference ".Ref" and page "Pg".
     */
    private static void addBackLinksToSource(ClipboardObject sourceProp, ClipboardProperty listOfBackLinksForThisProperty, ClipboardProperty aListOfRefPageKeysForThisProperty) {
        // go through each back link:
        for (int j = 1; j <= listOfBackLinksForThisProperty.size(); j++) {
            String backLinkString = listOfBackLinksForThisProperty.getStringValue(j);
            if (StringUtils.isBlank(backLinkString)) {
                addReferenceLogForEmptyBacklink(sourceProp, listOfBackLinksForThisProperty, j);
            } else {
                // split treats the delimiter as a regular expression. It keeps interior empty
                // fields but drops trailing empty ones, which can shorten a string whose last text
                // fields are empty.
                String[] splitBackLinkString = backLinkString.split(sV2StreamedReferenceDelimiter);
                String sourcePropRef = null;
                String sPageName = null;
                String targetReference = null;
                int distanceFromSourceToParent = -3;
                int distanceFromRefPropToParent = -3;
                String targetPageName = null;
                boolean isReferringTopLevelPage = false;
                switch (splitBackLinkString.length) {
                    // shorter forms are kept for backward compatibility
                    case 1:
                        distanceFromSourceToParent = Integer.parseInt(splitBackLinkString[0]);
                        break;
                    case 2:
                        distanceFromSourceToParent = Integer.parseInt(splitBackLinkString[0]);
                        targetReference = splitBackLinkString[1];
                        break;
                    case 3:
                        distanceFromSourceToParent = Integer.parseInt(splitBackLinkString[0]);
                        targetReference = splitBackLinkString[1];
                        sPageName = splitBackLinkString[2];
                        break;
                    case 7: {
                        distanceFromSourceToParent = Integer.parseInt(splitBackLinkString[0]);
                        targetReference = splitBackLinkString[1];
                        sPageName = splitBackLinkString[2];
                        distanceFromRefPropToParent = Integer.parseInt(splitBackLinkString[3]);
                        targetPageName = splitBackLinkString[4];
                        sourcePropRef = splitBackLinkString[5];
                        isReferringTopLevelPage = Boolean.parseBoolean(splitBackLinkString[6]);
                        break;
                    }
                    default:
                        break;
                }
                StringMap keysForReferencePage = null;
                
                // Keys entry j belongs to back-link string j; its key list is read and removed.
                // Blank strings skip their keys entry without shifting the index. A missing keys
                // list means null keys for every link.
                if (aListOfRefPageKeysForThisProperty != null) {
                    ClipboardPage backLinkPage = aListOfRefPageKeysForThisProperty.getPageValue(j);
                    keysForReferencePage = readKeysAndRemoveFromClipboard(backLinkPage, sStreamedReferencePageParamsMap,
                            sStreamedReferencePageParamsMapKey, sStreamedReferencePageParamsMapVal, true);
                }
                
                createBackReferenceAndAddToSourceProperty(sourceProp, sPageName, targetReference, distanceFromSourceToParent, distanceFromRefPropToParent, targetPageName, sourcePropRef,
                        isReferringTopLevelPage, keysForReferencePage);
            } // end isBlank
        } // end for
    }

    /**
     * Builds its message only when debug logging is on. The reference comes from whichever
     * interface sourceProp implements, property or page.
     */
    private static void addReferenceLogForEmptyBacklink(ClipboardObject sourceProp, ClipboardProperty listOfBackLinksForThisProperty, int j) {
        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
            String reference = "";
            if (sourceProp instanceof ClipboardPropertyAPI) {
                reference = ((ClipboardPropertyAPI) sourceProp).getReference();
            } else if (sourceProp instanceof ClipboardPageAPI) {
                reference = ((ClipboardPageAPI) sourceProp).getReference();
            }

            ReferencePropertyLink.oSerializeOperationsLog.debug("Skip adding backlink on " + reference + ", as string value of " + listOfBackLinksForThisProperty.getReference() + "(" + j
                    + ") is empty");
        }
    }

    /**
     * Null-tolerant wrapper that passes fixed flags to the property's own removal.
     */
    private static void removeFromClipboard(ClipboardProperty aProperty) {
        if (aProperty != null) {
            ((ClipboardPropertyBase) aProperty).removeFromClipboard(true, false, true);
        }
    }

    /**
     * Treats the literal text "null" like a blank value, so such a field read from a stream
     * becomes an empty string below.
     */
    private static boolean isBlankORNull(String aValue) {
        return StringUtils.isBlank(aValue) || "null".equals(aValue);
    }

    /**
     * Creates a new back reference from streamed data and adds it to
     * sourceProp.
     * 
     * @param sourceProp
     *            The property or page that possesses the back reference.
     * @param aPageName
     *            The name of the page on which the property can now be found.
     * @param aReferencePropertyReference
     *            The reference of the property, once you've navigated to the
     *            page.
     * @param distanceFromSourceToParent
     *            The distance from the source component to the parent of
     *            sourceProp.
     * @param distanceFromRefPropToParent
     *            The distance from the referencing component to the parent of
     *            sourceProp.
     * @param aReferencePageName
     *            The name of the page that is the target of the reference link.
     * @param sourcePropRef
     *            The reference of the property that owns the reference link.
     * @param isReferringTopLevelPage
     *            True only if the thing being referred to is a top-level page.
     * @param aKeysForReferencePage
     *            The keys for the reference page.
     */
    private static void createBackReferenceAndAddToSourceProperty(ClipboardObject sourceProp, String aPageName, String aReferencePropertyReference, int distanceFromSourceToParent,
    int distanceFromRefPropToParent, String aReferencePageName, String sourcePropRef, boolean isReferringTopLevelPage, StringMap aKeysForReferencePage) {
        // blank or "null" values become empty strings
        String pageName = isBlankORNull(aPageName) ? "" : aPageName;
        // Blank or "null" page names and references become empty strings. A missing source
        // property reference falls back to the source's own reference when sourceProp is a
        // property; for a page it stays as given.
        String referencePageName = isBlankORNull(aReferencePageName) ? "" : aReferencePageName;
        String referencePropertyReference = isBlankORNull(aReferencePropertyReference) ? "" : aReferencePropertyReference;
        // The builder receives ref-to-parent levels before source-to-parent levels. Source-page
        // keys are null for back links, and only reference-page keys are attached.
        ReferencePropertyLinkBase backLink = (ReferencePropertyLinkBase)ReferencePropertyLinkBuilder.createInstanceFromStreamData(pageName, isBlankORNull(sourcePropRef) && sourceProp instanceof ClipboardProperty ? ((ClipboardProperty) sourceProp).getReference()
                        : sourcePropRef, referencePageName, referencePropertyReference, distanceFromRefPropToParent, distanceFromSourceToParent, null, aKeysForReferencePage, isReferringTopLevelPage);

        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
            ReferencePropertyLink.oSerializeOperationsLog.debug(backLink.toString());
        }
        
        Set<ReferencePropertyLink.I> backLinks = null;

        if (sourceProp instanceof ClipboardProperty) {
            // For a property, the link is fixed to the physical property it resolves to from
            // sourceProp. It is then added to the property's back-reference set, which is created
            // if absent.
            backLink.fixToPhysicalProperty(backLink.getReferenceProperty((ClipboardProperty) sourceProp));

            backLinks = ((ClipboardPropertyBase) sourceProp).getmBackReferenceInformation(false);
            if (backLinks == null) {
                backLinks = new HashSet();
                ((ClipboardPropertyBase) sourceProp).setmBackReferenceInformation(backLinks);
            }
            backLinks.add(backLink);
        } else {
            // For a page, the link is handed to the page's own addBackLink.
            addBackLinkToPage((ClipboardPageBase) sourceProp, backLink);
        }
    }

    private static void addBackLinkToPage(ClipboardPageBase sourceProp, ReferencePropertyLinkBase backLink) {
        sourceProp.addBackLink(backLink);
    }

    /**
     * Builds the delimited string form of a forward link for streaming.
     */
    static String getDelimitedLink(ReferencePropertyLink.I aLink) {
        // Packs a forward link into six delimited fields: ref-to-parent levels, source property
        // reference, source page name, reference property reference, reference page name, and
        // source-to-parent levels. Null texts become empty. Example: -1=.Cust=MyPage=.ID=D_Cust=0.
        // deserializeOneForwardPageToPageReference splits the string back in the same order.
        String delimitedLink;

        StringBuilder buff = StringBuilderFactory.acquire();

        buff.append(aLink.getNumLevelsFromRefPropToParent()).append(sV2StreamedReferenceDelimiter)
                .append(aLink.getSourcePropertyReference() != null ? aLink.getSourcePropertyReference() : "").append(sV2StreamedReferenceDelimiter)
                .append(aLink.getSourcePageName() != null ? aLink.getSourcePageName() : "").append(sV2StreamedReferenceDelimiter)
                .append(aLink.getReferencePropertyReference() != null ? aLink.getReferencePropertyReference() : "").append(sV2StreamedReferenceDelimiter)
                .append(aLink.getReferencePageName() != null ? aLink.getReferencePageName() : "").append(sV2StreamedReferenceDelimiter)
                .append(aLink.getNumLevelsFromSourcePropToParent());

        delimitedLink = StringBuilderFactory.exchangeForString(buff);

        return delimitedLink;
    }

    /**
     * Writes out, onto a transient property of the subject page, attribute
     * information that is sufficient to later reconstruct the link represented
     * by aReferenceProperty.
     * 
     * @param aReferenceProperty
     *            The source property that contains the reference information
     *            that we wish to stream.
     * @param aContainingPage
     *            The page on which the streamed properties will be contained.
     * @param aPageEntry
     *            The object representing the property entry for the containing
     *            page in the stream.
     */
    private static void serializeOneForwardPageToPageReferenceLink(ClipboardPropertyImpl aReferenceProperty, ClipboardPage aContainingPage, RefPropSerializationVersions aUseSerializationVersion,
            DirectStreamEncoderV7.PageSection.PageEntry aPageEntry) {
        // Writes one forward link onto the internal page built by getPageValueForStream. Version 2
        // writes the delimited link string, a top-level flag, source-page keys and reference-page
        // keys. For links where isThisNewGenAutoPopulateLink is true, it also writes the
        // data-object params and keys as Java objects. Version 1 writes four separate fields.
        ReferencePropertyLink.I aLink = aReferenceProperty.getmReferenceInformation();
        aLink.getSource(aReferenceProperty, true, true);

        String debugInfo = null;
        if (aUseSerializationVersion == RefPropSerializationVersions.Two) {
            ReferencePropertyLink.I aLinkImpl = aLink;

            String delimitedLink = getDelimitedLink(aLink);
            ((ClipboardPageBase) aContainingPage).putStringOverride(sV2StreamedReferenceForwardLink, delimitedLink, true, false, false, true);
            ((ClipboardPageBase) aContainingPage).putStringOverride(sV2StreamedReferenceIsReferringATopLevelPage,
                    (aLinkImpl.isReferringATopLevelPage() ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), true, false, false, true);

            // Copy the keys associated with the source page and add it to the clipboard
            StringMap keyMap = aLink.getKeysForSourcePage();
            if (keyMap != null) {
                Iterator<String> keyIter = keyMap.keySet().iterator();
                boolean iAdded = false;
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    String val = keyMap.getString(key);

                    // Blank keys are dropped, so a key map holding only blank keys creates no list
                    // and registers nothing.
                    if (key != null && key.trim().length() > 0) {
                        aContainingPage.putString("." + sV2StreamedReferenceAutoPopulatedKeys + APPEND + sStreamedAutoPopulateKey, key);
                        aContainingPage.putString("." + sV2StreamedReferenceAutoPopulatedKeys + LAST + sStreamedAutoPopulateVal, val);

                        iAdded = true;
                    }
                } // end while
                if (iAdded && aPageEntry != null) {
                    if (aPageEntry.mChildEntryLinkSerializationProperties == null) {
                        aPageEntry.mChildEntryLinkSerializationProperties = new LinkedList<>();
                    }
                    aPageEntry.mChildEntryLinkSerializationProperties.add(aContainingPage.getIfPresent(sV2StreamedReferenceAutoPopulatedKeys, true));
                }
            } // end keys != null

            writeKeysToSerializingPage_addChildEntry(aContainingPage, aPageEntry, aLink);

            // if forward link was based on data pages, we must serialize them too:
            if (aLinkImpl.isThisNewGenAutoPopulateLink()) {
                Map dataObjectParams = aReferenceProperty.getDataobjectParams();
                Map dataObjectKeys = aReferenceProperty.getmDataObjectKeys();

                ((ClipboardPageBase) aContainingPage).putObject(sV2StreamedReferenceDataObjectParams, dataObjectParams);
                ((ClipboardPageBase) aContainingPage).putObject(sV2StreamedReferenceDataObjectKeys, dataObjectKeys);

                ClipboardPropertyAPI dataObjectParamProp = ((ClipboardPropertyAPI) aContainingPage.getIfPresent(sV2StreamedReferenceDataObjectParams, true));
                logErrorWhenJavaPropertyModeIsWrong(dataObjectParamProp, sV2StreamedReferenceDataObjectParams);
                ClipboardPropertyAPI dataObjectKeysProp = ((ClipboardPropertyAPI) aContainingPage.getIfPresent(sV2StreamedReferenceDataObjectKeys, true));
                logErrorWhenJavaPropertyModeIsWrong(dataObjectKeysProp, sV2StreamedReferenceDataObjectKeys);

                if (aPageEntry != null) {
                    if (aPageEntry.mChildEntryLinkSerializationProperties == null) {
                        aPageEntry.mChildEntryLinkSerializationProperties = new LinkedList<>();
                    }
                    aPageEntry.mChildEntryLinkSerializationProperties.add(aContainingPage.getIfPresent(sV2StreamedReferenceDataObjectParams, true));
                    aPageEntry.mChildEntryLinkSerializationProperties.add(aContainingPage.getIfPresent(sV2StreamedReferenceDataObjectKeys, true));
                }
            } // end isThisNewGenAutoPopulateLink()

            if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
                debugInfo = StringUtils.concat(0, sV2StreamedReferenceForwardLink, "='", delimitedLink, "'");
            }

            // Marks the page entry as carrying child-entry link data whenever the version 2 path
            // runs, even if only the link string was written.
            if (aPageEntry != null) {
                aPageEntry.mChildEntryReferencePropertiesMarker = true;
            }
        } else {
            // Version 1 stores the reference property reference in the field named by
            // sV1StreamedReferenceSourcePropertyString, and the source property reference in the
            // one named by sV1StreamedReferencePropertyString. The reader maps them back the same
            // way.
            aContainingPage.putString(sV1StreamedReferenceSourcePropertyString, aLink.getReferencePropertyReference());
            aContainingPage.getProperty(sV1StreamedReferencePropertyIndex).setValue(aLink.getNumLevelsFromRefPropToParent());
            aContainingPage.putString(sV1StreamedReferencePropertyString, (aLink.getSourcePropertyReference() != null ? aLink.getSourcePropertyReference() : ""));
            aContainingPage.putString(sV1StreamedReferencePageNameString, (aLink.getSourcePageName() != null ? aLink.getSourcePageName() : ""));

            if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
                debugInfo = StringUtils.concat(0, sV1StreamedReferencePropertyIndex, "=", Integer.valueOf(aLink.getNumLevelsFromRefPropToParent()), ", ");
                debugInfo = StringUtils.concat(0, debugInfo, sV1StreamedReferencePropertyString, "=", (aLink.getSourcePropertyReference() != null ? aLink.getSourcePropertyReference() : ""), ", ",
                        sV1StreamedReferencePageNameString, "=", (aLink.getSourcePageName() != null ? aLink.getSourcePageName() : ""));
            }
        }

        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
            ReferencePropertyLink.oSerializeOperationsLog.debug("ser. fwd ref prop (ver " + aUseSerializationVersion + ")" + " on " + aContainingPage.getReference() + ": " + debugInfo);
        }
    }

    /**
     * Logs with a fresh exception so the log shows the calling stack; the property and its value
     * are left as they are.
     */
    private static void logErrorWhenJavaPropertyModeIsWrong(ClipboardPropertyAPI javaProperty, String propertyName) {
        char theMode = javaProperty.checkMode();
        if(theMode != '?' && theMode!= 'J'){
            oLogWME.error("This Error should never occur. Mode of java object can be either unknown or java object. Here mode is : '" + theMode + "', For property : " + propertyName + ". Please contact team Honeybees with the stack : ", new Exception());
        }      
    }
    
    /**
     * Returns a value only when the page is a ClipboardPageImpl whose backing property stream
     * contains the reference. A value set on the page but absent from the stream, or any other
     * page type, gives null. The version 2 and version 1 checks below therefore depend on what was
     * streamed.
     */
    static String getStringFromStream(ClipboardPage page, String reference) {
        if(page instanceof ClipboardPageImpl) {
            ClipboardPageImpl cpImpl = (ClipboardPageImpl)page;
            StorageStream stream = cpImpl.getPropertyStream();
            if(stream != null && stream.contains(reference)) {
                return ((ClipboardPageAPI)page).getRawString(reference, true);
            }
        }
        return null;
    }
    /**
     * A direct stream helper method.
     * 
     * Builds the property reference information from information as serialized
     * to the stream.
     * 
     * @param aReferenceProperty
     *            The property that has the links to be deserialized.
     * @param curPageValue
     *            The stream page that possesses the reference property's link
     *            information.
     * @param aParams
     *            Keys used when the stream holds none.
     * @return The link, or null if the page holds no link information.
     */
    static ReferencePropertyLink.I deserializeOneForwardPageToPageReference(ClipboardPropertyImpl aReferenceProperty, ClipboardPage curPageValue, StringMap aParams) {
        // Rebuilds a forward link from the internal page of a streamed page property, then removes
        // the holding properties. A forward-link string means version 2. Without one, a version 1
        // source reference is required, and its absence returns null because there is no link.
        RefPropSerializationVersions thisPagesRefPropSerializationVersion;

        int numLevelsFromRefPropToParent;
        String sourceReference;
        String targetReference = null;
        String sourcePageName = null;
        String targetPageName = null;
        int numLevelsFromSrcPropToParent = -3;

        String refValue = getStringFromStream(curPageValue, sV2StreamedReferenceForwardLink);
        if (refValue != null) {
            
            thisPagesRefPropSerializationVersion = RefPropSerializationVersions.Two;
            if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
                ReferencePropertyLink.oSerializeOperationsLog.debug("deser. fwd ref prop (ver " + thisPagesRefPropSerializationVersion + "): " + curPageValue.getReference() + "='" + refValue
                        + "'");
            }

            // Fields 0 and 1 are read unconditionally, and the switch fills more fields for three
            // to six parts. With two parts, the page names and the target reference stay null.
            // Example: "-1=.Cust=MyPage=.ID=D_Cust=0" has six parts and fills every field.
            String[] splitLinkString = refValue.split(sV2StreamedReferenceDelimiter);
            // Reverse of getDelimitedLink
            numLevelsFromRefPropToParent = Integer.parseInt(splitLinkString[0]);
            sourceReference = splitLinkString[1];
            switch (splitLinkString.length) {
            case 3:
                sourcePageName = splitLinkString[2];
                break;
            case 4:
                targetReference = splitLinkString[3];
                sourcePageName = splitLinkString[2];
                break;
            case 5:
                targetPageName = splitLinkString[4];
                targetReference = splitLinkString[3];
                sourcePageName = splitLinkString[2];
                break;
            case 6:
                numLevelsFromSrcPropToParent = Integer.parseInt(splitLinkString[5]);
                targetPageName = splitLinkString[4];
                targetReference = splitLinkString[3];
                sourcePageName = splitLinkString[2];
                break;
            }

        } else {
            // "Version 1"
            thisPagesRefPropSerializationVersion = RefPropSerializationVersions.One;

            sourceReference = getStringFromStream(curPageValue, sV1StreamedReferencePropertyString);
            if (sourceReference == null) {
                return null;
            }
            targetReference = getStringFromStream(curPageValue, sV1StreamedReferenceSourcePropertyString);

            numLevelsFromRefPropToParent = curPageValue.getInteger(sV1StreamedReferencePropertyIndex);
            sourcePageName = getStringFromStream(curPageValue, sV1StreamedReferencePageNameString);
        }

        // Streamed source-page keys take precedence. aParams is copied into a new map only when
        // the stream had no keys or an empty list, so the caller's map is not the one attached to
        // the link.
        StringMap keys = readKeys(curPageValue);
        if (aParams != null && aParams.size() > 0) {
            if (keys == null || keys.size() == 0) {
                keys = new HashStringMap();
                keys.putAll(aParams);
            }
        }

        // Starts true but becomes false unless the streamed hint is "true", ignoring case. A
        // missing hint, as in version 1 data, therefore means not top-level.
        boolean isReferringATopLevelPage = true;

        String topLevelPageHint = getStringFromStream(curPageValue, sV2StreamedReferenceIsReferringATopLevelPage);
        if (!Boolean.TRUE.toString().equalsIgnoreCase(topLevelPageHint)) {
            isReferringATopLevelPage = false;
        }

        // Runs before removePropsFromClipboard, which deletes the data-object properties read
        // here.
        setDataObjectParamsAndKeys(aReferenceProperty, curPageValue, isReferringATopLevelPage);

        // Reference-page keys are read with removal turned off.
        StringMap keysForReferencePage = readKeysAndRemoveFromClipboard(curPageValue, sStreamedReferencePageParamsMap,
                                                                        sStreamedReferencePageParamsMapKey, sStreamedReferencePageParamsMapVal, false);
       
       ReferencePropertyLink.I referencePropertyLink = ReferencePropertyLinkBuilder.createInstanceFromStreamData(sourcePageName, sourceReference, targetPageName, targetReference, 
                            numLevelsFromRefPropToParent, numLevelsFromSrcPropToParent, keys, keysForReferencePage, isReferringATopLevelPage);

        if (ReferencePropertyLink.oSerializeOperationsLog.isDebugEnabled()) {
            ReferencePropertyLink.oSerializeOperationsLog.debug("deser. fwd ref prop (ver " + thisPagesRefPropSerializationVersion + "): " + referencePropertyLink);
        }
        // Deletes the forward-link string, the top-level hint, the version 1 fields, the
        // data-object params and keys, and the auto-populate key list from the page, whichever are
        // present.
        removePropsFromClipboard(curPageValue);
        
        return referencePropertyLink;
    }

    /**
     * Only links to a top-level page restore data-object params and keys; otherwise params are
     * cleared and keys are left as they were. With the skip logger at debug level, a value whose
     * holding property has a wrong mode is set to null instead of being read.
     */
    private static void setDataObjectParamsAndKeys(ClipboardPropertyImpl aReferenceProperty, ClipboardPage aFromPage, boolean isReferringATopLevelPage) {
        if (isReferringATopLevelPage) {
            if(oLogWMESkip.isDebugEnabled()){
                ClipboardPropertyAPI dataObjectParamProp = ((ClipboardPropertyAPI) aFromPage.getIfPresent(sV2StreamedReferenceDataObjectParams, true));
                if(isJavaPropertyModeWrong(dataObjectParamProp, sV2StreamedReferenceDataObjectParams)){
                    aReferenceProperty.setDataObjectParams(null);
                }
                else{
                    aReferenceProperty.setDataObjectParams((Map) ((ClipboardPageAPI) aFromPage).getObject(sV2StreamedReferenceDataObjectParams));
                }

                ClipboardPropertyAPI dataObjectKeysProp = ((ClipboardPropertyAPI) aFromPage.getIfPresent(sV2StreamedReferenceDataObjectKeys, true));
                if(isJavaPropertyModeWrong(dataObjectKeysProp, sV2StreamedReferenceDataObjectKeys)){
                    aReferenceProperty.setmDataObjectKeys(null);
                }
                else{
                    aReferenceProperty.setmDataObjectKeys((Map) ((ClipboardPageAPI) aFromPage).getObject(sV2StreamedReferenceDataObjectKeys));
                }
            }
            else {
              aReferenceProperty.setDataObjectParams((Map) ((ClipboardPageAPI) aFromPage).getObject(sV2StreamedReferenceDataObjectParams));
              aReferenceProperty.setmDataObjectKeys((Map) ((ClipboardPageAPI) aFromPage).getObject(sV2StreamedReferenceDataObjectKeys));
            }
        } else {
            aReferenceProperty.setDataObjectParams(null);
            // Ignoring the Map for Keys here
        }
    }
        
    /**
     * Wrong means any mode other than '?' or 'J'. The skip is logged at debug level on the skip
     * logger.
     */
    private static boolean isJavaPropertyModeWrong(ClipboardPropertyAPI javaProperty, String propertyName) {
        char theMode = javaProperty.checkMode();
        if(theMode != '?' && theMode!= 'J'){
            oLogWMESkip.debug("Skipping the property " + propertyName + ". As the mode is " + theMode );
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads the version 2 source-page key list into a map, skipping blank keys. It returns null
     * when the list is absent, and an empty map when the list holds only blank keys. The list is
     * not removed here.
     */
    private static StringMap readKeys(ClipboardPage curPageValue) {
        StringMap keys = null;
        // add auto populate keys
        ClipboardProperty keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent(sV2StreamedReferenceAutoPopulatedKeys, true, true);
        if (keyMap != null) {
            keys = new HashStringMap();
            for (int i = 1; i <= keyMap.size(); i++) {
                ClipboardPage page = keyMap.getPageValue(i);
                String key = page.getString(sStreamedAutoPopulateKey);
                if (key != null && key.trim().length() > 0) {
                    keys.putString(key, page.getString(sStreamedAutoPopulateVal));
                }
            }
        }
        return keys;
    }

    /**
     * Generic key-list reader: entries with blank keys are skipped, null is returned when the list
     * is absent, and the list is removed only when removeKeysFromClipboard is true.
     */
    private static StringMap readKeysAndRemoveFromClipboard(ClipboardPage aFromPage, String aMapName, String aMapKey, String aMapValue, boolean removeKeysFromClipboard) {
        StringMap keys_ForReferencePage = null;
        ClipboardProperty keyMap_ForReferencePage = ((ClipboardPageAPI) aFromPage).getIfPresent(aMapName, true, true);
        if (keyMap_ForReferencePage != null) {
            keys_ForReferencePage = new HashStringMap();
            for (int idx = 1; idx <= keyMap_ForReferencePage.size(); idx++) {
                ClipboardPage page = keyMap_ForReferencePage.getPageValue(idx);
                // keys with an empty id are not added
                String key = page.getString(aMapKey, true);
                if (key != null && key.trim().length() > 0) {
                    keys_ForReferencePage.putString(key, page.getString(aMapValue, true));
                }
            }
            if (removeKeysFromClipboard) {
                removeFromClipboard(keyMap_ForReferencePage);
            }
        }
        return keys_ForReferencePage;
    }

    /**
     * A direct stream helper method.
     * 
     * Removes the forward link serialization properties that are present in
     * the subject page.
     * 
     * @param curPageValue
     *            The page from which we want to remove the properties.
     */
    private static void removePropsFromClipboard(ClipboardPage curPageValue) {
        // All properties are looked up first and then removed, each only if present.
        ClipboardProperty refProp = curPageValue.getIfPresent(sV2StreamedReferenceForwardLink);
        ClipboardProperty refTopLevelPageProp = curPageValue.getIfPresent(sV2StreamedReferenceIsReferringATopLevelPage);
        ClipboardProperty refStringProp = curPageValue.getIfPresent(sV1StreamedReferencePropertyString) ;
        ClipboardProperty refParentIndex = curPageValue.getIfPresent(sV1StreamedReferencePropertyIndex) ;
        ClipboardProperty refPageName = curPageValue.getIfPresent(sV1StreamedReferencePageNameString);  
        ClipboardProperty dataObjectParamProp = curPageValue.getIfPresent(sV2StreamedReferenceDataObjectParams);
        ClipboardProperty autoPopulatedKeys = curPageValue.getIfPresent(sV2StreamedReferenceAutoPopulatedKeys);
        ClipboardProperty dataObjectKeys = curPageValue.getIfPresent(sV2StreamedReferenceDataObjectKeys);
        if (refProp != null) {
            removeFromClipboard(refProp);
        }
        if (refTopLevelPageProp != null) {
           removeFromClipboard(refTopLevelPageProp);
        }
        if (refStringProp != null) {
           removeFromClipboard(refStringProp);
        }
        if (refParentIndex != null) {
           removeFromClipboard(refParentIndex);
        }
        if (refPageName != null) {
           removeFromClipboard(refPageName);
        }
        if (dataObjectParamProp != null) {
            removeFromClipboard(dataObjectParamProp);
        }
        if (autoPopulatedKeys != null) {
            removeFromClipboard(autoPopulatedKeys);
        }
        if (dataObjectKeys != null) {
            removeFromClipboard(dataObjectKeys);
        }
    }

    /**
     * A direct stream helper method.
     * 
     * Removes all the link serialization properties that are present in the
     * subject page.
     * 
     * @param aPage
     *            The page from which we want to remove the properties.
     */
    static void removeLinkSerializationProperties(ClipboardPage aPage) {
        removeLinkSerializationProperties(aPage, DEFAULT_REF_PROP_SERIALIZATION_VERSION);
    }

    /**
     * Removes, whichever are present, the source-properties list of the given version, the scalar
     * referrer list, the non-reference data-object params list and the named-links list.
     */
    static void removeLinkSerializationProperties(ClipboardPage aPage, RefPropSerializationVersions aUseSerializationVersion) {
        ClipboardProperty linkProp;
        if (aUseSerializationVersion == RefPropSerializationVersions.Two) {
            linkProp = ((ClipboardPageAPI) aPage).getIfPresent(sV2StreamedReferenceSourceProperties, true, true);
        } else {
            linkProp = ((ClipboardPageAPI) aPage).getIfPresent(sV1StreamedReferenceSourceProperties, true, true);
        }
        if (linkProp != null) {
            removeFromClipboard(linkProp);
        }
        linkProp = aPage.getIfPresent(sStreamedReferenceNonPageReferrerProperties);
        if (linkProp != null) {
            removeFromClipboard(linkProp);
        }
        linkProp = aPage.getIfPresent(sStreamedNonReferenceDataObjectAutoPopulateParamMap);
        if (linkProp != null) {
            removeFromClipboard(linkProp);
        }

        ClipboardProperty listOfNamedLinks = aPage.getIfPresent(sStreamedNamedLinks);
        if (listOfNamedLinks != null) {
            removeFromClipboard(listOfNamedLinks);
        }
    }

    /**
     * Determines the default streaming version (7 unless modified by the
     * settings).
     */
    public static char getDefaultStorageVersion() {
        // Reads the setting on first use and keeps the result until setDefaultStorageVersion
        // changes it. The value is lowercased before matching, so "UTF-16" selects version 5.
        // Unrecognised values log a warning and select version 7.
        String sVersion;
        // If the default version value hasn't been set yet
        if (mDefaultStorageVersion == DEFAULT) {
            // Read it from the settings
           sVersion = PREngineProvider.getExec().getSettings().getSetting("database/storageversion");
           // The dynamic system setting is consulted only when the settings value is missing and
           // the embedded environment flags a unit-test run.
           if (sVersion == null && Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"))) {
              SystemSettings oSysSettings = PREngineProvider.getExec().getSystemSettings();
              sVersion = oSysSettings.getDynamic("PEGA-ENGINE", "prconfig/database/storageversion/default");
              oLog.infoForced("The DASS setting for prconfig/database/storageversion/default is Version:"+sVersion);
           }
           // When both sources give nothing, version 7 is assumed.
           if (sVersion == null) {
              sVersion = "7";
           }
            // Convert it to a standard case
            sVersion = StringUtils.toLowerCase(null, sVersion);

            // Values of utf-16, utf16, unicode and 5 translate to version 5;
            // 4, iso8859 and iso-8859 translate to version 7
            if (sVersion.equals("7")) {
                mDefaultStorageVersion = VERSION7;
            } else if (sVersion.equals("5") || sVersion.equals("unicode") || sVersion.equals("utf16") || sVersion.equals("utf-16")) {

                mDefaultStorageVersion = VERSION5;

            } else if (sVersion.equals("6")) {
                mDefaultStorageVersion = VERSION6;
            } else if (sVersion.equals("4") || sVersion.equals("iso8859") || sVersion.equals("iso-8859")) {
                mDefaultStorageVersion = VERSION7;
            } else { // Invalid, unknown parameter value
                oLog.warn("unknown BelvaRex XML entry for database/storageVersion '" + sVersion + "'" + " ignored; using version 6");
                mDefaultStorageVersion = VERSION7;
            }
            oLog.infoForced("Storage stream version is " + mDefaultStorageVersion);
        } // end if the default value wasn't set:
        return mDefaultStorageVersion;
    } // end getDefaultStorageVersion()

    /**
     * Changes the default storage stream version.
     * 
     * @param aNewVersion
     *            The new version.
     * @return The previous default version.
     * @exception InvalidParameterException
     *                The new version parameter was not recognized.
     */
    public static char setDefaultStorageVersion(char aNewVersion) {
        // Accepts DEFAULT, which clears the cache so the next getDefaultStorageVersion reads
        // settings again. Any other character outside the four versions throws before anything
        // changes.
        char oldVersion;

        // If the new version is not one of the version specifications
        switch (aNewVersion) {
        case VERSION4:
        case VERSION5:
        case VERSION6:
        case VERSION7:
        case DEFAULT:
            break;
        // Invalid or unknown version, throw an exception
        default:
            throw new InvalidParameterException("aNewVersion", "StorageStreamCommon", "setDefaultStorageVersion", "unknown version " + aNewVersion);
        }

        // Save the old version
        oldVersion = mDefaultStorageVersion;

        // Change the version
        mDefaultStorageVersion = aNewVersion;

        return oldVersion;
    }

    /**
     * Serializes a Java object into a byte array.
     * 
     * @return The bytes, or null if the object is not serializable.
     */
    public static byte[] javaObjectToByteArray(Object aObject, ClipboardPageAPI.GetStreamFormParameter aParameters) throws IOException {
        // For a top-level object that is not Serializable, returns null, logs a warning, and adds
        // a message to aParameters when one is given. A Serializable object holding a
        // non-serializable field still fails inside writeObject with NotSerializableException,
        // which propagates as an IOException.
        byte[] returnedArray;
        if (aObject instanceof Serializable) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(aObject);
            objectStream.flush();
            returnedArray = byteStream.toByteArray();
        } else {
            String className = aObject.getClass().getName();
            String message = "Java Object value of class " + className + " is not serializable";
            if (aParameters != null) {
                aParameters.addUnserializableJavaObjectMessage(message);
            }
            if (oLog.isWarnEnabled()) {
                oLog.warn(message);
            }
            returnedArray = null;
        }
        return returnedArray;
    }

    /**
     * Serializes the Java object value of a property, if the dictionary says
     * it should be serialized.
     * 
     * @return The bytes, or null if there is no value or it is not serialized.
     */
    public static byte[] javaPropertyToByteArray(ClipboardProperty aProp, ClipboardPageAPI.GetStreamFormParameter aParameters) {
        Object objectValue = aProp.getObjectValue();
        if (objectValue == null) {
            return null;
        }
        // The dictionary decides whether this property's object is serialized at all. When it says
        // no, null is returned with no message.
        boolean serializeObject = DictionaryImpl.getDictionary().serializeJavaObject(aProp);
        String message = null;
        byte[] returnedArray;
        if (serializeObject) {
            try {
                // With this check in place, javaObjectToByteArray's own non-serializable branch is
                // not reached from this path.
                if (objectValue instanceof Serializable) {
                    returnedArray = javaObjectToByteArray(objectValue, aParameters);
                } else {
                    returnedArray = null;
                    message = "Property not serializable: \"" + aProp.getReference() + "\" Class: \"" + objectValue.getClass().getName() + "\"";
                }
            } catch (NotSerializableException nse) {
                // A nested non-serializable field becomes a warning message and a null result.
                // This catch sits before the IOException one because NotSerializableException is a
                // subclass of IOException.
                returnedArray = null;
                message = "Property not serializable: \"" + aProp.getReference() + "\" Class: \"" + objectValue.getClass().getName() + "\" Problem class: \"" + nse.getMessage() + "\"";
            } catch (IOException e) {
                String className = objectValue.getClass().getName();
                message = "IOException caught during serialization of Java Object value of property " + aProp.getReference() + " of class " + className + ".  Message: " + e.getMessage();
                oLog.error(message, e);
                // Any other I/O failure is logged and rethrown as PRRuntimeException instead of
                // producing null.
                throw new PRRuntimeException(message, e);
            }
        } else {
            returnedArray = null;
        }
        // Messages from both non-serializable cases go to aParameters, when given, and to the
        // warning log.
        if (message != null) {
            if (aParameters != null) {
                aParameters.addUnserializableJavaObjectMessage(message);
            }
            if (oLog.isWarnEnabled()) {
                oLog.warn(message);
            }
        }
        return returnedArray;
    }

    /**
     * Reads a Java object from the start of the input stream; the stream is
     * reset before and after reading.
     */
    static Object inputStreamToJavaObject(InputStream aInputStream) throws IOException, ClassNotFoundException {
        // The stream has to support reset. It is reset before reading, so the object is read from
        // its mark, and again after reading.
        aInputStream.reset();
        ObjectInputStream objectStream = null;
        Object value;
        try {
            objectStream = new PRObjectInputStream(aInputStream);
            value = objectStream.readObject();
            aInputStream.reset();
        } finally {
            if (objectStream != null) {
                objectStream.close();
            }
        }
        return value;
    }

    /**
     * Exposes selected static members through the StaticI interface, so code that only holds the
     * interface can reach the read counters and stream checks.
     */
    public static class StaticHelper implements StorageStreamCommon.StaticI {

        @Override
        public byte[] javaObjectToByteArray(Object aObject) throws IOException {
            // Passes no parameter object, so a non-serializable object is reported only in the
            // warning log.
            return StorageStreamCommonImpl.javaObjectToByteArray(aObject, null);
        }

        @Override
        public int getV7StreamsReadCount() {
            return gV7StreamsReadCount;
        }

        @Override
        public int getV6StreamsReadCount() {
            return gV6StreamsReadCount;
        }

        @Override
        public int getV5StreamsReadCount() {
            return gV5StreamsReadCount;
        }

        @Override
        public int getV4StreamsReadCount() {
            return gV4StreamsReadCount;
        }

        @Override
        public boolean isValidStreamVersion(byte[] aStream) throws InvalidStreamError {
            return StorageStreamCommonImpl.isValidStreamVersion(aStream);
        }

        @Override
        public boolean isNewGenPage(byte[] bytes) throws InvalidStreamError {
            return StorageStreamCommonImpl.isNewGenPage(bytes);
        }

    }

    /**
     * Builds a decoded stream, without byte counters and without a thread, only to test whether it
     * contains pzReduxMarker. Invalid bytes raise the same errors as create.
     */
    public static boolean isNewGenPage(byte[] bytes) throws InvalidStreamError {

        boolean isNewGen = false;

        StorageStream psInterim = create(bytes, false, null);
        if (psInterim.contains("pzReduxMarker")) {
            isNewGen = true;
        }

        return isNewGen;
    }

    public static DirectStreamEnvironmentAdapter getEnvAdapter() {
        return oEnvAdapter;
    }

    /**
     * Calculates a checksum over the checksum properties and stores it on the
     * page, when checksum tracking applies.
     * 
     * @param aParameters
     * @param aIsPassivation
     * @param aObjClass
     * @param aPage
     */
    static void calculateChecksumAndUpdatePage(ClipboardPageAPI.GetStreamFormParameter aParameters, boolean aIsPassivation, String aObjClass, ClipboardPageAPI aPage) {
        boolean trackChecksum = shouldTrackChecksum(aParameters, aIsPassivation, aObjClass);
        if (trackChecksum) {
            // create a new checksum
            Hasher crc32 = Hashing.crc32().newHasher();
            // Computes a CRC32 over the values of the four checksum properties, in array order. A
            // missing value is replaced by its alternate when one is defined; otherwise it
            // contributes nothing. Example: with pzInsKey set and pxSaveDateTime missing, pzInsKey
            // and then pxUpdateDateTime are hashed.
            for (int i = 0; i < oChecksumProperties.length; i++) {
                String value = aPage.getRawString(oChecksumProperties[i], true);
                if (value != null) {
                    // putUnencodedChars feeds the characters into the hash without any charset
                    // conversion.
                    crc32.putUnencodedChars(value);
                } else if (oAlternateChecksumProperties[i] != null) {
                    value = aPage.getRawString(oAlternateChecksumProperties[i], true);
                    if (value != null) {
                        crc32.putUnencodedChars(value);
                    }
                }
            }

            int hash = crc32.hash().asInt();
            // Zero is mapped to 1, so the stored checksum text is never "0".
            if (hash == 0) {
                hash = 1;
            }

            // The checksum is stored as decimal text and may be negative, since asInt returns a
            // signed value.
            aPage.putString("pzChecksum", Integer.toString(hash));
        }
    }

    /**
     * Track checksum only when not passivating, checksum calculation was
     * requested and the object class is a rule class.
     */
    private static boolean shouldTrackChecksum(ClipboardPageAPI.GetStreamFormParameter aParameters, boolean aIsPassivation, String aObjClass) {
        // Three conditions must all hold: not passivating, a parameter object that asks for a
        // checksum, and a class definition marked as a rule. An unknown class gives false.
        boolean trackChecksum = false;
        if (!aIsPassivation && aParameters != null && aParameters.mCalculateChecksum) {
            ClassDefinition objClassDef = PREngineProvider.getData().getClass(aObjClass);
            if (objClassDef != null && objClassDef.isRule()) {
                trackChecksum = true;
            }
        }
        return trackChecksum;
    }

    /**
     * Serialize changed list into the page. This is to make sure all the entries in the changed
     * list goes into the stream so the change list can be reproduced on the other side of stream.
     * 
     * @param aPage
     * @param aParameters
     */
    static void serializeChangeList(ClipboardPage aPage, ClipboardPageAPI.GetStreamFormParameter aParameters) {
        // Acts only during passivation, only on the top-level page itself, and only when the page
        // has change lists. The serialized list then replaces any earlier pzSerializedChangeList
        // value.
        boolean isPassivation = aParameters != null && aParameters.mIsPassivation;
        if (isPassivation && aPage.getTopLevelPage() == aPage) {
            ClipboardPageAPI aClipboardPage = (ClipboardPageAPI) aPage;
            if (!aClipboardPage.getChangeLists().isEmpty()) {
                List<SerializableVariableChange> serializedChangeList;
                try {
                    serializedChangeList = aClipboardPage.getChangeLists().getSerializedForm();
                    // remove the existing changed list if it's present.
                    if (aClipboardPage.getIfPresent("pzSerializedChangeList") != null) {
                        // The old property is removed first, so the new value is set on a freshly
                        // obtained property.
                        aClipboardPage.remove("pzSerializedChangeList");
                    }
                    // set the serialized changed list so it goes into the stream
                    aClipboardPage.getProperty("pzSerializedChangeList").setValue(serializedChangeList);

                } catch (InvalidStreamError e) {
                    // On failure the change list is not written. The error and a warning are
                    // logged, and the message is added to aParameters when one is given.
                    oLog.error("Failed to create serialized form for change List", e);
                    String message = "Passivation skipped for page name: \"" + aClipboardPage.getName() + "\", page class: \"" + aClipboardPage.getClassName()
                            + "\" as the page has non empty changed list and could not convert to serialized form.";
                    if (oLog.isWarnEnabled()) {
                        oLog.warn(message);
                    }
                    if (aParameters != null) {
                        aParameters.addUnserializableJavaObjectMessage(message);
                    }

                }
            }
        }
    }

    /**
     * Error-dump helper for a failed version 7 encode. It logs the page's pzInsKey, dumps the
     * newly built bytes under the prefix newStream, and dumps the page's existing stream under
     * oldStream. It returns the old-stream file name. The result is an empty string when there is
     * no top-level page, and null when that page has no version 7 stream or dumping is off.
     */
    public static String logV7Stream(DirectStreamEncoderV7 encoder, DirectStreamV7 stream, Throwable ex) {
        oLog.infoForced("[Encoding - Error during encode - ");
        if (encoder.mTopLevelPage != null && ((encoder.mTopLevelPage) instanceof ClipboardPageAPI)) {
            oLog.infoForced(encoder.mTopLevelPage.getStringIfPresent("pzInsKey"));
        }
        if (stream != null) {
            logV7Bytes(stream.getByteArray(), "newStream", ex);
        }
        String aFileName = "";
        if (encoder.mTopLevelPage != null && ((encoder.mTopLevelPage) instanceof ClipboardPageAPI)) {
            aFileName = logV7Page(encoder.mTopLevelPage, "oldStream", ex);
        }
        return aFileName;
    }

    /**
     * Only a page backed by a DirectStreamContainerV7 is dumped; any other page gives null.
     */
    public static String logV7Page(ClipboardPageAPI cPage, String aFileName, Throwable ex) {
        StorageStream container = cPage.getPropertyStream();
        if (container instanceof DirectStreamContainerV7) {
            return logV7Bytes(container.getByteArray(), aFileName, ex);
        }
        return null;
    }

    public static String logV7Bytes(byte aBytes[], String aFileName, Throwable ex) {
        if (DUMP_STREAM_ON_ERROR) {
            // The file name joins the prefix, a random suffix and ".dat". The file holds two
            // deflated blocks, the stream bytes and then the stack trace, each preceded by a write
            // of its length.
            String fileName = aFileName + gRString.nextString() + ".dat";
            oLog.error("Created Dump File " + fileName + " due to " + ex.getMessage());
            try {
                PRFile theFile = new PRFileInternal(fileName);
                PRWriter fw = new PRWriter(theFile, "<EXTRACT>");

                writeBytes(fw, aBytes);
                // Write out Error 

                String stackTrace = convertExceptionStackToString(ex);
                // getBytes uses the platform default charset.
                writeBytes(fw, stackTrace.getBytes());
                fw.flush();
                fw.close();
            } catch (FileNotFoundException e) {
                oLog.info("Dump File Could not be created due to " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                oLog.info("Dump File Could not be created due to " + e.getMessage());
            } catch (IOException e) {
                oLog.info("Dump File Could not be created due to " + e.getMessage());
            }
            // Write failures are only logged at info level, and the name is returned even when no
            // file was written.
            return fileName;
        }
        return null;
    }

    /**
     * Deflates the data, writes its length, then writes each deflated byte with a separate write
     * call.
     */
    private static void writeBytes(final PRWriter fw, final byte[] aBytes) throws IOException {

        byte[] bytes = CompressImpl.getInstance().deflate(aBytes, null);
        fw.write(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            fw.write(bytes[i]);
        }
    }
    
    /**
     * Returns the full printed stack trace, including causes, or an empty string for null.
     */
    public static String convertExceptionStackToString(final Throwable ex) {
        if (ex != null) {
           final StringWriter sw = new StringWriter();
           final PrintWriter pw = new PrintWriter(sw);
           ex.printStackTrace(pw);
           return sw.toString();
        } else {
           return "";
        }
    }

    /**
     * Counts the entries of a collection, less those found in
     * ignoreIfExpanded. If the collection is larger than ignoreIfExpanded,
     * its size is returned unchanged.
     * 
     * @param aCollection
     * @param ignoreIfExpanded
     * @return 0 for a null collection, otherwise the adjusted count.
     */
    public static int countOfPropExpanded(Collection aCollection, String[] ignoreIfExpanded) {
       // Returns the collection size reduced by one for each ignore name the collection contains,
       // but only when the size does not exceed the number of ignore names. A larger collection
       // returns its size unchanged, and null returns 0. Example: size 3 with ignore names a, b,
       // c, d, where a and b are present, gives 1; size 5 with the same names gives 5.
       if (aCollection == null) {
          return (0);
       }
       int collectionSize = aCollection.size();
       if (collectionSize > ignoreIfExpanded.length) {
          return collectionSize;
       } else for (String string : ignoreIfExpanded) {
           if(aCollection.contains(string)) {
              collectionSize--;
           }
       }
       return collectionSize;
   }

    /**
     * Delegates to StorageStreamVersionInfo, the same check create uses to pick a reader.
     */
    public static char getStreamVersion(byte[] streamBytes) throws InvalidStreamError {     
        return StorageStreamVersionInfo.getStreamVersion(streamBytes);
    }


}
