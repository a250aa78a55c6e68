/*
 * Wraps a DirectStreamV7 over the whole byte array behind DirectStreamWrapper. Top-level lookups
 * pass straight through. A list size is found by resolving the reference to a property offset,
 * turning that directly into an absolute string offset, and reading the size stored there; unlike
 * the version 6 path, there is no value-index step.
 */
package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7

internal class DirectStream7Wrapper(bytes: ByteArray) : DirectStreamWrapper {
  private val directStream = DirectStreamV7(bytes, bytes.size, envAdapter)

  @Throws(BadStreamDataException::class, BadReferenceException::class)
  override fun getFromTopLevelPage(ref: String): String? = directStream.getFromTopLevelPage(ref)

  @Throws(BadStreamDataException::class, BadReferenceException::class)
  override fun getPageListSize(ref: String): Int {
    val offset = directStream.getPropertyOffset_Complex(0, ref, 0)
    val absoluteOffset = directStream.getStringAbsoluteOffset(offset)
    return directStream.getStringListSize(absoluteOffset)
  }
}
