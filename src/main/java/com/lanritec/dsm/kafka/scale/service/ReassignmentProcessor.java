/*
 * Drives a Kafka partition reassignment through a state machine. It writes the request to the
 * /admin/reassign_partitions node through kafkaCharlatanService and records each node change in
 * nodeUpdateDao. start blocks its caller: each step runs the current state's on(), which either
 * enqueues the next event itself or starts a NodeMonitor that polls the store on its own thread.
 * The step then waits on the shared event queue and follows the transition table built in the
 * constructor. stop() and the monitors only feed that queue, and addEvent drops events unless a
 * run is active. A hanging reassignment is recovered by deleting the request and the /controller
 * node, waiting for a new controller, and resubmitting if the replicas still differ.
 */
package com.lanritec.dsm.kafka.scale.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.lanritec.charlatan.node.bean.CreateMode;
import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.node.bean.NodeUpdate;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.charlatan.watches.bean.Watcher;
import com.lanritec.charlatan.watches.dao.NodeUpdateDao;
import com.lanritec.dsm.dnode.api.StreamServiceException;
import com.lanritec.dsm.dnode.impl.prpc.PrpcThreadFactory;
import com.lanritec.dsm.kafka.impl.bean.TopicData;
import com.lanritec.dsm.kafka.scale.bean.TopicPartition;
import com.lanritec.dsm.kafka.scale.bean.TopicsAssignments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReassignmentProcessor {
    private static final Logger logger = LoggerFactory.getLogger(ReassignmentProcessor.class);
    protected static final String REASSIGN_PARTITIONS_PATH = "/admin/reassign_partitions";
    protected static final String CONTROLLER_PATH = "/controller";

    private final KafkaCharlatanService kafkaCharlatanService;
    private final NodeUpdateDao nodeUpdateDao;
    private final ObjectMapper mapper;

    /**
     * Transition table of state to (event to next state). Keys match by state class, because of
     * ReassignmentState.equals. The three end states have no entry, so processState throws if
     * handed one.
     */
    private final Map<ReassignmentState, EnumMap<Event, ReassignmentState>> eventStates;
    /**
     * Fed by the states' own on() calls, by monitor threads and by stop(); processState takes one
     * event per call, and resetState clears it.
     */
    private final LinkedBlockingQueue<Event> events;
    protected TopicsAssignments requestedTopicAssignment;
    /**
     * Lazily built lookup form of requestedTopicAssignment, kept until resetState.
     */
    private Map<String, Map<Integer, List<Integer>>> requestedAssignmentMap;
    private ReassignmentState currentState;
    /**
     * Set for the length of one start() call; addEvent and stop() do nothing while it is false.
     */
    private final AtomicBoolean isRunning;

    /**
     * One shared instance per state. The two monitoring states each own a NodeMonitor, which is
     * reused across runs.
     */
    protected ReassignmentState NO_ONGOING_REASSIGNMENT = new NoOngoingReassignment();
    protected ReassignmentState ONGOING_REASSIGNMENT = new OngoingReassignment(new PrpcThreadFactory(null, "Kafka-node-monitor"));
    protected ReassignmentState HANGING_REASSIGNMENT = new HangingReassignment();
    protected ReassignmentState UNCLEAN_CONTROLLER = new UncleanController();
    protected ReassignmentState ONGOING_CONTROLLER_REELECTION = new OngoingControllerReelection(new PrpcThreadFactory(null, "Kafka-node-monitor"));
    protected ReassignmentState CONTROLLER_REELECTED = new ControllerReelected();
    protected ReassignmentState REASSIGNMENT_COMPLETED_UNCLEAN = new ReassignmentCompletedUnclean();
    protected ReassignmentState REASSIGNMENT_COMPLETED = new ReassignmentCompletedSuccessful();
    protected ReassignmentState REASSIGNMENT_FAILED = new ReassignmentFailed();
    protected ReassignmentState REASSIGNMENT_CANCELED = new ReassignmentCanceled();

    public ReassignmentProcessor(KafkaCharlatanService kafkaCharlatanService, NodeUpdateDao nodeUpdateDao){
        this.kafkaCharlatanService = kafkaCharlatanService;
        this.nodeUpdateDao = nodeUpdateDao;
        this.mapper = new ObjectMapper();
        this.events = new LinkedBlockingQueue<>();
        this.eventStates = new HashMap<>();
        this.currentState = NO_ONGOING_REASSIGNMENT;
        this.isRunning = new AtomicBoolean(false);

        // Every state that has transitions accepts ReassignmentCanceled, so stop() can end a run
        // from any of them. The path ONGOING, HANGING, UNCLEAN_CONTROLLER,
        // ONGOING_CONTROLLER_REELECTION, CONTROLLER_REELECTED, REASSIGNMENT_COMPLETED_UNCLEAN and
        // back to ONGOING can repeat until the assignment is clean or the run fails, is canceled
        // or times out.
        addStateTransition(NO_ONGOING_REASSIGNMENT, Event.ReassignmentRequested, ONGOING_REASSIGNMENT);
        addStateTransition(NO_ONGOING_REASSIGNMENT, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);
        addStateTransition(NO_ONGOING_REASSIGNMENT, Event.HangingReassignmentDetected, HANGING_REASSIGNMENT);
        addStateTransition(NO_ONGOING_REASSIGNMENT, Event.ReassignmentFailed, REASSIGNMENT_FAILED);
        addStateTransition(NO_ONGOING_REASSIGNMENT, Event.ReassignmentCompleted, REASSIGNMENT_COMPLETED);

        addStateTransition(ONGOING_REASSIGNMENT, Event.HangingReassignmentDetected, HANGING_REASSIGNMENT);
        addStateTransition(ONGOING_REASSIGNMENT, Event.ReassignmentCompleted, REASSIGNMENT_COMPLETED);
        addStateTransition(ONGOING_REASSIGNMENT, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);
        addStateTransition(ONGOING_REASSIGNMENT, Event.ReassignmentFailed, REASSIGNMENT_FAILED);

        addStateTransition(HANGING_REASSIGNMENT, Event.UncleanControllerDetected, UNCLEAN_CONTROLLER);
        addStateTransition(HANGING_REASSIGNMENT, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);

        addStateTransition(UNCLEAN_CONTROLLER, Event.ControllerReelectionRequested, ONGOING_CONTROLLER_REELECTION);
        addStateTransition(UNCLEAN_CONTROLLER, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);

        addStateTransition(ONGOING_CONTROLLER_REELECTION, Event.ControllerReelectionCompleted, CONTROLLER_REELECTED);
        addStateTransition(ONGOING_CONTROLLER_REELECTION, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);

        addStateTransition(CONTROLLER_REELECTED, Event.ReassignmentCompleted, REASSIGNMENT_COMPLETED);
        addStateTransition(CONTROLLER_REELECTED, Event.UncleanAssignmentDetected, REASSIGNMENT_COMPLETED_UNCLEAN);
        addStateTransition(CONTROLLER_REELECTED, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);
        
        addStateTransition(REASSIGNMENT_COMPLETED_UNCLEAN, Event.ReassignmentRequested, ONGOING_REASSIGNMENT);
        addStateTransition(REASSIGNMENT_COMPLETED_UNCLEAN, Event.ReassignmentCanceled, REASSIGNMENT_CANCELED);
    }

    /**
     * Creates each start state's EnumMap on first use; a repeated state and event pair overwrites
     * the earlier target.
     */
    private void addStateTransition(ReassignmentState startState, Event event, ReassignmentState endState){
        EnumMap<Event, ReassignmentState> stateEventMap = eventStates.get(startState);
        if(stateEventMap == null){
            stateEventMap = new EnumMap<>(Event.class);
            eventStates.put(startState, stateEventMap);
        }
        stateEventMap.put(event, endState);
    }

    public void start(TopicsAssignments topicAssignments){
        // compareAndSet makes a second concurrent call fail with IllegalStateException instead of
        // sharing the fields of the running call.
        Preconditions.checkState(isRunning.compareAndSet(false, true), "Another topic reassignment is on");
        requestedTopicAssignment = topicAssignments;
        logger.debug("Starting reassignment, initial state [{}]", currentState);

        try {
            // Runs on the caller's thread; each iteration can block up to the current state's
            // maxTimeout while waiting for an event.
            while (!currentState.endState()) {
                currentState = processState(currentState);
            }
            // This exception is a StreamServiceException, so the catch below rethrows it
            // unchanged.
            if (currentState == REASSIGNMENT_FAILED) {
                throw new StreamServiceException("Reassignment failed");
            }
        }catch (Exception e){
            // processState does not change currentState when it throws, so this stops any monitor
            // the failing state started.
            currentState.off();
            Throwables.propagateIfInstanceOf(e, StreamServiceException.class);
            throw new StreamServiceException("Unable to finish reassignment", e);
        }finally {
            // Runs on success, cancel and failure alike, so the next start begins from
            // NO_ONGOING_REASSIGNMENT with an empty queue.
            resetState();
        }
    }

    /**
     * Synchronized with addEvent, so no event can land in the queue between the clear and
     * isRunning becoming false.
     */
    private synchronized void resetState(){
        requestedTopicAssignment = null;
        requestedAssignmentMap = null;
        currentState = NO_ONGOING_REASSIGNMENT;
        events.clear();
        isRunning.set(false);
    }

    protected ReassignmentState processState(ReassignmentState state){
        Map<Event, ReassignmentState> eventStateMap = eventStates.get(state);
        if(eventStateMap == null){
            throw new StreamServiceException("Kafka undefined state:" + state);
        }
        // on() runs on every call, even when an unknown event keeps the same state, so entry
        // actions can repeat. NodeMonitor.start ignores a second start.
        state.on();
        try{
            // currentState is the same object as state here, because start passes currentState in.
            Event event = events.poll(currentState.maxTimeout(), TimeUnit.MILLISECONDS);
            if(event == null){
                throw new StreamServiceException(currentState + " timed out");
            }

            ReassignmentState nextState = eventStateMap.get(event);
            if(nextState != null){
                // off() runs only on a real transition, so staying in the same state keeps its
                // monitor running.
                state.off();
                return nextState;
            }else {
                logger.warn(String.format("The event %s is undefined in state [%s]", event, currentState));
                return state;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that poll cleared before turning the interruption into a
            // StreamServiceException.
            Thread.currentThread().interrupt();
            throw new StreamServiceException(currentState + " interrupted", e);
        }
    }

    public boolean isRunning(){
        return isRunning.get();
    }

    @VisibleForTesting
    void setRunning(boolean running) {
        isRunning.set(running);
    }

    /**
     * Only enqueues the cancel; start's loop acts on it after the current wait receives it and any
     * events ahead of it.
     */
    public synchronized void stop(){
        if(isRunning()){
            addEvent(Event.ReassignmentCanceled);
        }
    }

    synchronized void addEvent(Event event){
        if(isRunning()){
            events.add(event);
        }
    }

    ReassignmentState getCurrentState() {
        return currentState;
    }

    enum Event{
        ReassignmentRequested,
        HangingReassignmentDetected,
        UncleanControllerDetected,
        ControllerReelectionRequested,
        ControllerReelectionCompleted,
        UncleanAssignmentDetected,
        ReassignmentCompleted, 
        ReassignmentCanceled, 
        ReassignmentFailed;
    }

    /**
     * Polls an EventCheck on a single-thread scheduler while a monitoring state is active. Its
     * isRunning flag is separate from the processor's.
     */
    class NodeMonitor{
        private final long startTimeMs;
        private final EventCheck eventCheck;
        private ScheduledExecutorService service;
        private ThreadFactory threadFactory;
        private boolean isRunning;

        public NodeMonitor(EventCheck eventCheck, ThreadFactory threadFactory){
            this.eventCheck = eventCheck;
            this.threadFactory = threadFactory;
            startTimeMs = System.currentTimeMillis();
        }

        synchronized void start(){
            if(!isRunning){
                isRunning = true;
                // A new executor on each start, because the stop below ends the previous one with
                // shutdownNow.
                service = Executors.newSingleThreadScheduledExecutor(threadFactory);
                // The first check runs after 500 ms, then again 3000 ms after each previous check
                // ends.
                service.scheduleWithFixedDelay(new ReassignmentProcessorNodeMonitorClosure(this), 500, 3000, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Gives the polling closure access to the private event check.
         */
        static EventCheck access$000(NodeMonitor monitor) {
            return monitor.eventCheck;
        }

        /**
         * Posts the detected event and shuts the scheduler down. Later calls find isRunning false
         * and post nothing, so at most one event per start.
         */
        synchronized void stop(Event event){
            if(isRunning){
                logger.debug(String.format("Completed in %d ms", System.currentTimeMillis() - startTimeMs));
                addEvent(event);
                stop();
            }
        }

        private synchronized void stop(){
            if(isRunning){
                if(service != null) {
                    // shutdownNow also interrupts a check already in progress.
                    service.shutdownNow();
                }
                isRunning = false;
            }
        }
    }

    /**
     * Default state: not terminal, no entry or exit action, and a two-minute event timeout.
     * Equality and hashing use only the class, so any two instances of one subclass are the same
     * table key; equals reads the argument's class with no null check.
     */
    public abstract class ReassignmentState {
        boolean endState(){
            return false;
        }

        void on() {
        }

        void off() {
        }

        long maxTimeout() {
            // 1000 * 60 * 2 = 120000 ms; the long suffix makes the product a long.
            return 1000 * 60 * 2l;
        }

        public String toString() {
            return getClass().getSimpleName();
        }

        @Override
        public boolean equals(Object object) {
            return getClass() == object.getClass();
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(getClass().getName());
        }
    }

    public class NoOngoingReassignment extends ReassignmentState{

        @Override
        void on() {
            try {
                // An empty partition list finishes at once without touching the store.
                if (requestedTopicAssignment.getPartitions().isEmpty()) {
                    logger.debug("No partition reassignment is needed as no data exist");
                    addEvent(Event.ReassignmentCompleted);
                } else {
                    // The request is serialized with Jackson and stored as a persistent node. A
                    // false result is handled as a leftover reassignment and routed to the hanging
                    // path. A true result records NodeCreated for the node and NodeChildrenChanged
                    // for /admin before ReassignmentRequested.
                    boolean repartitionAssignmentCreated = kafkaCharlatanService.createNode(new Node(REASSIGN_PARTITIONS_PATH,
                            mapper.writeValueAsBytes(requestedTopicAssignment), CreateMode.PERSISTENT));
                    if (!repartitionAssignmentCreated) {
                        addEvent(Event.HangingReassignmentDetected);
                    } else {
                        insertNodeUpdate(REASSIGN_PARTITIONS_PATH, Watcher.Event.Type.NodeCreated);
                        insertNodeUpdate("/admin", Watcher.Event.Type.NodeChildrenChanged);
                        addEvent(Event.ReassignmentRequested);
                    }
                }
            } catch (IOException |RecordNotFoundException e) {
                // Both Jackson write errors and store lookup errors leave processState and end the
                // run through start's catch.
                throw new StreamServiceException("Unable to create reassignment", e);
            }
        }
    }

    public class OngoingReassignment extends ReassignmentState{
        /**
         * 1000 * 60 * 60 * 6 = 21,600,000 ms, which fits in an int.
         */
        private static final int MAX_REASSIGNMENT_TIME_MS = 1000 * 60 * 60 * 6;
        /**
         * How long a terminal status must stay unchanged before ReassignmentCheck reports it.
         */
        private static final int HANGING_REASSIGNMENT_DETECTION_TIME_MS = 1000 * 60; //1min
        private NodeMonitor reassignmentMonitor;
        private final ReassignmentCheck reassignmentCheck;
        private int maxReassignmentTime = MAX_REASSIGNMENT_TIME_MS;

        public OngoingReassignment(ThreadFactory threadFactory) {
            this.reassignmentCheck = new ReassignmentCheck(HANGING_REASSIGNMENT_DETECTION_TIME_MS);
            this.reassignmentMonitor = new NodeMonitor(reassignmentCheck, threadFactory);
        }

        @Override
        void on() {
            // Forgets a status remembered from an earlier pass, such as before a resubmission, so
            // the one-minute wait starts fresh.
            reassignmentCheck.hangingStatus = null;
            reassignmentMonitor.start();
        }

        @Override
        void off() {
            reassignmentMonitor.stop();
        }

        @Override
        long maxTimeout() {
            // The processor waits up to six hours for the monitor's event before timing out the
            // run.
            return maxReassignmentTime;
        }
    }

    interface EventCheck{
        Event detectedNodeEvent();
    }

    /**
     * Runs on the monitor thread every poll; returning null means no event yet.
     */
    class ReassignmentCheck implements EventCheck {
        private AssignmentStatus hangingStatus;
        private long hangingStatusTimeMs;
        private long maxWaitTime;

        ReassignmentCheck(int maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
        }

        @Override
        public Event detectedNodeEvent() {
            // The request node being gone is treated as the reassignment having finished.
            if(!kafkaCharlatanService.existsNode(REASSIGN_PARTITIONS_PATH)){
                return Event.ReassignmentCompleted;
            }

            // Check if assignment is correct based on brokers and zookeeper assignment.
            AssignmentStatus status = getAssignmentStatus();
            if (status.isEndState()) {
                // The timer restarts whenever the observed terminal status changes. A non-terminal
                // status clears the tracked status.
                if (hangingStatus != status) {
                    hangingStatus = status;
                    hangingStatusTimeMs = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - hangingStatusTimeMs >= maxWaitTime) {
                    // With maxWaitTime 60000, COMPLETED first seen at t=0 and seen again at a poll
                    // at t=60000 or later gives HangingReassignmentDetected: the request node
                    // lingers although the replicas match. NOT_COMPLETED_PAUSED held as long gives
                    // ReassignmentFailed.
                    return hangingStatus == AssignmentStatus.NOT_COMPLETED_PAUSED ?
                            Event.ReassignmentFailed : Event.HangingReassignmentDetected;
                }
            } else {
                hangingStatus = null;
            }
            return null;
        }
    }

    public class HangingReassignment extends ReassignmentState{
        @Override
        void on() {
            // Update records are written only when the delete reports success, but the controller
            // step is queued either way.
            if(kafkaCharlatanService.deleteNode(REASSIGN_PARTITIONS_PATH)) {
                insertNodeUpdate(REASSIGN_PARTITIONS_PATH, Watcher.Event.Type.NodeDeleted);
                insertNodeUpdate("/admin", Watcher.Event.Type.NodeChildrenChanged);
            }
            addEvent(Event.UncleanControllerDetected);
        }
    }

    public class UncleanController extends ReassignmentState {
        public UncleanController() {
        }

        @Override
        void on() {
            // Removing /controller is meant to make a new controller be elected. The NodeDeleted
            // update is recorded whatever deleteNode returned.
            kafkaCharlatanService.deleteNode(CONTROLLER_PATH);
            insertNodeUpdate(CONTROLLER_PATH, Watcher.Event.Type.NodeDeleted);
            addEvent(Event.ControllerReelectionRequested);
        }

    }

    public class OngoingControllerReelection extends ReassignmentState{
        private NodeMonitor controllerMonitor;

        public OngoingControllerReelection(ThreadFactory threadFactory) {
            this.controllerMonitor = new NodeMonitor(new ControllerReelectionCheck(), threadFactory);
        }

        @Override
        void on() {
            controllerMonitor.start();
        }

        @Override
        void off() {
            controllerMonitor.stop();
        }

        @Override
        long maxTimeout() {
            // 1000 * 60 * 5 = 300000 ms to see a new /controller node.
            return 1000 * 60 * 5;
        }
    }

    class ControllerReelectionCheck implements EventCheck{

        @Override
        public Event detectedNodeEvent() {
            // The /controller node existing again counts as the election having finished.
            boolean existControllerNode = kafkaCharlatanService.existsNode(CONTROLLER_PATH);
            if(existControllerNode){
                return Event.ControllerReelectionCompleted;
            }
            return null;
        }
    }

    public class ControllerReelected extends ReassignmentState{
        @Override
        void on() {
            // Only an exact COMPLETED ends the run. COMPLETED_UNCLEAN or either NOT_COMPLETED
            // status leads to a resubmission through REASSIGNMENT_COMPLETED_UNCLEAN.
            if(getAssignmentStatus() == AssignmentStatus.COMPLETED){
                addEvent(Event.ReassignmentCompleted);
            }else{
                addEvent(Event.UncleanAssignmentDetected);
            }
        }
    }

    public class ReassignmentCompletedUnclean extends ReassignmentState{
        @Override
        void on() {
            try {
                boolean repartitionAssignmentCreated = kafkaCharlatanService.createNode(new Node(REASSIGN_PARTITIONS_PATH,
                        mapper.writeValueAsBytes(requestedTopicAssignment), CreateMode.PERSISTENT));

                // Unlike the first submission, a node that already exists here is an error and
                // ends the run.
                if (!repartitionAssignmentCreated) {
                    throw new StreamServiceException("Another partition reassignment currently in progress");
                }

                insertNodeUpdate(REASSIGN_PARTITIONS_PATH, Watcher.Event.Type.NodeCreated);
                insertNodeUpdate("/admin", Watcher.Event.Type.NodeChildrenChanged);
                addEvent(Event.ReassignmentRequested);
            } catch (IOException|RecordNotFoundException e) {
                throw new StreamServiceException("Unable to create reassignment request", e);
            }
        }
    }

    /**
     * The end states return true from endState, so start's loop stops on reaching them; they have
     * no transitions.
     */
    public class ReassignmentCompletedSuccessful extends ReassignmentState {

        public ReassignmentCompletedSuccessful() {
        }

        @Override
        void on() {
            logger.debug("Reassignment completed!");
        }

        @Override
        boolean endState() {
            return true;
        }
    }

    public class ReassignmentCanceled extends ReassignmentState {
        public ReassignmentCanceled() {
        }

        @Override
        void on() {
            logger.debug("Reassignment canceled");
        }

        @Override
        boolean endState() {
            return true;
        }
    }

    public class ReassignmentFailed extends ReassignmentState{
        public ReassignmentFailed() {
        }

        @Override
        void on() {
            logger.debug("Reassignment failed");
        }

        @Override
        boolean endState() {
            return true;
        }
    }

    private void insertNodeUpdate(String nodeName, Watcher.Event.Type eventType){
        // Stamps the record with the current time and -1 as its last argument.
        NodeUpdate childrenChangeUpdate = new NodeUpdate(eventType, nodeName, System.currentTimeMillis(), -1);
        nodeUpdateDao.insertUpdate(childrenChangeUpdate);
    }

    /**
     * Maps topic to partition to replica list, holding copies of the replica lists. A later entry
     * with the same topic and partition overwrites an earlier one.
     */
    private Map<String, Map<Integer, List<Integer>>> getRequestedAssignmentMap(){
        if(requestedAssignmentMap ==  null){
            Map<String, Map<Integer, List<Integer>>> map =  new HashMap<>();
            for (TopicPartition topicPartition : requestedTopicAssignment.getPartitions()){
                Map<Integer, List<Integer>> partitionReplicas = map.get(topicPartition.getTopic());
                if (partitionReplicas == null) {
                    partitionReplicas = new HashMap<>();
                    map.put(topicPartition.getTopic(), partitionReplicas);
                }
                partitionReplicas.put(topicPartition.getPartition(), new ArrayList<>(topicPartition.getReplicas()));
            }
            requestedAssignmentMap = map;
        }
        return requestedAssignmentMap;
    }

    /**
     * Compares live replicas with the request, partition by partition. Topics marked for deletion
     * are skipped, and so are topics and partitions the request does not name. It returns at the
     * first partition still moving. Otherwise the result is COMPLETED_UNCLEAN if any partition has
     * extra replicas on offline brokers, else COMPLETED.
     */
    protected AssignmentStatus getAssignmentStatus(){
        boolean hasUncleanTopicReplicas = false;

        try {
            Set<Integer> availableBrokers = kafkaCharlatanService.getOnlineBrokers().keySet();
            Map<String, TopicData> topics = kafkaCharlatanService.getTopicsDescriptions();
            Set<String> topicsToDelete = kafkaCharlatanService.getMarkedForDeletionTopics();
            // This local shadows the requestedTopicAssignment field and holds the lookup form of
            // the request.
            Map<String, Map<Integer, List<Integer>>> requestedTopicAssignment = getRequestedAssignmentMap();

            for (Map.Entry<String, TopicData> topicInfo : topics.entrySet()) {
                String name = topicInfo.getKey();
                if (topicsToDelete.contains(name)) {
                    continue;
                }

                TopicData topicData = topicInfo.getValue();
                for (Map.Entry<String, List<Integer>> partition : topicData.getPartitions().entrySet()) {
                    // Partition keys arrive as strings; a non-numeric key throws
                    // NumberFormatException, which the IOException catch does not handle.
                    int partitionNr = Integer.parseInt(partition.getKey());
                    Set<Integer> currentReplicas = new HashSet<>(partition.getValue());

                    Map<Integer, List<Integer>> requestedTopicPartition = requestedTopicAssignment.get(name);
                    boolean ongoing = false;
                    if (requestedTopicPartition != null) {
                        List<Integer> requestedPartitionReplicas = requestedTopicPartition.get(partitionNr);
                        if (requestedPartitionReplicas != null) {
                            Set<Integer> requestedPartitionReplicasSet = new HashSet<>(requestedPartitionReplicas);
                            // Example: request [1,2], live {1}; broker 2 is missing, so the
                            // partition is still moving.
                            if (!currentReplicas.containsAll(requestedPartitionReplicasSet)) {
                                ongoing = true;
                            } else if (currentReplicas.size() != requestedPartitionReplicas.size()) {
                                currentReplicas.removeAll(requestedPartitionReplicas);
                                if (!availableBrokers.containsAll(currentReplicas)) {
                                    hasUncleanTopicReplicas = true;
                                } else {
                                    ongoing = true;
                                }
                            }
                        }

                        if (ongoing) {
                            // Example: with request [1,2] and broker 2 offline, the result is
                            // NOT_COMPLETED_PAUSED.
                            if (!availableBrokers.containsAll(requestedPartitionReplicas)) {
                                return AssignmentStatus.NOT_COMPLETED_PAUSED;
                            } else {
                                return AssignmentStatus.NOT_COMPLETED_ONGOING;
                            }
                        }
                    }
                }
            }
        }catch (IOException e){
            throw new StreamServiceException("Unable to parse topics", e);
        }
        return hasUncleanTopicReplicas ? AssignmentStatus.COMPLETED_UNCLEAN : AssignmentStatus.COMPLETED;
    }

    /**
     * How far a partition reassignment has come: completed (cleanly, or with topics whose replicas
     * differ from the assignment), or still going on, or stalled.
     */
    enum AssignmentStatus {
        COMPLETED,
        COMPLETED_UNCLEAN,
        NOT_COMPLETED_ONGOING,
        NOT_COMPLETED_PAUSED;

        /**
         * Whether the reassignment makes no more progress by itself in this status: completed,
         * cleanly or not, or stalled on an offline broker; only an ongoing one still moves.
         */
        boolean isEndState() {
            return this != NOT_COMPLETED_ONGOING;
        }
    }
}
