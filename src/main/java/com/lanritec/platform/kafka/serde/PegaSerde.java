package com.lanritec.platform.kafka.serde;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * Pega custom interface to handle message serialization & 
 * deserialization in BelvaRex while consuming/publishing messages in Kafka.
 * Plugin use-case where we may want to handle message's binary data 
 * differently i.e convert to clipboard page while pushing to kafka topic and
 * vice-versa while consuming messages from Kafka using custom serialization 
 * technique.
 * 
 * By default, each message will be published to Kafka as a byte array
 * and read also recieved as byte array unless we add a custom serializer.
 *
 */
public interface PegaSerde
{   
    /**
     * Called with the Kafka configuration map before serialize or deserialize are used.
     */
    public void configure(PublicAPI tools, Map<String, ?> config);
    
    /**
     * How a clipboard page is converted to binary message(similar to Decorator)
     */
    public byte[] serialize(PublicAPI tools, ClipboardPage aInputMessage);
    
    /**
     * How a binary message is converted back to clipboard page(similar to UnDecorator)
     */
    public ClipboardPage deserialize(PublicAPI tools, byte[] aInputMessage);
}
