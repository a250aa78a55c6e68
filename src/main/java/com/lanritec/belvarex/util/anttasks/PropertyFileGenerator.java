/*
 * Ant task that writes one properties file per configured system into an existing output folder.
 * execute first checks the folder, then builds a reader from the file and directory settings and
 * asks it for the system names. For each name it fetches that system's resolved Properties and
 * writes them, escaped, to a file named after the system plus an optional dotted suffix. All
 * settings arrive through the setters before execute runs, and any IOException ends the build as a
 * BuildException.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.PropertyPairRenderer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Generates property files of resolved properties;
 * Basically, put all baseline, global, system specific and multitenant specific
 * properties in one file
 * 
 * @enterprise
 */

public class PropertyFileGenerator extends Task {

    private static final String VERSION = "$Id: PropertyFileGenerator.java 191958 2016-05-10 13:13:45Z JaneRoe $";
    private static final String DOT = ".";
    private static final String EQUALS = "=";
    private String basePropertyFile;
    /**
     * When true, each generated file's name and every key/value pair in it are written to the Ant
     * log; it starts false.
     */
    private boolean echo = false;
    private String connectionPropertiesFile;
    private String generatedFolderPath; // directory path
    private String generatedFilesSuffix; // added to the end of target files
    private String systemFilesSuffix; // system specific project property files
    private String pathToSystemProperties; // directory path
    /**
     * Compared case-insensitively with "getstatus" in getReader; any other value, including null,
     * selects the plain MultiSystemPropertyFileReader.
     */
    private String operationName;
    /**
     * Passed on only to the getstatus reader and ignored by the plain reader.
     */
    private String opSpecificFile;

    public String getBasePropertyFile() {
        return this.basePropertyFile;
    }

    public void setBasePropertyFile(String basePropertyFile) {
        this.basePropertyFile = basePropertyFile;
    }

    public String getConnectionPropertiesFile() {
        return this.connectionPropertiesFile;
    }

    public void setConnectionPropertiesFile(String propertyFile) {
        this.connectionPropertiesFile = propertyFile;
    }

    public String getGeneratedFolderPath() {
        return this.generatedFolderPath;
    }

    public void setGeneratedFolderPath(String generatedFolderPath) {
        this.generatedFolderPath = generatedFolderPath;
    }

    /**
     * A null suffix is stored as empty, and an empty suffix still adds the dot, so system "dev"
     * becomes file "dev."; only a suffix never set stays null and gives the bare name "dev".
     */
    public void setGeneratedFilesSuffix(String suffix) {
        this.generatedFilesSuffix = suffix == null ? "" : suffix;
    }

    /**
     * Unlike the generated-file suffix, this value is kept as given, null included, and handed
     * straight to the reader.
     */
    public void setSystemFilesSuffix(String suffix) {
        this.systemFilesSuffix = suffix;
    }

    public String getSystemFilesSuffix() {
        return this.systemFilesSuffix;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setOpSpecificFile(String opSpecificFile) {
        this.opSpecificFile = opSpecificFile;
    }

    public String getOperationName() {
        return this.operationName;
    }

    public String getOpSpecificFile() {
        return this.opSpecificFile;
    }

    public void setPathToSystemProperties(String directoryPathToSystemProperties) {
        this.pathToSystemProperties = directoryPathToSystemProperties;
    }

    public String getPathToSystemProperties() {
        return this.pathToSystemProperties;
    }

    public boolean isEcho() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    @Override
    public void execute() throws BuildException {

        // Runs before any reader is built, so a missing or invalid output folder fails the build
        // without reading the connection properties.
        validateInputs();

        try {

            MultiSystemPropertyFileReader reader = getReader();
            Set<String> systemNames = reader.getSystemNames();

            // At least one system must come from the connection properties, or there is nothing to
            // generate.
            if (systemNames.size() < 1) {
                throw new BuildException(
                        "No connection information available in " + getConnectionPropertiesFile());
            }

            // Printed to standard output rather than the Ant log, so the list appears whether or
            // not echo is set.
            printSystemNames(systemNames);

            generatePropertyFileForEachSystem(systemNames, reader, getGeneratedFolderPath());


        }
        catch (IOException e) {
            // The IOException is kept as the cause, so its message and stack trace reach the build
            // output.
            throw new BuildException(e);
        }

    }

    private void validateInputs() {

        if (getGeneratedFolderPath() == null) {
            throw new BuildException("Path for generated folder not set");
        }

        // The output directory must already exist and pass validation before any file is written.
        if (!FileUtils.validateDirectory(getGeneratedFolderPath())) {
            throw new BuildException(
                    "Directory path to write generated property files " + getGeneratedFolderPath() + " is invalid");
        }
    }

    private MultiSystemPropertyFileReader getReader() throws IOException {
        
        // The "getstatus" operation, in any case, uses a reader that also takes the
        // operation-specific file.
        if ("getstatus".equalsIgnoreCase(getOperationName())) {
            return new GetStatusPropertyFileReader(this.getBasePropertyFile(), this.getProject(), this.isEcho(), this.getConnectionPropertiesFile(),
                    this.getPathToSystemProperties(), this.getSystemFilesSuffix(), this.getOpSpecificFile());
        }

        return new MultiSystemPropertyFileReader(this.getBasePropertyFile(), this.getProject(), this.isEcho(), this.getConnectionPropertiesFile(),
                this.getPathToSystemProperties(), this.getSystemFilesSuffix());
    }

    private void printSystemNames(Set<String> systemNames) {
        System.out.println("Systems Configured");

        for (String system : systemNames) {
            System.out.println(system);
        }
    }

    /**
     * Files are written one system at a time; an IOException on one system stops the loop, leaving
     * files already written for earlier systems in place.
     */
    private void generatePropertyFileForEachSystem(Set<String> systemNames, MultiSystemPropertyFileReader reader, String generatedFolderPath) throws IOException {
        for (String system : systemNames) {
            Properties propertiesOfEachSystem = reader.getPropertiesForSystem(system);

            // Generate the file for each system
            String suffix = (generatedFilesSuffix == null) ? "" : DOT + generatedFilesSuffix;
            String generatedFileName = generateNewPropertyFile(generatedFolderPath, system + suffix,
                    propertiesOfEachSystem);

            if (echo) {
                log("Generated " + generatedFileName + " for system " + system + " with properties:");
                // Properties read as Strings, so the casts hold for these entries.
                propertiesOfEachSystem.forEach((key, value) -> log(PropertyPairRenderer.render((String) key, (String) value)));
                log("\n");
            }
        }
    }

    /**
     * Returns the path of the written file, used only for the echo log message.
     */
    private String generateNewPropertyFile(String generatedFolderPath, String fileName, Properties newProperties) throws IOException {
        
        // An existing file of the same name is replaced, so running again overwrites the earlier
        // output.
        File newPropertyFile = new File(generatedFolderPath + File.separator + fileName);
        //Overwrite the file if existing
        if (newPropertyFile.exists() == true) {
            newPropertyFile.delete();
        }

        newPropertyFile.createNewFile();
        FileWriter fw = new FileWriter(newPropertyFile);
        // The finally block closes the writer even when a write throws; the FileWriter uses the
        // platform default charset.
        try {
            Set<String> keys = newProperties.stringPropertyNames();

            for (String key : keys) {
                // Keys and values are written escaped for the properties format and in no fixed
                // order, one pair per line.
                fw.write(escape(key, true) + EQUALS + escape(newProperties.getProperty(key), false) + "\n"); // prop file format
            }

        } finally {
            fw.close();
        }

        // The path is folder plus separator plus name, for example "out" and "dev.local" give
        // "out/dev.local" on a system whose separator is "/".
        return newPropertyFile.getPath();

    }

    /**
     * Backslash and the control characters newline, return, tab and form feed become two-character
     * escapes so each pair stays on one line. Key "a=b c" becomes a\=b\ c, and value " x=y"
     * becomes \ x=y. Other characters, non-ASCII included, are copied unchanged.
     */
    private static String escape(String text, boolean isKey) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\f') {
                sb.append("\\f");
            } else if ((isKey && "=: #!".indexOf(c) >= 0) || (!isKey && i == 0 && c == ' ')) {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
