package com.lanritec.belvarex.util.anttasks

import java.io.File
import org.apache.tools.ant.Task
import org.apache.tools.ant.types.FileSet
import org.apache.tools.ant.types.Path

/**
 * <p>This custom Ant task generates an Ant path with all of the required classpath
 * elements for communicating with an engine.  It can be used instead of a normal
 * {@code <path>} element to reduce code duplication.</p>
 *
 * <p>There are two parameters with non-intuitive behavior:</p>
 * <ul>
 *   <li>{@code pegaDbInstallClassesZip} - When {@code codeFromFileSystem} is true, this task unzips
 *   the given zipfile into the directory specified by parameter {@code unzipDir} (which must
 *   also be specified), and adds every directory below its {@code lib} directory to the classpath
 *   as a wildcard entry.</li>
 *   <li>{@code codeFromFileSystem}: Default false.  When true, the engine classes are unzipped
 *   (unless a {@code lib} directory already exists in {@code unzipDir}) and added to the classpath
 *   as described above.</li>
 * </ul>
 */
class EngineClasspathGenerator : Task() {
    lateinit var pathRefId: String
    lateinit var jdbcJarPath: String
    lateinit var unzipDir: File
    lateinit var scriptsLibDir: File
    lateinit var pegaDbInstallClassesZip: File
    var codeFromFileSystem: Boolean = false

    override fun execute() {
        val path = Path(project)

        addScriptsLibJars(path)

        if (codeFromFileSystem) {
            unzipEngineClassesAndAddToClasspath(path)
        }

        // The JDBC jar path is added last, after the scripts jars and any engine classes.
        val pathElement = path.createPathElement()
        pathElement.setPath(jdbcJarPath)
        // The path is stored under pathRefId so other targets can use it by reference; an existing
        // reference with the same id is replaced.
        project.references[pathRefId] = path
    }

    private fun unzipEngineClassesAndAddToClasspath(path: Path) {
        // Serialize unzipping across all instances of this task
        synchronized(Companion) {
            if (!unzipDir.exists()) {
                unzipDir.mkdirs()
            }

            // Only the presence of a lib entry is checked, so a partly extracted directory is
            // treated as complete and not unzipped again.
            if ("lib" !in unzipDir.list()!!) {
                log("Unzipping jars from ${pegaDbInstallClassesZip.path} to ${unzipDir.path}")
                unzip(pegaDbInstallClassesZip, unzipDir)
            } else {
                // Reuse the previously extracted lib directory
                log("Skipping unzip as engine-classes were previously unzipped into " +
                        unzipDir.path)
            }

            val libDir = File(unzipDir, "lib")
            // walk() includes lib itself, so every directory from lib downward gets its own
            // wildcard entry.
            libDir.walk().filter { it.isDirectory }.forEach { dir ->
                path.createPathElement().setPath("${dir.absolutePath}${File.separator}*")
            }
        }
    }

    private fun addScriptsLibJars(path: Path) {
        val scriptsLibJars = FileSet()
        scriptsLibJars.dir = scriptsLibDir
        // Each include is a separate pattern; a jar matching more than one pattern is still added
        // only once by the fileset.
        scriptsLibJars.createInclude().name = "prbootstrap*.jar"
        scriptsLibJars.createInclude().name = "prbootstrap-api*.jar"
        scriptsLibJars.createInclude().name = "prdbcp*.jar"
        scriptsLibJars.createInclude().name = "jsr94-*.jar"
        path.add(scriptsLibJars)
    }

    companion object
}
