package com.lanritec.platform.message;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.message.internal.CallbackProcessor;
import com.lanritec.platform.message.internal.broadcast.BroadcastTopic;
import com.lanritec.platform.message.internal.broadcast.BroadcastTopicConfig;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>
 * This class provides ways to create, initialize and
 * work on the elements of the PRTopic object.
 * </p>
 * <b>Note:</b> Only one instance of this class is supported.
 *
 */
public class CoreMessage implements MessageAPI {

    private static final String VERSION = "$Id: CoreMessage.java 207255 2016-08-07 10:06:46Z DevUserA $";
    private static final LogHelper oLog = new LogHelper(CoreMessage.class);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile CoreMessage mInstance = null;

    // IOC - Injected Dependencies
    private final IMessagingManager mMessageManager;
    private final CallbackProcessor mCallbackProcessor;
    /**
     * Not final because the limit comes either from settings or from the value passed to the
     * private constructor; it is never changed afterwards.
     */
    private int maxMessageSizeBytes;
    /**
     * Used when the settings entry is absent, and always by init.
     */
    private final static int DEFAULT_MAX_MESSAGE_SIZE_BYTES = 8000;
    private final static String ERROR_MESSAGE_TOO_LARGE = "The message exceeds recommended size of %d (Size: %d). Topic: %s. Start of message: %s";
    private final static String SETTINGS_MAX_MESSAGESIZE = "messaging/core-message/message-size";

    CoreMessage(IMessagingManager aMessageManager, CallbackProcessor aCallbackProcessor)
    {
        mMessageManager = aMessageManager;
        mCallbackProcessor = aCallbackProcessor;
        // Reads the engine settings, so this constructor needs the engine to be available.
        maxMessageSizeBytes = getMessageSize();
    }

    private CoreMessage(IMessagingManager aMessageManager, CallbackProcessor aCallbackProcessor,
                        int maxMessageSize) {
        mMessageManager = aMessageManager;
        mCallbackProcessor = aCallbackProcessor;
        maxMessageSizeBytes = maxMessageSize;
    }

    private int getMessageSize(){
       return PREngineProvider.getExec().getSettings().getAsInt(SETTINGS_MAX_MESSAGESIZE, DEFAULT_MAX_MESSAGE_SIZE_BYTES);
    }


    /**
     * <p>
     * This method should be used for getting the instance of 
     * the CoreMessage object.
     * </p>
     * @return Instance of the CoreMessage (singleton)
     */
    public static MessageAPI getInstance()
    {
        // Double-checked: the unsynchronized check avoids locking on every call; the second check
        // inside the lock stops two threads from both creating an instance.
        if (mInstance == null)
        {
            synchronized (CoreMessage.class)
            {
                if (mInstance == null)
                {
                    mInstance = new CoreMessage(PRModulesProvider.get().getMessagingManager(), new CallbackProcessor(
                            new CallbackProcessor.Settings.Builder().build()));
                }
            }
        }
        return mInstance;
    }

    /**
     * <p>
     * This method creates and returns a new configuration for a broadcast topic.
     * This config can be further used to set various properties and create a new 
     * topic using the variant of createTopic(config) method available in this class
     * </p>
     * @return <code>BroadcastTopicConfig</code>
     */
    @Override
    public PRTopicConfig getNewBroadcastTopicConfig()
    {
        return new BroadcastTopicConfig();
    }
    
    /**
     * <p>
     * This method gets a <code>TopicConfig</code> and creates
     * a new <code>BroadcastTopic</code>. However, there will be an association between 
     * the caller and the newly created topic. This association can be broken by 
     * calling the method <code>stopListening()</code> on the topic object.
     * </p>
     * @param aConfig input Topic configuration
     * @return a new <code>BroadcastTopic</code>
     */
    @Override
    public <E extends Serializable> PRTopic<E> createTopic(PRTopicConfig aConfig)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Creating new broadcast topic :[%s]", aConfig.getTopicName());
        }
        BroadcastTopic<E> bTopic = new BroadcastTopic<>(mMessageManager,
                aConfig, mCallbackProcessor);

        // The callback is registered by topic name; a second topic with the same name registers
        // another callback with the processor.
        mCallbackProcessor.addCallback(aConfig.getTopicName(), aConfig.getCallback());
        
        return bTopic;
    }

    /**
     * <p>
     * This method will publish the given object on the given 
     * topic. The object can be any object that can be serializable.
     * </p>
     * @param aTopicName Name of the topic on which the object to be published
     * @param aMessage Object that needs to be published on the given topic.
     */
    @Override
    public <E extends Serializable> void publish(String aTopicName, E aMessage)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Publishing [Message : %s] on [topic :%s]",aMessage,aTopicName);
        }
        // The messenger type comes from the runtime class of the message, so a null message fails
        // here with NullPointerException.
        IMessenger<E> topic = mMessageManager.getTopic(aTopicName,(Class<E>)aMessage.getClass());
        topic.publish(aMessage);
    }

    /**
     * Validates the size of a message that is about to be published on a topic. If
     * the size exceeds the maximum message size a warning with the size is logged.
     *
     * @param aTopicName a topic name
     * @param aMessage the message that is to be published
     * @return the size of the message in bytes
     */
    @Override
    public <E extends Serializable> int validateAndGetMessageSize(final String aTopicName, final E aMessage,
            final String tenantId) {
        int messageSize = 0;
        try {
            // The size is the length of the Java-serialized form, including stream header and
            // class metadata, not the size of the payload fields alone.
            messageSize = getMessageSize(aMessage);
            // Oversized messages are only logged; the size is still returned and publishing is
            // left to the caller.
            if (messageSize > maxMessageSizeBytes) {
                String msg = (aMessage != null) ? aMessage.toString() : "";
                oLog.warnForced(ERROR_MESSAGE_TOO_LARGE, maxMessageSizeBytes,
                        messageSize, aTopicName, msg.substring(0, Math.min(100, msg.length())));
                oLog.debug(msg);
            }
        } catch (IOException e) {
            // A serialization failure is reported to monitoring before being rethrown wrapped in
            // PushRuntimeException.
            EventBus.publish(new PRTopicMonitorEvent(
                    NotificationMonitorService.MonitorEventType.PUBLISH_TOPIC_MESSAGE_FAIL,
                    tenantId, aTopicName));
            throw new PushRuntimeException(e);
        }
        return messageSize;
    }

    /**
     * Returns the maximum allowed message size in bytes. The value is set when this class is created.
     * @return the maximum allowed message size in bytes.
     */
    @Override
    public int getMaximumMessageSize() {
        return maxMessageSizeBytes;
    }

    private <E extends Serializable> int getMessageSize(E aMessage) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(aMessage);
        oos.flush();
        // Closing before reading the buffer makes sure all written bytes are counted.
        oos.close();
        return bos.toByteArray().length;
    }

    /**
     * <p>
     * Replaces the singleton instance with one built from the given dependencies
     * and the default maximum message size.
     * </p>
     * @param aMessageManager messaging manager to use
     * @param aCallbackProcessor callback processor to use
     */
    public static synchronized void init(IMessagingManager aMessageManager, CallbackProcessor aCallbackProcessor)
    {
        oLog.warn("Custom internal init: CoreMessage is now being initialized");
        // Replaces any existing singleton, including one built by getInstance, and ignores the
        // configured size setting.
        mInstance = new CoreMessage(aMessageManager, aCallbackProcessor, DEFAULT_MAX_MESSAGE_SIZE_BYTES);
    }


    @Override
    public int getMessageQueueSize() {
        // Delegates to the callback processor's pending-message queue.
        return mCallbackProcessor.getQueueSize();
    }
}
