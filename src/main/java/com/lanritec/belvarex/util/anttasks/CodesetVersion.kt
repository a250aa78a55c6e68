/*
 * Reads the codeset version from a jar manifest's main attributes, and throws if the jar file does
 * not exist.
 */
package com.lanritec.belvarex.util.anttasks

import java.io.File
import java.util.jar.JarFile

const val FS_ONLY_CODESET = "FS_ONLY"
const val CODESET_PROP = "Pega-Codeset-Version"

fun getCodesetFromJar(jarFile: File): String = jarFile.apply { if(!exists()) throw RuntimeException("${jarFile.absolutePath} does not exist") }.let {
    JarFile(it).use { jar -> jar.manifest.mainAttributes.getValue(CODESET_PROP) }
}
