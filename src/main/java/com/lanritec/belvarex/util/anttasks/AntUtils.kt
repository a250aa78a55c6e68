/*
 * Holds shared helpers for Ant tasks: build-failure helpers, zip extraction that keeps entries
 * inside the target directory, and reading a boolean project property with a default.
 */
package com.lanritec.belvarex.util.anttasks

import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.reflect.KProperty
import kotlin.streams.asSequence

const val INSTALL_OPERATION = "Install Finalization"
const val UPGRADE_OPERATION = "Upgrade Finalization"

fun throwPropertyNotSetException(property: KProperty<*>): Nothing = throw BuildException("${property.name} must be set")

/**
 * The filter maps each entry to a path relative to dest, or to null to skip it; by default the
 * entry's own name is used.
 */
fun unzip(
    src: File,
    dest: File,
    filter: (ZipEntry) -> String? = {it.name}
) {
    val destPath = dest.toPath().toAbsolutePath().normalize()
    ZipFile(src).use { zip ->
        zip.stream().asSequence().forEach { entry ->
           filter(entry)?.let { newEntryName ->
               val newEntry = File(dest, newEntryName).toPath()
               // Paths are normalized before the check, so a name such as "../x" that resolves
               // outside dest fails the build.
               if (!newEntry.toAbsolutePath().normalize().startsWith(destPath))
                   throw BuildException("Entry ${entry.name} is outside of the target directory")
               if (entry.isDirectory)
                   Files.createDirectories(newEntry)
               else {
                   // Parent directories are created for each file, since a file entry may come
                   // before its directory entry.
                   Files.createDirectories(newEntry.parent)
                   zip.getInputStream(entry).use { inStream ->
                       Files.newOutputStream(newEntry).use { outStream ->
                           inStream.copyTo(outStream)
                       }
                   }
               }
               // Each written path gets the entry's own time as its last-modified time.
               Files.setLastModifiedTime(newEntry, FileTime.from(entry.time, TimeUnit.MILLISECONDS))
           }
        }
    }
}

/**
 * The return type is Nothing, so callers can use this call as an expression in any branch.
 */
fun logExceptionAndFailBuild(message: String, cause: Throwable?): Nothing {
    cause?.let(Throwable::printStackTrace)
    throw BuildException(message, cause)
}

fun Project.getBooleanProp(propName: String, defaultValue: Boolean): Boolean = getProperty(propName)?.trim().let {
    // Only the opposite of the default flips the result: with default true, "FALSE " trims to a
    // match and gives true xor true = false; unset (null) or "yes" gives true xor false = true.
    defaultValue xor (!defaultValue).toString().equals(it, ignoreCase = true)
}
