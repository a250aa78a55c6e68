/*
 * Singleton that hands out one messenger per topic name. Each messenger delegates to the messaging
 * manager's topic once enabled. The shared state is the messengers map and the one-way released
 * flag. Until enable runs, each messenger stores handlers locally and drops published messages.
 * Messengers created after enable are enabled at creation.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.lanritec.dsm.dnode.impl.prpc.service.PostMessageJob;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.Message;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Provides messengers whose topics are obtained from the messaging module only once enable() is called.
 * Handlers registered before that are kept and attached to the topic on enable.
 */
public class DelayedDeploymentTopicProvider implements Function<String, IMessenger<Message<PostMessageJob.PostMessageJobData>>> {
    private static Logger log = LoggerFactory.getLogger(DelayedDeploymentTopicProvider.class);

    /**
     * Created eagerly; the private constructor leaves getInstance as the only access.
     */
    private static final DelayedDeploymentTopicProvider INSTANCE = new DelayedDeploymentTopicProvider();

    /**
     * computeIfAbsent keeps one messenger per name: apply("a") twice returns the same object.
     */
    private final ConcurrentMap<String, DelayedMessenger> messengers = new ConcurrentHashMap<>();
    /**
     * Never reset. compareAndSet lets only the first enable call do any work.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    private DelayedDeploymentTopicProvider() {
    }


    public static DelayedDeploymentTopicProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A failure in one messenger is logged and the loop continues. That messenger stays unchained,
     * and a later enable does not retry it because the flag is already set.
     */
    public void enable() {
        if (released.compareAndSet(false, true)) {
            for (DelayedMessenger messenger : messengers.values()) {
                try {
                    messenger.enable();
                } catch (Exception e) {
                    log.error("Error while subscribing to messaging module", e);
                }
            }
        }
    }

    @Override
    public IMessenger<Message<PostMessageJob.PostMessageJobData>> apply(String topicName) {
        // Messengers created after release are enabled inside computeIfAbsent, before any caller
        // receives them.
        return messengers.computeIfAbsent(topicName, name -> {
            DelayedMessenger messenger = new DelayedMessenger(name);
            if (released.get()) {
                try {
                    messenger.enable();
                } catch (Exception e) {
                    log.error("Error while subscribing to messaging module", e);
                }
            }
            return messenger;
        });
    }

    private static class DelayedMessenger implements IMessenger<Message<PostMessageJob.PostMessageJobData>> {
        private final String name;
        /**
         * The copy-on-write list lets enable iterate a stable snapshot while other threads add or
         * remove handlers.
         */
        private final List<MessageHandler<Message<PostMessageJob.PostMessageJobData>>> handlers; //for thread safeness
        /**
         * Stays null until enable succeeds; from then on every call delegates to the topic.
         */
        private final AtomicReference<IMessenger<Message<PostMessageJob.PostMessageJobData>>> messenger;

        private DelayedMessenger(String name) {
            this.name = name;
            handlers = new CopyOnWriteArrayList<>();
            messenger = new AtomicReference<>(null);
        }

        @Override
        public void publish(Message<PostMessageJob.PostMessageJobData> postMessageJobDataMessage) {
            IMessenger<Message<PostMessageJob.PostMessageJobData>> m = messenger.get();
            // messages published before enable() are dropped
            if (m != null) {
                m.publish(postMessageJobDataMessage);
            }
        }

        @Override
        public void registerHandler(MessageHandler<Message<PostMessageJob.PostMessageJobData>> messageHandler) {
            IMessenger<Message<PostMessageJob.PostMessageJobData>> m = messenger.get();
            if (m != null) {
                m.registerHandler(messageHandler);
            } else {
                handlers.add(messageHandler);
            }
        }

        @Override
        public boolean unregisterHandler(MessageHandler<Message<PostMessageJob.PostMessageJobData>> messageHandler) {
            IMessenger<Message<PostMessageJob.PostMessageJobData>> m = messenger.get();
            if (m != null) {
                return m.unregisterHandler(messageHandler);
            } else {
                // Returns whether the handler was in the local buffer.
                return handlers.remove(messageHandler);
            }
        }

        @Override
        public void destroy() {
            // Before enable, this only clears buffered handlers. The messenger stays in the
            // provider's map and can still be enabled later.
            IMessenger<Message<PostMessageJob.PostMessageJobData>> m = messenger.get();
            if (m != null) {
                m.destroy();
            } else {
                handlers.clear();
            }
        }

        public void enable() {
            IMessenger<Message<PostMessageJob.PostMessageJobData>> topic = (IMessenger) PRModulesProvider.get().getMessagingManager().getTopic(name, Message.class);
            //register all handlers
            for (MessageHandler<Message<PostMessageJob.PostMessageJobData>> handler : handlers) {
                topic.registerHandler(handler);
            }
            //chain messenger
            messenger.set(topic);
        }
    }
}
