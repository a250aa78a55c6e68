package com.lanritec.belvarex.util.anttasks

import java.io.File
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Task

/**
 * Retrieves the "codeset version" from the MANIFEST file of the given jar.  This value can be required
 * by different tasks.
 */
class GetCodesetVersionTask : Task() {
    lateinit var jarPath: File

    /**
     * The name of the property to set, e.g. initialLoadCodeset.
     */
    var manifestCodesetProp: String? = null

    /**
     * The name of the property to set, e.g. initialLoadCodeset.  When suppressDbCodeAtRuntime is true
     * the property is set to FS_ONLY instead of the codeset version from the jar.
     */
    var runtimeCodesetProp: String? = null

    var suppressDbCodeAtRuntime: Boolean = false

    override fun execute() {
        // At least one target property is required, because otherwise the task would have nothing
        // to set.
        if (runtimeCodesetProp == null && manifestCodesetProp == null) {
            throw BuildException("Must specify at least one of runtimeCodesetProp or manifestCodesetProp")
        }

        // The jar is read at most once, and never read when only runtimeCodesetProp is set and
        // suppressDbCodeAtRuntime is true.
        val jarCodeset = lazy({getCodesetFromJar(jarPath)})
        runtimeCodesetProp?.let {
            val value =
                    if (suppressDbCodeAtRuntime) "FS_ONLY" else jarCodeset.value
            // setNewProperty leaves a property that is already defined unchanged, as Ant
            // properties are immutable.
            project.setNewProperty(it, value)
            log("Found runtime codeset version ${value}")
        }

        manifestCodesetProp?.let {
            project.setNewProperty(it, jarCodeset.value)
            log("Found manifest codeset version ${jarCodeset.value}")
        }
    }
}
