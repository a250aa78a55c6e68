/*
 * Reads string values out of a decoded clipboard stream by reference, offering a page list's
 * entries as a lazy sequence or a Java stream.
 */
package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException
import java.util.stream.Stream
import kotlin.streams.asStream

class ClipboardBlobWrapper internal constructor(private val stream: DirectStreamWrapper) {

    @Throws(BadStreamDataException::class, BadReferenceException::class)
    fun getStringListAsSequence(ref: String): Sequence<String> = sequence {
        // Entries are addressed one-based as ref(1) to ref(n); a size of zero gives an empty
        // range, so nothing is yielded.
        for (i in 1..stream.getPageListSize(ref)) {
            val refWithIndex = "$ref($i)"
            // A null entry throws a RuntimeException only when iteration reaches it.
            yield(stream.getFromTopLevelPage(refWithIndex)?:
                throw RuntimeException("Got null for $refWithIndex"))
        }
    }

    @Throws(BadStreamDataException::class, BadReferenceException::class)
    fun getStringListAsStream(ref: String): Stream<String> = getStringListAsSequence(ref).asStream()

    @Throws(BadStreamDataException::class, BadReferenceException::class)
    fun getString(ref: String) = stream.getFromTopLevelPage(ref)
}
