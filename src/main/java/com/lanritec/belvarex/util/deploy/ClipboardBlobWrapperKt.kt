/*
 * Turns raw blob bytes, such as a column read from a JDBC result set, into a ClipboardBlobWrapper.
 * Compressed data is inflated first, then the leading signature picks a version 6 or version 7
 * stream wrapper. Bytes that match neither signature yield null instead of a wrapper.
 */
@file:JvmName("ClipboardBlobWrapperKt")

package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamEnvironmentAdapter
import com.lanritec.belvarex.data.internal.clipboard.directstream.InflaterV7
import com.lanritec.belvarex.data.udf.directstreamreader.BasicEnvironmentAdapter
import java.sql.ResultSet
import java.sql.SQLException

internal val envAdapter: DirectStreamEnvironmentAdapter = BasicEnvironmentAdapter()

@Throws(BadStreamDataException::class)
fun attemptToConstructClipboardBlobWrapper(blob: ByteArray) =
    wrapBytesWithDirectStream(blob)?.let(::ClipboardBlobWrapper)

@Throws(BadStreamDataException::class)
private fun wrapBytesWithDirectStream(blob: ByteArray) =
    (if (isCompressed(blob)) {
        InflaterV7.inflateV7(blob, SchemaAssignmentUtilityDataModelImpl.oEnvAdapter)
    }
    else {
        blob
    }).let {
        when {
            // The inflated or original bytes are checked against the version 6 signature before
            // the version 7 one.
            it.startsWith(Version6.SIGNATURE_BYTES) -> DirectStream6Wrapper(it)
            it.startsWith(Version7.SIGNATURE_BYTES) -> DirectStream7Wrapper(it)
            else -> null
        }
    }

@Throws(SQLException::class, BadStreamDataException::class)
fun wrapBlobFromResultSet(rs: ResultSet, colIdx: Int, dbType: DBType): ClipboardBlobWrapper? {
    return attemptToConstructClipboardBlobWrapper(getBytesFromResultSet(rs, colIdx, dbType))
}

@Throws(SQLException::class)
fun getBytesFromResultSet(rs: ResultSet, colIdx: Int, dbType: DBType): ByteArray {
    return when (dbType) {
        // PostgreSQL columns are read directly as bytes; other databases go through a Blob, whose
        // one-based getBytes reads its full length.
        DBType.POSTGRES -> rs.getBytes(colIdx)
        else -> rs.getBlob(colIdx).let {
            it.getBytes(1, it.length().toInt())
        }
    }
}

/**
 * Compares element by element; a prefix longer than the array never matches, and an empty prefix
 * always matches.
 */
private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
    if (size < prefix.size) {
        return false
    }
    for (idx in 0 until prefix.size) {
        if (this[idx] != prefix[idx]) {
            return false
        }
    }
    return true
}

/**
 * Compressed data is recognised only by a leading DirectStream sig6 or sig7 prefix.
 */
private fun isCompressed(data: ByteArray) =
    data.startsWith(DirectStream.sig6) || data.startsWith(DirectStream.sig7)
