/*
 * Lets callers read a top-level page value or a page list size without knowing which stream
 * version the bytes use. Both calls can throw the stream's bad-data or bad-reference exceptions.
 */
package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException

interface DirectStreamWrapper {
  @Throws(BadStreamDataException::class, BadReferenceException::class)
  fun getFromTopLevelPage(ref: String): String?

  @Throws(BadStreamDataException::class, BadReferenceException::class)
  fun getPageListSize(ref: String): Int
}
