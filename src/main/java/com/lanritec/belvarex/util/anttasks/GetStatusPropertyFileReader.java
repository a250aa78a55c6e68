/*
 * Extends the multi-system property reader for the getstatus operation so that an optional
 * operation-specific file can override values in each system's properties. The constructor fails
 * the build when that file is given but is not an existing regular file. getPropertiesForSystem
 * takes the superclass result and reads the operation file. It keeps only keys prefixed with the
 * system name and a dot, renames them under the getstatus prefix, and copies a value only when the
 * renamed key already exists in the system's properties.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class GetStatusPropertyFileReader extends MultiSystemPropertyFileReader {

    private static final String VERSION = "$Id: GetStatusPropertyFileReader.java 156914 2015-10-06 05:33:50Z AlexPoe $";
    private final String opSpecificFile;

    public static final String OPERATION_NAME = "getstatus";

    public GetStatusPropertyFileReader(String basePropertyFile, Project project, boolean echo,
            String connectionPropertiesFile, String pathToSystemProperties, String systemFilesSuffix,
            String opSpecificFile) throws IOException {
        super(basePropertyFile, project, echo, connectionPropertiesFile, pathToSystemProperties,
                systemFilesSuffix);
        this.opSpecificFile = opSpecificFile;
        // Runs after the field is assigned because validate reads it through the getter; a null or
        // empty path skips the file check entirely.
        validate();
    }

    /**
     * Gets the name of Operation specific property file
     * 
     * @return name of Operation specific property file
     */
    public String getOperationSpecificFile() {
        return opSpecificFile;
    }

    private final void validate() {
        if ((getOperationSpecificFile() != null) && (getOperationSpecificFile().length() > 0)
                && !FileUtils.validateFile(getOperationSpecificFile())) {

            throw new BuildException("Job Id file " + getOperationSpecificFile() + " is not a valid file");
        }
    }

    /**
     * Provide the properties for the system with the name systemName. If
     * echoflag has been set to true, the property name/value combinations will
     * be echoed
     * 
     * @param systemName
     * @return
     * @throws IOException
     */
    @Override
    public Properties getPropertiesForSystem(String systemName) throws IOException {
        Properties systemProperties = super.getPropertiesForSystem(systemName);

        if ((getOperationSpecificFile() != null) && (getOperationSpecificFile().length() > 0)) {

            Properties opFileProperties = readPropertiesFromFile(opSpecificFile, true, "");

            // The override file is read again on every call, so changes to it between calls are
            // picked up.
            Properties filteredProp = filterPropertiesForSystem(systemName, opFileProperties);

            Set<String> keys = filteredProp.stringPropertyNames();

            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Only keys already present in the base properties are overridden; any other key
                // is dropped, with a console note when echo is on.
                if (systemProperties.containsKey(key)) {
                    systemProperties.put(key, filteredProp.get(key));
                } else {
                    if (isEcho()) {
                        System.out.println("Key " + key + " Not found in base file");
                    }
                }
            }
        }

        return systemProperties;
    }

    private Properties filterPropertiesForSystem(String systemName, Properties opProperties) {
        return filterProperties(systemName, opProperties);
    }

    private Properties filterProperties(String keysStartingWith, Properties propertiesToBeFiltered) {

        Properties filteredProp = new Properties();
        Set<String> keys = propertiesToBeFiltered.stringPropertyNames();

        Iterator<String> keysIterator = keys.iterator();

        while (keysIterator.hasNext()) {

            String actualKey = keysIterator.next();
            // For example, with systemName "dev", the key "dev.jobId" becomes "getstatus.jobId",
            // while "devx.jobId" and "qa.jobId" are skipped because the dot is part of the
            // required prefix.
            if (actualKey.startsWith(keysStartingWith + ".")) {

                String key = actualKey.substring((keysStartingWith + ".").length());
                filteredProp.put(OPERATION_NAME + "." + key, propertiesToBeFiltered.getProperty(actualKey));
            }

        }

        return filteredProp;
    }

}
