/*
 * Reads the build-name main attribute from a jar's manifest, opening the jar in try-with-resources
 * so it closes on every path. A missing manifest, or a missing or empty attribute, raises the
 * unchecked Ant BuildException, while failures opening the jar surface as IOException.
 */
package com.lanritec.belvarex.util;

import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;

public class ManifestUtils {

    private static final String VERSION
            = "$Id: $";

    /**
     * Prevents others from creating utility class object
     */
    private ManifestUtils() {
    }

    public static String getBuildNameFromJar(String pathToJar) throws IOException {
        try (JarFile prpcRules = new JarFile(pathToJar)) {
            // Get the manifest entry from the JAR file and return the Pega-Build-Name entry
            Manifest mf = prpcRules.getManifest();
            if (mf != null) {
                // Attribute names match case-insensitively, and only the manifest's main section
                // is searched.
                String buildName = mf.getMainAttributes().getValue("Pega-Build-Name");
                if (buildName != null && !buildName.isEmpty()) {
                    return buildName;
                } else {
                    throw new BuildException("Manifest from '" + pathToJar + "' does not contain Pega-Build-Name");
                }
            } else {
                throw new BuildException("File at path '" + pathToJar + "' does not contain a manifest file");
            }
        }
    }
}
