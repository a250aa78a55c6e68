/*
 * Collects the fields of a queue item and turns them into either a QueueProcessorMessage or the
 * clipboard page stored on the queue, and can be rebuilt from either form. The three constructors
 * fill the same fields: from the names alone, by copying every getter of an existing message, or
 * by reading the page properties that toPage writes, so a page written by toPage and read back
 * gives the same values. The with-methods change single fields and return this for chaining, and
 * the package-private getters expose the current values, with copies of the two maps. Only the
 * processor name, message id and lock configuration are checked for null.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfigurationBuilder;
import com.lanritec.platform.executor.internal.config.ActivityStepExecutionContextTransformer;
import com.lanritec.platform.executor.internal.config.AlertConfigTransformer;
import com.lanritec.platform.executor.internal.config.BasicOperatorInfoTransformer;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockInfo;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * Builds a queue item: as a {@link QueueProcessorMessage}, or as the wrapper page that goes on the
 * queue (the item's page in pzMessageContent, with the item's processor, activity, access group,
 * tenant, attempts, lock and alert settings beside it, under the names the queue's consumers read).
 * A builder is also made again from such a page, or from a message, to change it (for instance its
 * attempts when the item is retried).
 */
class QueueProcessorMessageBuilderImpl implements QueueProcessorMessageBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Class name given to the page factory for the wrapper page in toPage.
     */
    static final String MESSAGE_CLASS = "System-Message-QueueProcessor";

    /**
     * Used only for the first locking attempt, to parse it from a page and to format it onto one.
     */
    private final PRDateTimeUtils dateTimeUtils;
    private final String processorName;
    /**
     * Fixed at construction and never null; together with processorName it is the only state the
     * with-methods cannot change.
     */
    private final String id;
    private String activityName;
    /**
     * Insertion-ordered, so toPage writes the parameters in the order they were added; a repeated
     * name replaces the earlier value but keeps its position.
     */
    private final Map<String, String> activityParams = new LinkedHashMap<>();
    private String accessGroup;
    private boolean runInSRC;
    private String tenantId;
    private String nodeId;
    private int attempts;
    private boolean enqueueSnapshot;
    private ClipboardPage content;
    private ClipboardPage source;
    /**
     * Starts as the no-lock configuration, and withLockingConfig rejects null, so toPage can
     * always read its type and timeout.
     */
    private QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfiguration.getConfigForNoLock();
    /**
     * With firstLockingAttempt and lockConfig, this forms the QueueProcessorLockInfo that
     * getLockInfo returns.
     */
    private int lockingAttempts;
    private Date firstLockingAttempt;
    private String delay;
    private String createDateTime;
    /**
     * Keyed by alert id, so a second config with the same id replaces the first; being a HashMap,
     * it gives no defined order to the alerts on the page.
     */
    private final Map<String, AlertConfig> alertConfigs = new HashMap<>();
    private ActivityStepExecutionContext activityStepExecutionContext;
    private BasicOperatorInfo basicOperatorInfo;
    /**
     * Stays 0 unless set or read, and toPage always writes it, so every page it produces carries
     * pzEnqueueTimestamp.
     */
    private long enqueueTimestamp;

    /**
     * Base constructor that the other two call first; Objects.requireNonNull throws
     * NullPointerException for a null processor name or message id.
     */
    QueueProcessorMessageBuilderImpl(PRDateTimeUtils dateTimeUtils, String processorName, String messageId) {
        this.dateTimeUtils = dateTimeUtils;
        this.processorName = Objects.requireNonNull(processorName);
        this.id = Objects.requireNonNull(messageId);
    }

    /**
     * Copies every field of the message so that a changed item, for instance one with its attempts
     * raised, can be built from it. Empty Optionals become null fields, and the content page and
     * other objects are held as the message's getters return them, without a copy made here.
     */
    QueueProcessorMessageBuilderImpl(PRDateTimeUtils dateTimeUtils, QueueProcessorMessage message) {
        this(dateTimeUtils, message.getProcessorName(), message.getId());
        activityName = message.getActivityName().orElse(null);
        activityParams.putAll(message.getActivityParams());
        accessGroup = message.getAccessGroup();
        runInSRC = message.isRunInSRC();
        tenantId = message.getTenantId().orElse(null);
        nodeId = message.getNodeId();
        attempts = message.getAttempts();
        enqueueSnapshot = message.isEnqueueSnapshot();
        content = message.getContent();
        source = message.getSource().orElse(null);
        lockConfig = message.getLockInfo().getConfig();
        lockingAttempts = message.getLockInfo().getAttempts();
        firstLockingAttempt = message.getLockInfo().getFirstAttempt().orElse(null);
        delay = message.getDelay().orElse(null);
        createDateTime = message.getCreateDateTime();
        alertConfigs.putAll(message.getAlertConfigs());
        activityStepExecutionContext = message.getActivityStepExecutionContext().orElse(null);
        basicOperatorInfo = message.getBasicOperatorInfo().orElse(null);
        enqueueTimestamp = message.getEnqueueTimestamp();
    }

    /**
     * Reads the wrapper page written by toPage. Optional strings go through blankToNull, so a
     * blank value reads as unset: for example, the "" that toPage writes for a missing first
     * locking attempt comes back as a null date.
     */
    QueueProcessorMessageBuilderImpl(PRDateTimeUtils dateTimeUtils, ClipboardPage page) {
        this(dateTimeUtils, page.getString("pzQueueProcessorName"), page.getString("pzMessageID"));
        activityName = blankToNull(page.getStringIfPresent("pzActivityToRun"));
        // Parameters live on an embedded page, and each key of that page becomes one parameter, in
        // the page's key order.
        if (page.containsKey("pzActivityParams")) {
            ClipboardPage params = page.getPage("pzActivityParams");
            for (Object name : params.keySet()) {
                activityParams.put((String) name, params.getString((String) name));
            }
        }
        accessGroup = page.getString("pzAccessGroup");
        // Read back from the text that toPage writes with Boolean.toString.
        runInSRC = page.getBoolean("pzRunInSystemRuntimeContext");
        tenantId = blankToNull(page.getStringIfPresent("pzTenantId"));
        nodeId = blankToNull(page.getStringIfPresent("pxQueuingNodeId"));
        // An empty property gives 0 without calling getInteger; otherwise a value of "3" gives 3.
        attempts = page.isEmpty("pzAttempts") ? 0 : page.getInteger("pzAttempts");
        enqueueSnapshot = page.getBoolean("pzEnqueuedSnapShotOfPage");
        content = page.containsKey("pzMessageContent") ? page.getPage("pzMessageContent") : null;
        source = page.containsKey("pzSource") ? page.getPage("pzSource") : null;
        lockConfig = lockConfigOf(page);
        lockingAttempts = page.isEmpty("pzAcquireLockAttempts") ? 0 : page.getInteger("pzAcquireLockAttempts");
        String firstAttempt = page.getStringIfPresent("pzAcquireLockFirstAttempt");
        // Only a non-blank value is parsed, and it must be in the form that formatDateTimeStamp
        // writes in toPage.
        firstLockingAttempt = null == blankToNull(firstAttempt) ? null : dateTimeUtils.parseDateTimeStamp(firstAttempt);
        delay = blankToNull(page.getStringIfPresent("pzTimeForProcessing"));
        createDateTime = blankToNull(page.getStringIfPresent("pxCreateDateTime"));
        if (page.containsKey("pyAlertsConfiguration")) {
            alertConfigs.putAll(AlertConfigTransformer.fromPageList(page));
        }
        // Embedded pages that are empty are skipped, which leaves the context and the operator
        // info null.
        if (!page.isEmpty("pzProducerInfo")) {
            activityStepExecutionContext = ActivityStepExecutionContextTransformer.fromPage(page.getPage("pzProducerInfo"));
        }
        if (!page.isEmpty("pzBasicOperatorInfo")) {
            basicOperatorInfo = BasicOperatorInfoTransformer.fromPage(page.getPage("pzBasicOperatorInfo"));
        }
        String timestamp = blankToNull(page.getStringIfPresent("pzEnqueueTimestamp"));
        // A missing or blank timestamp becomes 0; any other text must be a decimal long, as toPage
        // writes it, or Long.parseLong throws NumberFormatException.
        enqueueTimestamp = null == timestamp ? 0L : Long.parseLong(timestamp);
    }

    /**
     * Maps pzAcquireLockOn back to a configuration: missing, blank or NONE gives the no-lock
     * config, OTHERPAGE gives a page lock on the handle in pzLockHandle, and any other value gives
     * a lock on the primary page. The timeout is applied only when pzAcquireLockTimeout is not
     * empty; otherwise the builder's own default stays.
     */
    private static QueueProcessorLockConfiguration lockConfigOf(ClipboardPage page) {
        String lockOn = blankToNull(page.getStringIfPresent("pzAcquireLockOn"));
        if (null == lockOn || QueueProcessorLockConfiguration.LOCK_TYPE.NONE.name().equals(lockOn)) {
            return QueueProcessorLockConfiguration.getConfigForNoLock();
        }
        QueueProcessorLockConfigurationBuilder builder =
                QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE.name().equals(lockOn)
                        ? QueueProcessorLockConfigurationBuilder.pageLock(page.getString("pzLockHandle"))
                        : QueueProcessorLockConfigurationBuilder.primaryPageLock();
        if (!page.isEmpty("pzAcquireLockTimeout")) {
            builder.withTimeout(page.getInteger("pzAcquireLockTimeout"));
        }
        return builder.build();
    }

    /**
     * Treats null and whitespace-only text alike: "  " gives null, while " a " is returned
     * untrimmed.
     */
    private static String blankToNull(String value) {
        return null == value || value.trim().isEmpty() ? null : value;
    }

    @Override
    public QueueProcessorMessageBuilder withActivity(String activityName) {
        this.activityName = activityName;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withActivityParam(String name, String value) {
        activityParams.put(name, value);
        return this;
    }

    /**
     * A null map is ignored, and the entries are added to the existing parameters without clearing
     * them.
     */
    @Override
    public QueueProcessorMessageBuilder withActivityParams(Map<String, String> activityParams) {
        if (null != activityParams) {
            this.activityParams.putAll(activityParams);
        }
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withAccessGroup(String accessGroup) {
        this.accessGroup = accessGroup;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withRunInSRC(boolean runInSRC) {
        this.runInSRC = runInSRC;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withTenatId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withAttempts(int attempts) {
        this.attempts = attempts;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withEnqueueSnapshot(boolean enqueueSnapshot) {
        this.enqueueSnapshot = enqueueSnapshot;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withContent(ClipboardPage content) {
        this.content = content;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withLockingConfig(QueueProcessorLockConfiguration lockConfig) {
        this.lockConfig = Objects.requireNonNull(lockConfig);
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withLockingAttempts(int lockingAttempts) {
        this.lockingAttempts = lockingAttempts;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withFirstLockingAttempt(Date firstLockingAttempt) {
        this.firstLockingAttempt = firstLockingAttempt;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withDelay(String delay) {
        this.delay = delay;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
        return this;
    }

    /**
     * Calls getAlertId on the argument, so a null config throws NullPointerException; a config
     * whose id is already present replaces the earlier one.
     */
    @Override
    public QueueProcessorMessageBuilder withAlertConfig(AlertConfig alertConfig) {
        alertConfigs.put(alertConfig.getAlertId(), alertConfig);
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withAlertConfigs(Collection<AlertConfig> alertConfigs) {
        // Each config goes through withAlertConfig, so the same replace-by-id rule holds; a null
        // collection throws NullPointerException.
        alertConfigs.forEach(this::withAlertConfig);
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withActivityStepExecutionContext(ActivityStepExecutionContext context) {
        this.activityStepExecutionContext = context;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withBasicOperatorInfo(BasicOperatorInfo operatorInfo) {
        this.basicOperatorInfo = operatorInfo;
        return this;
    }

    @Override
    public QueueProcessorMessageBuilder withEnqueueTimestamp(long enqueueTimestamp) {
        this.enqueueTimestamp = enqueueTimestamp;
        return this;
    }

    @Override
    public QueueProcessorMessage toMessage() {
        // Each call creates a new message from the builder's current state.
        return new QueueProcessorMessageImpl(this);
    }

    /**
     * The page factory is called as (class name, page name); embedded pages are asked of it with
     * no class and no name.
     */
    @Override
    public ClipboardPage toPage(BiFunction<String, String, ClipboardPage> pageFactory) {
        // Writes the properties under the names the page constructor reads. Values that can be
        // unset go through putIfSet and are left off the page, while booleans, counts, the lock
        // type and timeout, and the enqueue timestamp are always written.
        ClipboardPage page = pageFactory.apply(MESSAGE_CLASS, "QueueProcessorMessage");
        page.putString("pzMessageID", id);
        page.putString("pzQueueProcessorName", processorName);
        if (null != activityName) {
            page.putString("pzActivityToRun", activityName);
        }
        if (!activityParams.isEmpty()) {
            // A fresh embedded page from the factory, added only when there is at least one
            // parameter, so an empty map leaves pzActivityParams off the page.
            ClipboardPage params = pageFactory.apply(null, null);
            activityParams.forEach(params::putString);
            page.putPage("pzActivityParams", params);
        }
        putIfSet(page, "pzAccessGroup", accessGroup);
        page.putString("pzRunInSystemRuntimeContext", Boolean.toString(runInSRC));
        putIfSet(page, "pzTenantId", tenantId);
        putIfSet(page, "pxQueuingNodeId", nodeId);
        // Always written, so a page from toPage never has an empty pzAttempts; 0 is written as
        // "0".
        page.putString("pzAttempts", Integer.toString(attempts));
        page.putString("pzEnqueuedSnapShotOfPage", Boolean.toString(enqueueSnapshot));
        if (null != content) {
            // pzMessageClass records the content's class next to the content page; the page
            // constructor does not read it back.
            page.putString("pzMessageClass", content.getClassName());
            page.putPage("pzMessageContent", content);
        }
        if (null != source) {
            page.putPage("pzSource", source);
        }
        page.putString("pzAcquireLockOn", lockConfig.getLockType().name());
        // The handle is written only when the configuration returns one.
        putIfSet(page, "pzLockHandle", lockConfig.getOtherPageHandle());
        page.putString("pzAcquireLockTimeout", Integer.toString(lockConfig.getTimeout()));
        page.putString("pzAcquireLockAttempts", Integer.toString(lockingAttempts));
        // An unset first attempt is written as an empty string, which the page constructor reads
        // back as null.
        page.putString("pzAcquireLockFirstAttempt",
                null == firstLockingAttempt ? "" : dateTimeUtils.formatDateTimeStamp(firstLockingAttempt));
        putIfSet(page, "pzTimeForProcessing", delay);
        putIfSet(page, "pxCreateDateTime", createDateTime);
        if (!alertConfigs.isEmpty()) {
            // Alerts are added to the pyAlertsConfiguration property as one embedded page per
            // config, in the HashMap's iteration order.
            ClipboardProperty alerts = page.getProperty("pyAlertsConfiguration");
            alertConfigs.values().forEach(alert -> alerts.add(AlertConfigTransformer.toPage(pageFactory, alert)));
        }
        if (null != activityStepExecutionContext) {
            page.putPage("pzProducerInfo", ActivityStepExecutionContextTransformer.toPage(pageFactory, activityStepExecutionContext));
        }
        if (null != basicOperatorInfo) {
            page.putPage("pzBasicOperatorInfo", BasicOperatorInfoTransformer.toPage(pageFactory, basicOperatorInfo));
        }
        // Written as decimal text, so 42 becomes "42", which the page constructor parses back with
        // Long.parseLong.
        page.putString("pzEnqueueTimestamp", Long.toString(enqueueTimestamp));
        return page;
    }

    /**
     * Skips only null; an empty string is still written.
     */
    private static void putIfSet(ClipboardPage page, String name, String value) {
        if (null != value) {
            page.putString(name, value);
        }
    }

    String getId() {
        return id;
    }

    String getActivityName() {
        return activityName;
    }

    /**
     * Returns a copy, so callers cannot change the builder's parameters; being a HashMap, the copy
     * does not keep insertion order.
     */
    Map<String, String> getActivityParams() {
        return new HashMap<>(activityParams);
    }

    String getAccessGroup() {
        return accessGroup;
    }

    boolean isRunInSRC() {
        return runInSRC;
    }

    String getTenantId() {
        return tenantId;
    }

    String getNodeId() {
        return nodeId;
    }

    int getAttempts() {
        return attempts;
    }

    boolean isEnqueueSnapshot() {
        return enqueueSnapshot;
    }

    ClipboardPage getContent() {
        return content;
    }

    ClipboardPage getSource() {
        return source;
    }

    QueueProcessorLockInfo getLockInfo() {
        // Builds a new lock info on each call from the three lock fields.
        return new QueueProcessorLockInfoImpl(lockingAttempts, firstLockingAttempt, lockConfig);
    }

    String getDelay() {
        return delay;
    }

    String getProcessorName() {
        return processorName;
    }

    String getCreateDateTime() {
        return createDateTime;
    }

    Map<String, AlertConfig> getAlertConfigs() {
        // Returns a copy, so callers cannot add or remove the builder's alert configs.
        return new HashMap<>(alertConfigs);
    }

    /**
     * The only getter here that wraps its value in an Optional; the others return null for unset
     * values.
     */
    Optional<ActivityStepExecutionContext> getActivityStepExecutionContext() {
        return Optional.ofNullable(activityStepExecutionContext);
    }

    BasicOperatorInfo getBasicOperatorInfo() {
        return basicOperatorInfo;
    }

    long getEnqueueTimestamp() {
        return enqueueTimestamp;
    }
}
