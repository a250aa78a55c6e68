/*
 * Builds diagnostic events: each constant creates one concrete event class, tags it with fixed
 * EventType categories, and fills it with a message and a fresh payload of the matching kind.
 * Every one-argument getEvent passes a null switch to its two-argument form. That form uses the
 * constructor taking a ToggleSwitch only when one is given. All constants finish through
 * setMessageAndPayload, which sets the text and payload on the new event. No state is shared
 * between calls, so each call returns a new event with its own payload.
 */
package com.lanritec.platform.diagnostic.event;

import com.lanritec.platform.diagnostic.event.cluster.ClockDriftEvent;
import com.lanritec.platform.diagnostic.event.cluster.JoinEvent;
import com.lanritec.platform.diagnostic.event.cluster.LeftEvent;
import com.lanritec.platform.diagnostic.event.cluster.MigrationEvent;
import com.lanritec.platform.diagnostic.event.cluster.MigrationPayload;
import com.lanritec.platform.diagnostic.event.cluster.SerializationEvent;
import com.lanritec.platform.diagnostic.event.cluster.ShutdownEvent;
import com.lanritec.platform.diagnostic.event.cluster.SplitBrainMergeFailedEvent;
import com.lanritec.platform.diagnostic.event.cluster.TopologyPayload;
import com.lanritec.platform.diagnostic.event.cluster.UnsafeShutdownEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.AcknowledgmentEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionRequestReceiveEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionRequestRejectEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionRequestSendEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionResponseFailureEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionResponseReceiveEvent;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionResponseSendEvent;

/**
 * Each constant overrides both abstract getEvent methods in its own body, but the narrower return
 * types there are visible only inside that body, so a caller going through Events.JOIN sees the
 * declared Event type and must cast to reach JoinEvent.
 */
public enum Events
{
    /**
     * Topology event tagged with both CLUSTER_TOPOLOGY and CLUSTER_HISTORY, carrying an empty
     * TopologyPayload.
     */
    JOIN
    {
        // Same as the two-argument form with no switch, so the event is built with its plain
        // constructor.
        public JoinEvent<TopologyPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        // Unlike the other constants, this one chooses the constructor with if/else instead of
        // building the plain event and then replacing it; for example getEvent("node-3") yields
        // the message "Join Event - node-3".
        public JoinEvent<TopologyPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
            JoinEvent<TopologyPayload> event = null;

            if (toggleSwitch == null)
            {
                event = new JoinEvent<TopologyPayload>(EventType.CLUSTER_TOPOLOGY, EventType.CLUSTER_HISTORY);
            }
            else
            {
                event =  new JoinEvent<TopologyPayload>(toggleSwitch, EventType.CLUSTER_TOPOLOGY, EventType.CLUSTER_HISTORY);
            }

            // A new payload is made on every call, so two events never share payload state.
            TopologyPayload payload = new TopologyPayload();

            setMessageAndPayload("Join Event - " + message, event, payload);
            
            return event;
        }
    },

    LEFT
    {
        public LeftEvent<TopologyPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        // Builds the plain event first and replaces it when a switch is supplied, which gives the
        // same result as the if/else in JOIN.
        public LeftEvent<TopologyPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
            LeftEvent<TopologyPayload> event = new LeftEvent<TopologyPayload>(EventType.CLUSTER_TOPOLOGY, EventType.CLUSTER_HISTORY);

            if (toggleSwitch != null)
            {
                event =  new LeftEvent<TopologyPayload>(toggleSwitch, EventType.CLUSTER_TOPOLOGY, EventType.CLUSTER_HISTORY);
            }

            TopologyPayload payload = new TopologyPayload();

            setMessageAndPayload("Left Event - " + message, event, payload);

            return event;
        }
    },

    /**
     * Same topology and history tags as JOIN; the prefix has two spaces before "Event", so
     * getEvent("x") gives "Clock Drift  Event - x".
     */
    CLOCK_DRIFT
    {
        public ClockDriftEvent<TopologyPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public ClockDriftEvent<TopologyPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
            ClockDriftEvent<TopologyPayload> event = new ClockDriftEvent<TopologyPayload>(EventType.CLUSTER_TOPOLOGY, EventType.CLUSTER_HISTORY);

            if (toggleSwitch != null)
            {
                event =  new ClockDriftEvent<TopologyPayload>(toggleSwitch, EventType.CLUSTER_TOPOLOGY, EventType.CLUSTER_HISTORY);
            }

            TopologyPayload payload = new TopologyPayload();

            setMessageAndPayload("Clock Drift  Event - " + message, event, payload);

            return event;
        }
    },

    /**
     * Tagged only with CLUSTER_HISTORY, not CLUSTER_TOPOLOGY, unlike JOIN, LEFT and CLOCK_DRIFT.
     */
    SHUTDOWN
    {
        public ShutdownEvent<TopologyPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public ShutdownEvent<TopologyPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
            ShutdownEvent<TopologyPayload> event = new ShutdownEvent<TopologyPayload>(EventType.CLUSTER_HISTORY);

            if (toggleSwitch != null)
            {
                event =  new ShutdownEvent<TopologyPayload>(toggleSwitch, EventType.CLUSTER_HISTORY);
            }

            TopologyPayload payload = new TopologyPayload();

            setMessageAndPayload("Shutdown  Event - " + message, event, payload);

            return event;
        }
    },

    /**
     * Tagged only with CLUSTER_ERROR, so it falls under a different category from SHUTDOWN even
     * though both carry a TopologyPayload.
     */
    UNSAFE_SHUTDOWN
    {
        public UnsafeShutdownEvent<TopologyPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public UnsafeShutdownEvent<TopologyPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          UnsafeShutdownEvent<TopologyPayload> event = new UnsafeShutdownEvent<TopologyPayload>(EventType.CLUSTER_ERROR);

            if (toggleSwitch != null)
            {
              event =  new UnsafeShutdownEvent<TopologyPayload>(toggleSwitch, EventType.CLUSTER_ERROR);
            }

            TopologyPayload payload = new TopologyPayload();

            setMessageAndPayload("Unsafe Shutdown  Event - " + message, event, payload);

            return event;
        }
    },

    /**
     * Like every REMOTEEXECUTION_ constant, this one carries an empty RemoteExecutionPayload and
     * the single CLUSTER_REMOTE_EXECUTION tag; its prefix has no dash, so "job-7" gives "Remote
     * execution REQUEST SEND event job-7".
     */
    REMOTEEXECUTION_REQ_SEND
    {
        public RemoteExecutionRequestSendEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionRequestSendEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionRequestSendEvent<RemoteExecutionPayload> event = new RemoteExecutionRequestSendEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionRequestSendEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Remote execution REQUEST SEND event " + message, event, payload);

            return event;
        }
    },

    /**
     * Differs from REQ_SEND only in the event class it builds and its dashed prefix.
     */
    REMOTEEXECUTION_REQ_REC
    {
        public RemoteExecutionRequestReceiveEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionRequestReceiveEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionRequestReceiveEvent<RemoteExecutionPayload> event = new RemoteExecutionRequestReceiveEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionRequestReceiveEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Remote execution REQUEST REC event - " + message, event, payload);

            return event;
        }
    },

    /**
     * Same tag and payload as the other request events, built with the reject event class.
     */
    REMOTEEXECUTION_REQ_REJ
    {
        public RemoteExecutionRequestRejectEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionRequestRejectEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionRequestRejectEvent<RemoteExecutionPayload> event = new RemoteExecutionRequestRejectEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionRequestRejectEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Remote execution REQUEST REJECT event - " + message, event, payload);

            return event;
        }
    },

    /**
     * Prefix has no dash, as in REQ_SEND, so the caller's text follows directly after "event ".
     */
    REMOTEEXECUTION_RES_SEND
    {
        public RemoteExecutionResponseSendEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionResponseSendEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionResponseSendEvent<RemoteExecutionPayload> event = new RemoteExecutionResponseSendEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionResponseSendEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Remote execution RESPONSE SEND event " + message, event, payload);

            return event;
        }
    },

    REMOTEEXECUTION_RES_REC
    {
        public RemoteExecutionResponseReceiveEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionResponseReceiveEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionResponseReceiveEvent<RemoteExecutionPayload> event = new RemoteExecutionResponseReceiveEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionResponseReceiveEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Remote execution RESPONSE REC event - " + message, event, payload);

            return event;
        }
    },    
    
    /**
     * The only constant that uses MigrationPayload; tagged CLUSTER_MIGRATION and CLUSTER_HISTORY.
     */
    MIGRATION
    {
      public MigrationEvent<MigrationPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public MigrationEvent<MigrationPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          MigrationEvent<MigrationPayload> event = new MigrationEvent<MigrationPayload>(EventType.CLUSTER_MIGRATION,  EventType.CLUSTER_HISTORY);

          if (toggleSwitch != null)
          {
            event =  new MigrationEvent<MigrationPayload>(toggleSwitch, EventType.CLUSTER_MIGRATION,  EventType.CLUSTER_HISTORY);
          }

          MigrationPayload payload = new MigrationPayload();

          setMessageAndPayload("Migration event - " + message, event, payload);

          return event;
        }
    },    
    
    /**
     * Builds the same RemoteExecutionResponseFailureEvent class as REMOTEEXECUTION_FAILURE with
     * the same tag, so the two results differ only in their message text.
     */
    REMOTEEXECUTION_TIMEOUT
    {
      public RemoteExecutionResponseFailureEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionResponseFailureEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionResponseFailureEvent<RemoteExecutionPayload> event = new RemoteExecutionResponseFailureEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionResponseFailureEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Remote execution timeout event - " + message, event, payload);

            return event;
        }
    },   
    
    REMOTEEXECUTION_FAILURE
    {
      public RemoteExecutionResponseFailureEvent<RemoteExecutionPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public RemoteExecutionResponseFailureEvent<RemoteExecutionPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          RemoteExecutionResponseFailureEvent<RemoteExecutionPayload> event = new RemoteExecutionResponseFailureEvent<RemoteExecutionPayload>(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionResponseFailureEvent<RemoteExecutionPayload>(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload("Execution of remote job failed - " + message, event, payload);

            return event;
        }
    },   
    
    /**
     * Tagged CLUSTER_ERROR like UNSAFE_SHUTDOWN, and carries a TopologyPayload.
     */
    SPLIT_BRAIN_MERGE_FAILURE
    {
      public SplitBrainMergeFailedEvent<TopologyPayload> getEvent(String message)
        {
            return getEvent(message, null);
        }

        public SplitBrainMergeFailedEvent<TopologyPayload> getEvent(String message, ToggleSwitch toggleSwitch)
        {
          SplitBrainMergeFailedEvent<TopologyPayload> event = new SplitBrainMergeFailedEvent<TopologyPayload>(EventType.CLUSTER_ERROR);

            if (toggleSwitch != null)
            {
              event =  new SplitBrainMergeFailedEvent<TopologyPayload>(toggleSwitch, EventType.CLUSTER_ERROR);
            }

            TopologyPayload payload = new TopologyPayload();

            setMessageAndPayload("Split Brain Merge Failure - " + message, event, payload);

            return event;
        }
    },   
    
    /**
     * Returns plain Event even inside its own body, so no narrower type is exposed here at all.
     */
    SERIALIZATION
    {
        public Event getEvent(String message)
        {
            return getEvent(message, null);
        }

        public Event getEvent(String message, ToggleSwitch toggleSwitch)
        {
            SerializationEvent<Payload> event = new SerializationEvent<Payload>(EventType.CLUSTER_SERIALIZATION);

            if (toggleSwitch != null)
            {
              event =  new SerializationEvent<Payload>(toggleSwitch, EventType.CLUSTER_SERIALIZATION);
            }

            // No payload is attached, since null is passed as the Payload, and the caller's
            // message is stored without any prefix.
            setMessageAndPayload(message, event, null);

            return event;
        }
    },
    
    /**
     * AcknowledgmentEvent is used without a type argument; the message is stored unprefixed
     * together with an empty RemoteExecutionPayload.
     */
    ACKNOWLEDGMENT
    {
        public Event getEvent(String message)
        {
            return getEvent(message, null);
        }

        public Event getEvent(String message, ToggleSwitch toggleSwitch)
        {
            AcknowledgmentEvent event = new AcknowledgmentEvent(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
                event =  new AcknowledgmentEvent(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload(message, event, payload);

            return event;
        }
    },    
    
    /**
     * Builds the general RemoteExecutionEvent class rather than a dedicated subclass; the message
     * is unprefixed.
     */
    REMOTEEXECUTION_ACK_RETRY
    {
        public Event getEvent(String message)
        {
            return getEvent(message, null);
        }

        public Event getEvent(String message, ToggleSwitch toggleSwitch)
        {
            RemoteExecutionEvent event = new RemoteExecutionEvent(EventType.CLUSTER_REMOTE_EXECUTION);

            if (toggleSwitch != null)
            {
              event =  new RemoteExecutionEvent(toggleSwitch, EventType.CLUSTER_REMOTE_EXECUTION);
            }

            RemoteExecutionPayload payload = new RemoteExecutionPayload();

            setMessageAndPayload(message, event, payload);

            return event;
        }
    },    
    /**
     * Ends the constant list; Java allows the trailing comma after the last constant.
     */
    ;

    /**
     * Every constant must override this, and each override just forwards with a null switch.
     */
    public abstract Event getEvent(String message);

    /**
     * A null switch selects the event's plain constructor; a non-null switch is handed unchanged
     * to the constructor that takes it.
     */
    public abstract Event getEvent(String message, ToggleSwitch toggleSwitch);

    /**
     * Ties the payload type to the event's type parameter, so attaching, say, a MigrationPayload
     * to a TopologyPayload event fails to compile; a null payload is passed straight through.
     */
    private static <E extends Payload> void setMessageAndPayload(String message, Event<E> event, E payload)
    {
        // The text is set before the payload, and neither value is checked for null here.
        event.setMessage(message);
        event.setPayLoad(payload);
    }
}
