/*
 * Wraps a DirectStream over the whole byte array behind DirectStreamWrapper. Top-level lookups
 * pass straight through. A list size is found by resolving the reference to a property offset,
 * then to a value index, then to a string offset, and reading the size stored there.
 */
package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream

internal class DirectStream6Wrapper(bytes: ByteArray) : DirectStreamWrapper {
  private val directStream = DirectStream(bytes, bytes.size, envAdapter)

  @Throws(BadStreamDataException::class, BadReferenceException::class)
  override fun getFromTopLevelPage(ref: String): String? = directStream.getFromTopLevelPage(ref)

  @Throws(BadStreamDataException::class, BadReferenceException::class)
  override fun getPageListSize(ref: String): Int {
    val offset = directStream.getPropertyOffset_DSCOnly(0, null, ref)
    val index = directStream.getPropertyValueIndex(offset)
    val listOffset = directStream.getStringOffset(index)

    return directStream.getStringListSize(listOffset)
  }
}
