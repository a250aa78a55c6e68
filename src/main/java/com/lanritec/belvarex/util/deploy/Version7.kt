/*
 * Holds one version signature constant, kept both as text and as raw bytes.
 */
package com.lanritec.belvarex.util.deploy

internal object Version7 {
    const val SIGNATURE = "PR7d"
    val SIGNATURE_BYTES = byteArrayOf(80, 82, 55, 100)
}
