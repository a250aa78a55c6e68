/*
 * Receives clipboard-page events from three EventBus topics and routes them to two handlers: run
 * config updates go to the run config handler, which activates or creates a run, while data flow
 * and event strategy updates both go to the rule handler. Instances are built through the assisted
 * factory, subscribe on construction and stay subscribed until cleanUp, which also cleans up both
 * handlers. Exceptions thrown while routing an event are logged with the page XML rather than
 * passed back to the event bus.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.api.prpc.service.UninitializedService;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowUpdateHandler implements EventTopicSubscriber {

    private static final Logger log = LoggerFactory.getLogger(DataFlowUpdateHandler.class);

    /**
     * Package-private, unlike the other two topics, so other classes in this package can reference
     * the run config topic by name.
     */
    static final String DATAFLOW_RUNCONFIG_UPDATE_TOPIC = "DataFlowRunConfigUpdateTopic";
    private static final String DATAFLOW_UPDATE_TOPIC = "DataFlowUpdateTopic";
    private static final String EVENT_STRATEGY_UPDATE_TOPIC = "EventStrategyUpdateTopic";

    private final RuleUpdateHandler ruleUpdateHandler;
    private final RunConfigUpdateHandler runConfigUpdateHandler;

    /**
     * Guice supplies the rule handler, while the run config handler comes from the caller of the
     * factory.
     */
    @Inject
    DataFlowUpdateHandler(@Assisted RunConfigUpdateHandler runConfigUpdateHandler, RuleUpdateHandler ruleUpdateHandler) {
        this.ruleUpdateHandler = ruleUpdateHandler;
        this.runConfigUpdateHandler = runConfigUpdateHandler;

        // Subscribing in the constructor means every created instance receives events from all
        // three topics at once.
        EventBus.subscribe(DATAFLOW_RUNCONFIG_UPDATE_TOPIC, this);
        EventBus.subscribe(DATAFLOW_UPDATE_TOPIC, this);
        EventBus.subscribe(EVENT_STRATEGY_UPDATE_TOPIC, this);
    }

    @Override
    public void onEvent(String topic, Object object) {
        if (object == null) {
            log.error("Received a null object for topic: [{}]", topic);
            return;
        }
        // Any non-null event object is assumed to be a clipboard page; another type fails with
        // ClassCastException outside the try.
        ClipboardPage updatedClipboardPage = (ClipboardPage) object;
        // Looked up on every event, so a service that becomes initialized later starts receiving
        // updates without resubscribing.
        DsmService defaultService = ServiceManager.getInstance().getService("DataFlow");
        // Events are dropped with a warning while the DataFlow service is missing or still
        // uninitialized.
        if (defaultService != null && !(defaultService instanceof UninitializedService)) {
            try {
                // A null topic makes the string switch throw NullPointerException, which the catch
                // below logs instead of propagating.
                switch (topic) {
                    case DATAFLOW_RUNCONFIG_UPDATE_TOPIC:
                        // Pages flagged with pzIgnoreUpdateHandler are ignored, so that run config
                        // change never creates or activates a run.
                        if (updatedClipboardPage.getBoolean("pzIgnoreUpdateHandler")) return;
                        // The guard avoids serializing the whole page to XML when debug logging is
                        // off.
                        if (log.isDebugEnabled()) {
                            log.debug("Received run config update:\n{}", updatedClipboardPage.getXML());
                        }
                        // Converts the same page already checked above into a run config before
                        // handing it to the handler.
                        DataFlowRunConfig runConfigPage = DataFlowRunConfig.from((ClipboardPage) object);
                        runConfigUpdateHandler.activateOrCreateRun(runConfigPage);
                        break;
                    // Both rule-related topics fall through to one branch, so the rule handler
                    // must tell them apart from the page itself.
                    case DATAFLOW_UPDATE_TOPIC:
                    case EVENT_STRATEGY_UPDATE_TOPIC:
                        if (log.isDebugEnabled()) {
                            log.debug("Received rule update:\n{}", updatedClipboardPage.getXML());
                        }
                        ruleUpdateHandler.onRuleUpdate(updatedClipboardPage);
                        break;
                    default:
                        log.warn("Received unknown topic [{}] with page:\n{}", topic, updatedClipboardPage.getXML());
                        break;
                }
            } catch (Exception e) {
                log.error("Something went wrong while processing [{}] event with page:\n{}", topic, updatedClipboardPage.getXML(), e);
            }
        } else {
            log.warn("The data flow service was not initialized properly. Skipping the update of:\n{}", updatedClipboardPage.getXML());
        }
    }

    /**
     * The three unsubscribes run before the handlers are cleaned up, so this instance stops being
     * registered for further events before its handlers are torn down.
     */
    void cleanUp() {
        EventBus.unsubscribe(DATAFLOW_RUNCONFIG_UPDATE_TOPIC, this);
        EventBus.unsubscribe(DATAFLOW_UPDATE_TOPIC, this);
        EventBus.unsubscribe(EVENT_STRATEGY_UPDATE_TOPIC, this);
        this.ruleUpdateHandler.cleanUp();
        this.runConfigUpdateHandler.cleanUp();
    }

    /**
     * Guice assisted-inject factory: the caller passes the run config handler and the factory
     * injects the rest, so each handler instance gets its own run config handler.
     */
    public interface DataFlowUpdateHandlerFactory {

        DataFlowUpdateHandler create(RunConfigUpdateHandler runConfigUpdateHandler);

    }
}
