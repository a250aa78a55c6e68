/*
 * Builds the messaging module with a configuration that yields the standalone provider for
 * messaging/provider and processes every other setting from null. A topic is published after its
 * two handlers register, and both must receive the message. A queue is published before its two
 * handlers register, and exactly one of them must take the message. Handlers record each delivery
 * in one shared list.
 */
package com.lanritec.platform.modules.internal.guice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.messaging.internal.QueueProvider;
import com.lanritec.platform.messaging.internal.TopicProvider;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * With the standalone messaging provider a topic message reaches every handler of the node, and a
 * queue message one handler, also when it was published before any handler came.
 */
public class MessagingModuleTest {

    @Test
    public void standaloneTopicReachesAllHandlersAndQueueOne() throws InterruptedException {
        Configuration config = new Configuration() {
            @Override
            public <T> T get(EnvironmentSetting<T> setting) {
                // Only messaging/provider gets a raw value; every other key is processed from
                // null.
                return setting.process("messaging/provider".equals(setting.getKey()) ? "standalone" : null);
            }

            @Override
            public <C> C bind(Class<C> configObjectType) {
                throw new UnsupportedOperationException();
            }
        };
        Injector injector = Guice.createInjector(new MessagingModule(config));

        // A copy-on-write list, because handlers may add to it from other threads while the test
        // reads it.
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch topicLatch = new CountDownLatch(2);
        Channel<String> topic = injector.getInstance(TopicProvider.class).create("t", String.class);
        topic.registerMessageHandler(m -> { received.add("1:" + m); topicLatch.countDown(); });
        topic.registerMessageHandler(m -> { received.add("2:" + m); topicLatch.countDown(); });
        topic.publish("news");
        assertTrue(topicLatch.await(5, TimeUnit.SECONDS));

        CountDownLatch queueLatch = new CountDownLatch(1);
        Channel<String> queue = injector.getInstance(QueueProvider.class).create("q", String.class);
        // Published before any handler exists, so the queue must keep the message until a handler
        // registers.
        queue.publish("job");
        queue.registerMessageHandler(m -> { received.add("a:" + m); queueLatch.countDown(); });
        queue.registerMessageHandler(m -> { received.add("b:" + m); queueLatch.countDown(); });
        assertTrue(queueLatch.await(5, TimeUnit.SECONDS));
        // The latch opens on the first queue delivery. The pause gives a second delivery time to
        // appear. A size of 3 (two topic deliveries, one queue delivery) then shows that only one
        // queue handler ran.
        Thread.sleep(100);
        assertEquals(3, received.size());
        assertTrue(received.contains("1:news") && received.contains("2:news"));
    }
}
