/*
 * Bundles a publisher id with an ordered batch of messages for the SEND_MESSAGE operation,
 * answered by a SendMessageResponse. The message list is exposed only through a read-only view,
 * and equality and hashing cover the operation, publisher id and messages.
 */
package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Message;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.SendMessageResponse;
import com.lanritec.fnx.stream.spi.util.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The class containing the information required for the request of sending messages
 * to a stream by a publisher.
 *
 * @see com.lanritec.fnx.stream.spi.response.SendMessageResponse
 */
public class SendMessageRequest implements Request<SendMessageResponse> {

    private final String publisherId;
    private final List<Message> messages;

    public SendMessageRequest(String publisherId, List<Message> messages) {
        this.publisherId = publisherId;
        // The wrapper blocks adds and removals through getMessages, but it is a view: changes the
        // caller later makes to the original list still show up. A null list fails here with a
        // NullPointerException.
        this.messages = Collections.unmodifiableList(messages);
    }

    @Override
    public Operation operation() {
        return Operation.SEND_MESSAGE;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SendMessageRequest that = (SendMessageRequest) o;
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(publisherId, that.publisherId) &&
                Utils.areEqual(messages, that.messages);
    }

    @Override
    public int hashCode() {
        // The unmodifiable view delegates hashCode to the wrapped list, so the hash follows the
        // messages' element order and contents.
        return Objects.hash(operation(), publisherId, messages);
    }
}
