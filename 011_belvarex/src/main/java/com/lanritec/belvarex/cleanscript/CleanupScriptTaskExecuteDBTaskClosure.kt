/*
 * Bound mutable property reference to one task's cleanupScriptDir, reporting the property name,
 * the JVM getter signature and CleanupScriptTask as owner, so reflective code can read or write
 * the field on the captured receiver.
 */
package com.lanritec.belvarex.cleanscript

import java.io.File
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to CleanupScriptTask.cleanupScriptDir
internal class CleanupScriptTaskExecuteDBTaskClosure(task: CleanupScriptTask) : MutablePropertyReference0(task) {
    override fun getName(): String = "cleanupScriptDir"

    override fun getSignature(): String = "getCleanupScriptDir()Ljava/io/File;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CleanupScriptTask::class.java)

    override fun get(): Any? = (receiver as CleanupScriptTask).cleanupScriptDir

    /**
     * A value that is not a File fails the cast, and get on an unset field throws as any lateinit
     * read does.
     */
    override fun set(value: Any?) {
        (receiver as CleanupScriptTask).cleanupScriptDir = value as File
    }
}
