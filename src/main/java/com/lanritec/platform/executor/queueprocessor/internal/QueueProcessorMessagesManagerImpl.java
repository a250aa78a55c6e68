/*
 * Collects the queue messages and delayed-item changes that a thread defers during a transaction,
 * then either sends them out on commit or drops them on rollback. It keeps one lazily created
 * standard processor, a map of dedicated processors by name and a map of delayed dedicated
 * processors by name. getDedicatedQueueProcessor sends a name to one of the two maps depending on
 * whether its registered config is a delayed queue. getSerializedForm turns all deferred state
 * into a map of byte lists, and adoptSerializedForm rebuilds the processors from such a map, with
 * standard messages keyed under pzStandardProcessor and delayed items under DELAYEDQP.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;
import com.lanritec.belvarex.pub.context.StandardQueueProcessor;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueueProcessorMessagesManagerImpl implements QueueProcessorMessageManager {
    /**
     * Map key under which getSerializedForm stores the items of all delayed processors and under
     * which adoptSerializedForm looks for them; it equals the literal DELAYEDQP used on the
     * serializing side.
     */
    private static final String DELAYEDQP = "DELAYEDQP";
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper LOGGER = new LogHelper("QueueProcessorEnqueue");

    private final IPRThreadForModules thread;

    private final QueueProcessorDataSetOperations queueProcessorDataSetOperations;
    private final DelayedQueueProcessorOperations delayedQueueProcessorOperations;
    private final QueueProcessorRegistrar qpRegistrar;
    private final PRSessionProviderForModules sessionProvider;
    private final QueueProcessorMessageFactory messageFactory;

    /**
     * Null until getStandardQueueProcessor is first called or a serialized form containing
     * pzStandardProcessor is adopted. commit, rollback and getSerializedForm each check for null
     * and skip the standard processor when it is absent.
     */
    StandardQueueProcessorInternal standardQueueProcessor = null;
    /**
     * Dedicated processors stay in this map after commit and rollback, which only remove their
     * deferred messages, so the same instance is reused for later transactions on this thread.
     */
    private final Map<String, DedicatedQueueProcessorInternal> queueNameToQueueProcessorMap;
    /**
     * commit and rollback both clear this map at their end, so the next lookup after either
     * creates a fresh delayed processor.
     */
    private final Map<String, DelayedDedicatedQueueProcessorImpl> delayedQueueProcessorMap;

    public QueueProcessorMessagesManagerImpl(IPRThreadForModules thread,
                                             QueueProcessorDataSetOperations queueProcessorDataSetOperations,
                                             DelayedQueueProcessorOperations delayedQueueProcessorOperations,
                                             QueueProcessorRegistrar qpRegistrar,
                                             PRSessionProviderForModules sessionProvider,
                                             QueueProcessorMessageFactory messageFactory) {
        this.thread = thread;
        this.queueNameToQueueProcessorMap = new HashMap<String, DedicatedQueueProcessorInternal>();
        this.queueProcessorDataSetOperations = queueProcessorDataSetOperations;
        this.delayedQueueProcessorOperations = delayedQueueProcessorOperations;
        this.qpRegistrar = qpRegistrar;
        delayedQueueProcessorMap = new HashMap<String, DelayedDedicatedQueueProcessorImpl>();
        this.sessionProvider = sessionProvider;
        this.messageFactory = Objects.requireNonNull(messageFactory);
    }

    public DedicatedQueueProcessor getDedicatedQueueProcessor(String queueName) {
        return getQueueProcessor(queueName);
    }

    public StandardQueueProcessor getStandardQueueProcessor() {
        // Created on first request with an empty deferred-message map; later calls return the same
        // instance.
        if (null == standardQueueProcessor) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("creating new Standard queue processor instance");
            }
            standardQueueProcessor = new StandardQueueProcessorImpl(thread, new HashMap<String, List<ClipboardPage>>(), this.qpRegistrar,
                                                                    queueProcessorDataSetOperations, sessionProvider,messageFactory);

        }
        return standardQueueProcessor;
    }

    @VisibleForTesting
    void setStanardQueuProcessor(StandardQueueProcessorInternal standardQueueProcessor) {
        this.standardQueueProcessor = standardQueueProcessor;
    }

    private String getCurrentTransactionName() {

        // Assumes the thread's database is an EngineDatabase. The name returned becomes the key
        // for restored deferred messages and items.
        return ((EngineDatabase) thread.getDatabase()).getCurrentTransactionName();
    }

    private void defferedMsgsLog() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trying to commit deferred messages.");
        }
    }

    public void commit() {
        // This flag only drives the debug message below. It is true when the standard processor
        // exists and has a non-empty deferred list.
        boolean defferedMsgsExist = standardQueueProcessor != null &&
                standardQueueProcessor.getDeferredMessages() != null && !standardQueueProcessor.getDeferredMessages().isEmpty()
                ? true : false;
        if (defferedMsgsExist) {
            defferedMsgsLog();
        }
        Map<String, DedicatedQueueProcessorInternal> queueProcessorMap = getDedicatedQueueProcessorMap();

        // The first pass hands each dedicated processor's deferred pages to the data set under its
        // own queue name. Messages are removed only in a later pass, so if queuing throws partway,
        // for example for a name with no registered config, the deferred messages are still held.
        for (Entry<String, DedicatedQueueProcessorInternal> queueEntry : queueProcessorMap.entrySet()) {
            DedicatedQueueProcessorInternal queueProcessor = queueEntry.getValue();
            List<ClipboardPage> pages = queueProcessor.getDeferredMessages();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Commiting %d deferred messages of %s queue processor.", pages.size(), queueEntry.getKey());
            }
            // Logs the start message at most once, covering the case where the standard processor
            // had nothing but a dedicated one does.
            if (!defferedMsgsExist && pages.size() > 0) {
                defferedMsgsLog();
                defferedMsgsExist = true;
            }
            queuePagesToDataSet(pages, queueEntry.getKey());
        }
        if (standardQueueProcessor != null) {
            List<ClipboardPage> pages = standardQueueProcessor.getDeferredMessages();
            // Standard messages go out under the reserved name pzStandardProcessor, which must
            // have a registered config whenever there are pages, or queuePagesToDataSet throws.
            queuePagesToDataSet(pages, "pzStandardProcessor");
        }

        // Delayed processors commit through their own commit, not through the data set operations
        // used above.
        for (Entry<String, DelayedDedicatedQueueProcessorImpl> queueEntry : delayedQueueProcessorMap.entrySet()) {
            DelayedDedicatedQueueProcessorImpl queueProcessor = queueEntry.getValue();
            queueProcessor.commit();
        }

        // The second pass clears deferred messages only after every dedicated, standard and
        // delayed processor has been committed.
        for (Entry<String, DedicatedQueueProcessorInternal> queueEntry : queueProcessorMap.entrySet()) {
            DedicatedQueueProcessorInternal queueProcessor = queueEntry.getValue();
            queueProcessor.removeDeferredMessages();
        }
        if (standardQueueProcessor != null) {
            standardQueueProcessor.removeDeferredMessages();
        }
        delayedQueueProcessorMap.clear();

    }

    /**
     * A null or empty list does nothing and needs no registered config. Otherwise the config
     * supplies the partition key, and all pages are queued in one call as an array.
     */
    private void queuePagesToDataSet(List<ClipboardPage> pages, String queueName) {
        LOGGER.debug("Queuing messages to %s.", queueName);
        if (pages != null && !pages.isEmpty()) {
            QueueProcessorConfig qpConfig = qpRegistrar.getQueueProcessorConfig(queueName);
            if (qpConfig == null) {
                throw new AsyncProcessorException(String.format("Queue processor %s is not recognized.", queueName));
            }
            queueProcessorDataSetOperations.queueToDataSet(queueName, qpConfig.getPartitionKey(), thread.getPublicAPI(),
                                                           pages.toArray(new ClipboardPage[pages.size()]));
        }
    }

    private void rollbackMsgsLog() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trying to rollback deferred messages.");
        }
    }

    public void rollback() throws DatabaseException {
        // By operator precedence this reads as (the dedicated map is not empty) or (the standard
        // processor exists and has messages). Any registered dedicated processor therefore
        // triggers the log line, even one with no messages.
        boolean rollbackMsgsExist = queueNameToQueueProcessorMap.size() > 0 || standardQueueProcessor != null &&
                standardQueueProcessor.getDeferredMessages().size() > 0 ? true : false;
        if (rollbackMsgsExist) {
            rollbackMsgsLog();
        }
        for (Entry<String, DelayedDedicatedQueueProcessorImpl> queueEntry : delayedQueueProcessorMap.entrySet()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("rolling back %s delayed dedicated queue processor deferred messages.", queueEntry.getKey());
            }

            DelayedDedicatedQueueProcessorImpl queueProcessor = queueEntry.getValue();
            // Pending delete items of a delayed processor can also turn on the log line when
            // nothing else did.
            if (!rollbackMsgsExist && (queueProcessor.getDeferredDeleteItems() != null && queueProcessor.getDeferredDeleteItems().size() > 0)) {
                rollbackMsgsLog();
                rollbackMsgsExist = true;
            }
            // Each delayed processor undoes its own deferred items. The dedicated and standard
            // processors below only have their in-memory messages cleared, without queuing
            // anything.
            queueProcessor.rollback();

        }
        for (Entry<String, DedicatedQueueProcessorInternal> queueEntry : getDedicatedQueueProcessorMap().entrySet()) {
            DedicatedQueueProcessorInternal queueProcessor = queueEntry.getValue();
            queueProcessor.removeDeferredMessages();
        }

        if (standardQueueProcessor != null) {
            standardQueueProcessor.removeDeferredMessages();
        }
        delayedQueueProcessorMap.clear();
    }

    /**
     * Every dedicated processor gets an entry even when its list is empty. Null is returned only
     * when there are no dedicated, standard or delayed processors at all. For example, one
     * dedicated processor Q1 with no messages gives {Q1=[]}, not null.
     */
    public Map<String, List<byte[]>> getSerializedForm() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Serializing deferred messages.");
        }
        Map<String, DedicatedQueueProcessorInternal> dedicatedQPMap = getDedicatedQueueProcessorMap();
        Map<String, List<byte[]>> deferredListInStreamForm = new HashMap<String, List<byte[]>>();

        for (Entry<String, DedicatedQueueProcessorInternal> eachEntry : dedicatedQPMap.entrySet()) {
            List<ClipboardPage> messagePages =
                    eachEntry.getValue().getDeferredMessages();
            String queueProcessorName = eachEntry.getKey();
            deferredListInStreamForm.put(queueProcessorName, getMessagePagesInStreamForm(queueProcessorName, messagePages));
        }

        if (standardQueueProcessor != null) {
            deferredListInStreamForm.put("pzStandardProcessor",
                                         getMessagePagesInStreamForm("pzStandardProcessor",
                                                                     standardQueueProcessor.getDeferredMessages()));
        }

        // Adds the DELAYEDQP entry only if at least one delayed processor exists.
        getSerializedFormForDealyedQP(deferredListInStreamForm);

        if (deferredListInStreamForm.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No deferred messages to serialize.");
            }
            return null;
        }
        return deferredListInStreamForm;

    }

    /**
     * A page that fails to convert is logged and left out, so the returned list can be shorter
     * than the input. A null input gives an empty list.
     */
    private List<byte[]> getMessagePagesInStreamForm(String queueProcessorName, List<ClipboardPage> messagePages) {
        List<byte[]> listOfPagesInStreamForm = new ArrayList<byte[]>();
        if (messagePages != null) {
            for (ClipboardPage aPage : messagePages) {
                try {
                    listOfPagesInStreamForm.add(convertPageToStream(aPage));
                } catch (InvalidStreamError e) {
                    LOGGER.error(
                            "Unable to convert queue item page to stream form. Failed to passivate. Queue Processor Name : "
                                    + queueProcessorName, e);
                }
            }
        }
        return listOfPagesInStreamForm;
    }

    private byte[] convertPageToStream(ClipboardPage aPage) throws InvalidStreamError {
        // Assumes every deferred page is a ClipboardPageAPI; any other implementation fails here
        // with ClassCastException.
        return ((ClipboardPageAPI) aPage).getStreamForm();
    }

    /**
     * Replaces the dedicated and standard processors wholesale but leaves the delayed map in
     * place. Restored delayed processors overwrite existing ones of the same name, and the others
     * remain. The standard processor stays null unless its key is present. The expected input is
     * the map produced by getSerializedForm.
     */
    public void adoptSerializedForm(Map<String, List<byte[]>> serializedData) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adopt serialized pages to clipboard pages.");
        }
        queueNameToQueueProcessorMap.clear();
        standardQueueProcessor = null;

        for (Entry<String, List<byte[]>> eachEntry : serializedData.entrySet()) {
            List<byte[]> pagesInStreamForm = eachEntry.getValue();
            String queueProcessorName = eachEntry.getKey();
            // Key dispatch mirrors getSerializedForm: first the reserved standard name, then
            // DELAYEDQP, and every other key is treated as a dedicated processor name.
            if (queueProcessorName.equals("pzStandardProcessor")) {
                Map<String, List<ClipboardPage>> deferredMessagesMap = adoptMessageStreamToPages(queueProcessorName,
                                                                                                 pagesInStreamForm);
                standardQueueProcessor = new StandardQueueProcessorImpl(thread, deferredMessagesMap, this.qpRegistrar,
                                                                        queueProcessorDataSetOperations, sessionProvider,messageFactory);
            } else if (DELAYEDQP.equals(queueProcessorName)) {
                deserializeForDelayedQp(pagesInStreamForm);
            } else {
                Map<String, List<ClipboardPage>> deferredMessagesMap = adoptMessageStreamToPages(queueProcessorName,
                                                                                                 pagesInStreamForm);
                // Puts directly into the map rather than going through addQueueProcessorToMap. The
                // reserved name never reaches this branch because the first branch takes it.
                queueNameToQueueProcessorMap.put(
                        queueProcessorName,
                        new DedicatedQueueProcessorImpl(queueProcessorName, thread, deferredMessagesMap, qpRegistrar,
                                                        queueProcessorDataSetOperations, sessionProvider,messageFactory));

            }
        }
    }

    private Map<String, List<ClipboardPage>> adoptMessageStreamToPages(String queueProcessorName,
                                                                       List<byte[]> pagesInStreamForm) {
        // The result holds one list under the current transaction name, so restored messages
        // belong to whichever transaction is active when adoption runs. Streams that fail to adopt
        // are logged and skipped, which leaves a shorter list.
        Map<String, List<ClipboardPage>> deferredMessagesMap = new HashMap<String, List<ClipboardPage>>();
        List<ClipboardPage> listOfMessagePages = new ArrayList<ClipboardPage>();
        deferredMessagesMap.put(getCurrentTransactionName(), listOfMessagePages);
        for (byte[] pageInStreamForm : pagesInStreamForm) {
            try {
                // Each stream is loaded into a fresh page of class System-Message-QueueProcessor
                // through adoptStreamForm.
                ClipboardPageAPI messagePage = (ClipboardPageAPI) thread.createPage("System-Message-QueueProcessor",
                                                                                    "");
                messagePage.adoptStreamForm(pageInStreamForm);
                listOfMessagePages.add(messagePage);
            } catch (InvalidStreamError e) {
                LOGGER.error("Unable to convert stream to clipboardPage. Failed to activate. Queue Processor Name : "
                                     + queueProcessorName, e);
            }
        }
        return deferredMessagesMap;
    }

    @VisibleForTesting
    Map<String, DedicatedQueueProcessorInternal> getDedicatedQueueProcessorMap() {
        return queueNameToQueueProcessorMap;
    }

    @VisibleForTesting
    Map<String, DelayedDedicatedQueueProcessorImpl> getDelayedDedicatedQueueProcessorMap() {
        return delayedQueueProcessorMap;
    }

    private void addQueueProcessorToMap(String queueName, DedicatedQueueProcessorInternal queueProcessor) {

        // pzStandardProcessor is reserved because commit and the serialized form use that name for
        // the standard processor's messages.
        if (queueName.equals("pzStandardProcessor")) {
            throw new PRRuntimeException("Name: " + queueName + " cannot be used for dedicated queue processor");
        }

        queueNameToQueueProcessorMap.put(queueName, queueProcessor);

    }

    private DedicatedQueueProcessor getQueueProcessor(String queueProcessorName) {
        // A delayed-queue config sends the name to the delayed map; a non-delayed or missing
        // config sends it to the dedicated map. An unregistered name therefore still gets a
        // processor, and commit later throws AsyncProcessorException if that processor holds
        // pages.
        QueueProcessorConfig config = qpRegistrar.getQueueProcessorConfig(queueProcessorName);

        if (null != config && config.isDelayedQueue()) {
            DelayedDedicatedQueueProcessorImpl delayedQueueProcessor = delayedQueueProcessorMap.get(queueProcessorName);
            if (null == delayedQueueProcessor) {
                // Created once per name and reused until commit or rollback clears the delayed
                // map.
                delayedQueueProcessor = new DelayedDedicatedQueueProcessorImpl(queueProcessorName, thread,
                                                                               new HashMap<>(), qpRegistrar, delayedQueueProcessorOperations,
                                                                               sessionProvider,messageFactory);
                delayedQueueProcessorMap.put(queueProcessorName, delayedQueueProcessor);
            }
            return delayedQueueProcessor;
        }

        DedicatedQueueProcessorInternal dedicatedQueueProcessor = getDedicatedQueueProcessorMap().get(queueProcessorName);
        if (null == dedicatedQueueProcessor) {

            // Created lazily with an empty deferred map and kept for the life of this manager
            // unless adoptSerializedForm clears the map.
            dedicatedQueueProcessor = new DedicatedQueueProcessorImpl(queueProcessorName, thread,
                                                                      new HashMap<String, List<ClipboardPage>>(), qpRegistrar,
                                                                      queueProcessorDataSetOperations, sessionProvider,messageFactory);

            addQueueProcessorToMap(queueProcessorName, dedicatedQueueProcessor);
        }

        return dedicatedQueueProcessor;
    }

    /**
     * Each delayed processor becomes one byte array: an XML-encoded map from its name to a map
     * with keys DEFERREDUPDATED and DEFERREDDELETE, where a null list leaves its key out. For
     * processor Q1 with update items [a] and no delete list, the encoded value is
     * {Q1={DEFERREDUPDATED=[a]}}.
     */
    private void getSerializedFormForDealyedQP(Map<String, List<byte[]>> deferredListInStreamForm) {
        List<byte[]> serializedList = new ArrayList<byte[]>();
        for (Entry<String, DelayedDedicatedQueueProcessorImpl> eachEntry : delayedQueueProcessorMap.entrySet()) {
            List<String> updateitemIdList = eachEntry.getValue().getDeferredUpdateItems();
            List<String> deleteitemIdList = eachEntry.getValue().getDeferredDeleteItems();
            Map<String, List<String>> updateItemMap = new HashMap<String, List<String>>();
            if (updateitemIdList != null) {
                updateItemMap.put("DEFERREDUPDATED", updateitemIdList);
            }

            if (deleteitemIdList != null) {
                updateItemMap.put("DEFERREDDELETE", deleteitemIdList);
            }
            Map<String, Map<String, List<String>>> qpMap = new HashMap<String, Map<String, List<String>>>();
            String queueProcessorName = eachEntry.getKey();
            qpMap.put(queueProcessorName, updateItemMap);
            String serializedMap = convertToString(qpMap);
            // The string from convertToString is turned back into bytes with the platform default
            // charset.
            serializedList.add(serializedMap.getBytes());
        }
        if (!serializedList.isEmpty()) {
            deferredListInStreamForm.put("DELAYEDQP", serializedList);
        }

    }

    @SuppressWarnings({"unchecked", "regions"})
    private void deserializeForDelayedQp(List<byte[]> pagesInStreamForm) {
        // An empty DELAYEDQP list leaves the delayed map unchanged.
        if (pagesInStreamForm.isEmpty()) {
            return;
        }
        // each element holds the serialized deferred items of one delayed queue processor
        for (byte[] serializedQpMap : pagesInStreamForm) {
            // Each array is checked against the whitelist before XMLDecoder sees it, because
            // XMLDecoder instantiates the classes and calls the methods that the XML names.
            // Rejected arrays are logged and skipped, so their processors are not restored.
            if (!isSafeDelayedQpXml(serializedQpMap)) {
                LOGGER.error("Unexpected content in serialized delayed queue processor items. Failed to activate.");
                continue;
            }
            XMLDecoder xmlDecoder = new XMLDecoder(new ByteArrayInputStream(serializedQpMap));
            // The cast is unchecked. The whitelist admits only HashMap, ArrayList, string, char
            // and null elements, which is the shape that convertToString produces.
            Map<String, Map<String, List<String>>> parsedMap = (Map<String, Map<String, List<String>>>) xmlDecoder.readObject();
            xmlDecoder.close();

            for (Entry<String, Map<String, List<String>>> eachEntry : parsedMap.entrySet()) {
                String queueProcessorName = eachEntry.getKey();
                Map<String, List<String>> deferredMap = eachEntry.getValue();
                Map<String, List<String>> deferredUpdateItems = new HashMap<String, List<String>>();
                // A missing key gives a null list stored under the current transaction name,
                // matching a processor that had no such list when it was serialized.
                List<String> deferredupdatedList = deferredMap.get("DEFERREDUPDATED");
                deferredUpdateItems.put(getCurrentTransactionName(), deferredupdatedList);
                Map<String, List<String>> deferredDeleteItems = new HashMap<String, List<String>>();
                List<String> deferreddeleteList = deferredMap.get("DEFERREDDELETE");
                deferredDeleteItems.put(getCurrentTransactionName(), deferreddeleteList);

                // This constructor takes the restored update and delete items, whereas the lookup
                // path in getQueueProcessor starts a processor with none.
                DelayedDedicatedQueueProcessorImpl delayedQueueProcessor = new DelayedDedicatedQueueProcessorImpl(queueProcessorName,
                                                                                                                  thread, new HashMap<>(), qpRegistrar, delayedQueueProcessorOperations,
                                                                                                                  deferredUpdateItems, deferredDeleteItems, sessionProvider,messageFactory);
                delayedQueueProcessorMap.put(queueProcessorName, delayedQueueProcessor);

            }
        }

    }

    /**
     * Parses the bytes into a DOM first and accepts them only if the root element is java and
     * every element beneath it passes the tag and attribute rules. Any parse failure, including a
     * DOCTYPE declaration, which the enabled feature rejects, returns false instead of throwing.
     */
    private static boolean isSafeDelayedQpXml(byte[] serializedQpMap) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(serializedQpMap));
            Element root = document.getDocumentElement();
            return "java".equals(root.getTagName()) && isAllowedDelayedQpElement(root) && isSafeDelayedQpNode(root);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks the tree depth first. Text, CDATA and comment children are ignored, and any other
     * non-element child, such as a processing instruction, rejects the document. Each element
     * child must pass the attribute rules and this same check for its own children.
     */
    private static boolean isSafeDelayedQpNode(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.COMMENT_NODE) {
                continue;
            }
            if (type != Node.ELEMENT_NODE || !isAllowedDelayedQpElement((Element) child) || !isSafeDelayedQpNode(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every attribute must be on the list for its tag, and then the tag itself must be one of
     * java, object, void, string, char or null. string and null pass only with no attributes,
     * since no attribute name is allowed for them. For example, object with class
     * java.util.HashMap passes, object with class java.util.TreeMap fails on the class value, and
     * void with only an id fails because void must carry a method attribute whose value is put or
     * add.
     */
    private static boolean isAllowedDelayedQpElement(Element element) {
        String tag = element.getTagName();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            String value = attributes.item(i).getNodeValue();
            boolean allowed;
            if ("java".equals(tag)) {
                // The root may carry only the version and class attributes that XMLEncoder writes,
                // with class naming java.beans.XMLDecoder.
                allowed = "version".equals(name) || ("class".equals(name) && "java.beans.XMLDecoder".equals(value));
            } else if ("object".equals(tag)) {
                allowed = "id".equals(name) || "idref".equals(name) || ("class".equals(name)
                        && ("java.util.HashMap".equals(value) || "java.util.ArrayList".equals(value)));
            } else if ("void".equals(tag)) {
                allowed = "id".equals(name) || ("method".equals(name) && ("put".equals(value) || "add".equals(value)));
            } else if ("char".equals(tag)) {
                allowed = "code".equals(name);
            } else {
                allowed = false;
            }
            if (!allowed) {
                return false;
            }
        }
        if ("void".equals(tag)) {
            return element.hasAttribute("method");
        }
        return "java".equals(tag) || "object".equals(tag) || "string".equals(tag) || "char".equals(tag) || "null".equals(tag);
    }

    /**
     * XMLEncoder writes a java root element, object elements for the HashMap and ArrayList values
     * and void elements for their put and add calls, which is exactly what
     * isAllowedDelayedQpElement accepts. Closing the encoder before reading the stream ensures the
     * closing tags have been written.
     */
    private String convertToString(Map<String, Map<String, List<String>>> qpMap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder xmlEncoder = new XMLEncoder(bos);
        xmlEncoder.writeObject(qpMap);
        xmlEncoder.flush();
        xmlEncoder.close();
        return bos.toString();
    }
}
