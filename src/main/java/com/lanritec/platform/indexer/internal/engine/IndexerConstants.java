/*
 * Collects the indexer's shared constants: request type names used in queue handling, property
 * paths read from each queued request page, counter and flag names for progress logging,
 * attachment retrieval keys and values, batching and size defaults, and GMT formatters for
 * printing and for parsing the supported date, date-time and time inputs. All members are static
 * finals. The formatter lists are Guava immutable lists of DateTimeFormatter instances, which are
 * themselves immutable and thread-safe, so every thread can share them.
 */
package com.lanritec.platform.indexer.internal.engine;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * Constants for the Indexer.
 *
 */
public class IndexerConstants
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    /**
     * The current version number of the Indexer model format.
     */
    public static final String MODEL_FORMAT_VERSION = "1";


    // Request types in Indexer's queue handling.
    public static final String BULK_REQ_TYPE = "bulk-index-req";
    /**
     * The attachment request types are separate strings from their plain counterparts, so bulk and
     * incremental attachment work is told apart from bulk and incremental entity work by type name
     * alone.
     */
    public static final String BULK_ATTACHMENT_REQ_TYPE = "bulk-attachment-req";
    public static final String INCREMENTAL_REQ_TYPE = "incremental-idx";
    public static final String INCREMENTAL_ATTACHMENT_REQ_TYPE = "incremental-attachment-idx";
    public static final String ENTITY_REQ_TYPE = "entity-index-req";
    public static final String PURGE_REQ_TYPE = "purge-req";


    // Important elements in the page for each queued request.
    public static final String INDEX_REQUEST_TYPE_PROP = ".pxRequestType";
    public static final String INDEXING_STRATEGY_PROP = "pxDispatchStrategyID";
    public static final String ENTITY_NAME_PROP = ".pyEntityName";
    public static final String ENTITY_KEYS_PROP = ".pzKeys";
    public static final String ENTITY_KEY_PROP = ".pzInsKey";
    public static final String ENTITY_INSTANCE_KEYS = ".pyInstanceKeys";
    public static final String ENTITY_CLASS_NAME = ".pyInstanceClass";
    public static final String CHANGE_TYPE_PROP = ".pzChangeType";
    public static final String TRACK_ID_PROP = ".pzTrackId";
    public static final String APP_PUBLICATION_TIME_PROP = ".pzAppPublicationTime";
    public static final String DIVISION_COUNTER_PROP = ".pzDivisionCounter";
    public static final String MAX_DIVISIONS_PROP = ".pzMaxDivisions";
    public static final String INDEX_ATTACHMENTS = ".pzIndexAttachments";
    public static final String LINKED_REFERENCE_TO = ".pxLinkedRefTo";
    public static final String LINKED_REFERENCE_FROM = ".pxLinkedRefFrom";

    public static final String MODEL_FORMAT_VERSION_PROP = "pyModelFormatVersion";

    public static final String BATCH_CLASS_IDX_PAGE_NAME = "classQueuePage";
    public static final String BATCH_IDX_PAGE_NAME = "BatchIndex";
    public static final String ENTITY_DELETE_PAGE_NAME = "entityDeletePage";


    // Progress logging-related
    public static final String LOG_INDEXING_PROGRESS_CLASSNAME = "Log-Indexing-Progress";
    public static final String PZ_APP_ID = "pzAppId";
    public static final String PZ_ENTITY_NAME = "pzEntityName";
    /**
     * Entity and attachment outcomes are counted under separate names, pySucceed and pyFailed
     * versus pyProcessedAttachments and pyFailedAttachments, and incremental failures have their
     * own two counters again.
     */
    public static final String STATUS_SUCCESSFUL_COUNTER = "pySucceed";
    public static final String STATUS_FAILED_COUNTER = "pyFailed";
    public static final String STATUS_PROCESSING_START_TIME = "pyProcessingStartTime";
    public static final String STATUS_PROCESSED_COUNTER = "pyProcessed";
    public static final String STATUS_ENQUEUED_COUNTER = "pyEnqueued";
    public static final String STATUS_PENDING_FLAG = "pyIsPending";
    public static final String STATUS_CANCELLED_COUNTER = "pyCancelled";
    public static final String STATUS_PROCESSED_ATTACHMENT_COUNTER = "pyProcessedAttachments";
    public static final String STATUS_FAILED_ATTACHMENT_COUNTER = "pyFailedAttachments";
    public static final String STATUS_INCREMENTAL_FAILURE_COUNTER = "pyIncFailures";
    public static final String STATUS_INCREMENTAL_ATTACHMENT_FAILURE_COUNTER = "pyIncAttachmentFailures";
    public static final String STATUS_INCREMENTAL_ERRORS = "pyIncrementalErrors";
    public static final String STATUS_BATCH_ERRORS = "pyErrorMsg";

    /**
     * Placeholder instance key for a data model that has no database representation.
     */
    public static final String TEMPORARY_DATA_MODEL_PZINSKEY = "model-without-db-representation";

    /**
     * Entity version used where a value cannot be determined.
     */
    public static final long UNDEFINED_ENTITY_VERSION = -1;
    /**
     * Path of the entity version property; its numeric counterpart for a version that cannot be
     * determined is UNDEFINED_ENTITY_VERSION, -1.
     */
    public static final String ENTITY_VERSION = ".pyEntityVersion";

    public static final String UNSTRUCTURED_DATA = "_unstructured";
    /**
     * Underscore-prefixed names, like ATTACHMENTS below, cannot be confused with the py, px and pz
     * property names used elsewhere in this class.
     */
    public static final String UNSTRUCTURED_DATA_COMPLETE_INSTANCE = "_complete_instance";
    public static final String DATA_SOCIAL_TAG_TYPE = "Data-Social-Tag";
    /**
     * One comma-separated string rather than a list, so callers split it. The two literals join at
     * the trailing comma after pyToolBarSettings, giving twelve names; dropping that comma would
     * fuse pyToolBarSettings with pyFileSource.
     */
    public static final String DEFAULT_IGNORED_UNSTRUCTURED_PROPERTIES =
        "pyJavaStream,pyTaskStatusXml,pyXmlForHtml,pyXMLSignature,pzStatus,pyVisioBinary,pyAttachStream,pyToolBarSettings,"
        + "pyFileSource,pxCreateDateTime,pxUpdateDateTime,pyResolvedTimestamp";
    public static final int DEFAULT_MAX_BULK_SIZE = 100;
    public static final int DEFAULT_MAX_BULK_DIVISION_STEPS = 2;
    /**
     * A fraction, not a duration: a threshold derived from it is 0.9 times its base, e.g. 0.9 of a
     * 600-second limit is 540 seconds.
     */
    public static final double DEFAULT_LONG_QUEUE_ITEM_ALERT_THRESHOLD_MULTIPLIER = 0.9;

    public static final String ATTACHMENT_STORAGETYPEVALUE = "Repository";
    public static final String ATTACHMENT_WORKATTACH_FILE = "Data-WorkAttach-File";
    /**
     * Bare property names, whereas LINKED_REFERENCE_TO and LINKED_REFERENCE_FROM above hold the
     * same names with a leading dot.
     */
    public static final String ATTACHMENT_PX_LINKED_REF_TO = "pxLinkedRefTo";
    public static final String ATTACHMENT_PX_LINKED_REF_FROM = "pxLinkedRefFrom";
    public static final String ATTACHMENT_PX_LINKED_CLASS_TO = "pxLinkedClassTo";
    public static final String ATTACHMENT_PZ_ATTACH_SIZE = "pzAttachSize";
    public static final String ATTACHMENT_PX_ATTACH_NAME = "pxAttachName";
    public static final String ATTACHMENT_PX_ATTACH_KEY = "pxAttachKey";
    public static final String ATTACHMENT_PY_MEMO = "pyMemo";
    public static final String ATTACHMENT_PX_STORAGE_TYPE = "pxStorageType";

    public static final String ATTACHMENT_DATAPAGE_NAME = "D_pxGetFile";
    public static final String ATTACHMENT_STREAM = "pyStream";
    public static final String ATTACHMENT_REPOSITORYNAME = "repositoryName";
    public static final String ATTACHMENT_FILEPATH = "filePath";
    public static final String ATTACHMENT_RESPONSETYPE = "responseType";
    /**
     * A value in upper case rather than a key name, unlike its neighbours.
     */
    public static final String ATTACHMENT_OUTPUTASSTREAM = "STREAM";
    /**
     * pyAttachStream also appears in DEFAULT_IGNORED_UNSTRUCTURED_PROPERTIES.
     */
    public static final String ATTACHMENT_ATTACHSTREAM = "pyAttachStream";

    public static final String ATTACHMENTS = "_attachments";

    /**
     * 1048576 is 1024 times 1024 bytes.
     */
    public static final int ONE_MEGABYTE = 1048576;

    /**
     * Classes skipped when processing quick changes.
     */
    public static final String QUICK_CHANGE_SKIP_LINK_ATTACHMENT = "Link-Attachment";
    /**
     * Ends in a hyphen, so unlike Link-Attachment above it reads as a class-name prefix rather
     * than a whole name.
     */
    public static final String QUICK_CHANGE_SKIP_SYSTEM_CLASSES = "System-";


    public static final String DATABASE_FETCH_INSTANCE_ISSUE = "Cannot fetch the instance from Database.";
    public static final String DATABASE_FETCH_ATTACHMENT_ISSUE = "Cannot fetch the attachment from Database or attachment is too large.";


    // Temporary properties for a variety of purposes
    public static final String LIST_RESULTS = ".pxResults";
    /**
     * Lower-cased once during class initialisation, so these constants hold pypropertyname,
     * pyclassname and pxclassname; keys compared with them must be lower-cased as well.
     */
    public static final String PROPERTY_NAME = "pyPropertyName".toLowerCase();
    public static final String OBJECT_CLASS = "pyClassName".toLowerCase();
    public static final String CLASS_ANCESTORS_CLASS_NAME = "pxClassName".toLowerCase();


    /**
     * Formatters for date-time and time output in GMT.
     */
    public static final DateTimeFormatter DATE_TIME_OUTPUT_FORMATTER = DateTimeFormatter.ISO_INSTANT.withZone( ZoneId.of( "GMT" ) );
    /**
     * Prints just the time of day in GMT with a literal Z, e.g. an instant at 13:05:09 UTC prints
     * as 13:05:09Z, whatever the JVM default zone.
     */
    public static final DateTimeFormatter TIME_OUTPUT_FORMATTER = DateTimeFormatter.ofPattern( "HH:mm:ss'Z'" ).withZone( ZoneId.of( "GMT" ) );


    /**
     * Formatters that exactly recognize the supported input formats.
     * <p>
     * The following formats are supported:
     * <pre>
     * yyyy-MM-dd or yyyyMMdd for date
     * yyyyMMddHHmmssSSS or yyyyMMddTHHmmss.SSS GMT for date time
     * HH:mm:ss or HHmmss for time
     * </pre>
     */
    public static final ImmutableList<DateTimeFormatter> POSSIBLE_DATE_FORMATS = ImmutableList.of(
        DateTimeFormatter.ofPattern( "yyyy-MM-dd" ).withZone( ZoneId.of( "GMT" ) ),
        DateTimeFormatter.ofPattern( "yyyyMMdd" ).withZone( ZoneId.of( "GMT" ) )
    );
    /**
     * The first formatter adds milliseconds with appendValue of width 3 instead of SSS in the
     * pattern, so a 17-digit run parses as 14 digits of date and time followed by 3 of
     * milliseconds. The second needs a literal T, a dot before the milliseconds, and a space then
     * GMT at the end.
     */
    public static final ImmutableList<DateTimeFormatter> POSSIBLE_DATETIME_FORMATS = ImmutableList.of(
        new DateTimeFormatterBuilder().appendPattern( "yyyyMMddHHmmss" ).appendValue( ChronoField.MILLI_OF_SECOND, 3 ).toFormatter().withZone( ZoneId.of( "GMT" ) ),
        DateTimeFormatter.ofPattern( "yyyyMMdd'T'HHmmss'.'SSS 'GMT'" ).withZone( ZoneId.of( "GMT" ) )
    );
    /**
     * Each pattern accepts only its own layout, so 130509 matches the first and 13:05:09 only the
     * second.
     */
    public static final ImmutableList<DateTimeFormatter> POSSIBLE_TIME_FORMATS = ImmutableList.of(
        DateTimeFormatter.ofPattern( "HHmmss" ).withZone( ZoneId.of( "GMT" ) ),
        DateTimeFormatter.ofPattern( "HH:mm:ss" ).withZone( ZoneId.of( "GMT" ) )
    );





    /**
     * Private so the class is never instantiated; every member is static.
     */
    private IndexerConstants () {}
}
