package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Represents a statically bound computation, setting a conformation between some Java Object and a type of ProcessingRequest.  It's used in implementing Dynamic Dispatching by TKA.
 * In effect a TKA component implements this interface so that when a ProcessingRequest needs to be created for a queue item, these two classes will cooperate to do that.
 *
 */
public interface RequestCoder<R extends ProcessingRequest> {

    /**
     * @return The ProcessingRequest type whose implementation this interface binds to.
     */
    Class<R> getRequestType();

    /**
     * This string provides a link between what is stored in the database and the given ProcessingRequest type.
     *
     * @return The binding string.
     */
    String getStringKey();


    /**
     * Builds the request type bound by getStringKey from a queued page; it is the inverse of
     * encode.
     */
    R decode(ClipboardPage page);

    /**
     * Writes the request into a page, using the prefix for its property names, so that decode can
     * rebuild it later.
     */
    ClipboardPage encode(R request, String prefix, PRThread thread);

}
