/*
 * Holds one version signature constant, kept both as text and as raw bytes.
 */
package com.lanritec.belvarex.util.deploy

internal object Version6 {
    const val SIGNATURE = "PR6d"
    val SIGNATURE_BYTES = byteArrayOf(80, 82, 54, 100)
}
