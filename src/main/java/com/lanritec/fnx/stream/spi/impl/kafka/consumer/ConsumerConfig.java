/*
 * Carries per-consumer overrides as string key/value pairs, plus an id under which consumers are
 * fetched, returned and invalidated. The nested builder collects the group id, auto-commit, offset
 * reset and max poll records into a map. build hands that map to the config without copying it, so
 * builder calls made after build still change the built config. updateProperties later writes
 * these pairs over a consumer's Properties.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.consumer;

import com.google.common.base.Preconditions;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ConsumerConfig
{
    private final Map<String, String> configuration;
    private final String id;


    public static ConsumerConfigBuilder builder(){
        return new ConsumerConfigBuilder();
    }

    private ConsumerConfig(ConsumerConfigBuilder consumerConfigBuilder)
    {
        this.configuration = consumerConfigBuilder.configuration;
        this.id = consumerConfigBuilder.id;
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * Puts each pair into the given Properties, replacing any existing value for that key.
     */
    public void updateProperties(Properties properties){
        configuration.forEach(properties::put);
    }
    public String getConfiguration(String key){
        return configuration.get(key);
    }

    public static class ConsumerConfigBuilder
    {
        private static final String EARLIEST = "earliest";
        private static final String LATEST = "latest";
        private final Map<String, String> configuration = new HashMap<>();

        private String id;

        public ConsumerConfig build(){
            return new ConsumerConfig(this);
        }

        public ConsumerConfigBuilder withGroupId(String groupId)
        {
            // Rejects a null or empty group id with IllegalArgumentException.
            Preconditions.checkArgument(StringUtils.isNotEmpty(groupId));
            configuration.put("group.id", groupId);
            return this;
        }

        public ConsumerConfigBuilder withAutoCommit(boolean autoCommit)
        {
            configuration.put("enable.auto.commit", String.valueOf(autoCommit));
            return this;
        }

        public ConsumerConfigBuilder withStartingStrategy(StartingStrategy startingStrategy)
        {
            // A null startingStrategy throws NullPointerException at the switch.
            switch (startingStrategy)
            {
                case Earliest:
                    configuration.put("auto.offset.reset", EARLIEST);
                    break;
                case Latest:
                    configuration.put("auto.offset.reset", LATEST);
                    break;
                // Custom also sets earliest; with no break it reaches the empty default, which
                // changes nothing more.
                case Custom:
                    configuration.put("auto.offset.reset", EARLIEST);
                default:
            }

            return this;
        }

        public ConsumerConfigBuilder withId(String id)
        {
            // The id is not checked; a null id is stored as given.
            this.id = id;
            return this;
        }

        public ConsumerConfigBuilder withMaxPollMessages(int maxPollMessages)
        {
            // Stored as a string; for example, 500 becomes "500".
            configuration.put("max.poll.records", String.valueOf(maxPollMessages));
            return this;
        }
    }
}
