package com.lanritec.belvarex.schemabuilder

import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarInputStream
import java.util.jar.JarOutputStream
import kotlin.io.path.inputStream
import kotlin.streams.asSequence

// **************************************
// *** Jar
// **************************************

internal fun JarOutputStream.copyFile(existingJarFile: Path, dirWithinJarFile: String = "") {
    // The entry name is plain concatenation, so a non-empty dirWithinJarFile needs its own
    // trailing "/", e.g. "lib/" plus "a.jar" gives "lib/a.jar".
    val pathWithinJarFile = dirWithinJarFile + existingJarFile.fileName
    putNextEntry(JarEntry(pathWithinJarFile))
    existingJarFile.inputStream().use { inStream ->
        inStream.copyTo(this)
    }
    flush()
    closeEntry()
}

/**
 * Every call opens and closes its own entry, so calls can follow one another but must not be
 * nested inside another open entry.
 */
internal fun writeContent(
    jarOutputStream: JarOutputStream,
    pathWithinJarFile: String,
    contentOfPathWithinJarFile: String
) {
    jarOutputStream.putNextEntry(JarEntry(pathWithinJarFile))
    // toByteArray uses UTF-8, so the entry holds the string as UTF-8 bytes; an empty string gives
    // an empty entry.
    jarOutputStream.write(contentOfPathWithinJarFile.toByteArray())
    jarOutputStream.flush()
    jarOutputStream.closeEntry()
}

/**
 * The entry is closed only if body returns normally; when body throws, it is left open.
 */
internal inline fun JarOutputStream.writeFile(pathWithinJarFile: String, body: JarOutputStream.() -> Unit) {
    this.putNextEntry(JarEntry(pathWithinJarFile))
    this.body()
    this.flush()
    this.closeEntry()
}

/**
 * @return lines of contents of entry specified jar entry [pathWithinJarFile] of jar specified by [existingJarFile].
 *         Each line from returned list is mapped by [JarUtilsGetJarContentClosure1x1] and then those lines
 *         for which [JarUtilsGetJarContentClosure1x2] returns false are removed before being returned from this function.
 *         Returns null if specified jar entry [pathWithinJarFile] doesn't exist in jar [existingJarFile]
 *         or if no lines remain.
 */
internal fun getJarContent(
    existingJarFile: Path,
    pathWithinJarFile: String
): List<String>? {
    // Entries are scanned in order and the first one whose name matches exactly is read; if the
    // name appears more than once, later copies are ignored.
    JarInputStream(existingJarFile.inputStream()).use { jarIn ->
        var jarEntry = jarIn.nextJarEntry
        while (jarEntry != null) {
            if (pathWithinJarFile == jarEntry.name) {
                // The reader reads only the current entry's data, so lines come from the matched
                // entry alone.
                return jarIn.bufferedReader()
                    .lines()
                    .asSequence()
                    .map(JarUtilsGetJarContentClosure1x1)
                    .filter(JarUtilsGetJarContentClosure1x2)
                    .toList()
                    .ifEmpty { null }
            }
            jarEntry = jarIn.nextJarEntry
        }
    }
    // Reached when no entry matches the name.
    return null
}

/** Lines of a list file are read without surrounding white space. */
internal val JarUtilsGetJarContentClosure1x1: (String) -> String = { line -> line.trim() }

/** Lines left empty (the blank lines of a list file) are dropped. */
internal val JarUtilsGetJarContentClosure1x2: (String) -> Boolean = { line -> line.isNotEmpty() }
