/*
 * Builds an XML job script from a file of instance keys and a set of property remappings. It
 * writes the script to tmpScript.xml in the working directory and passes that file name, with the
 * ExportImplScripted class name, to BelvaRex.main. The steps must run in the order main uses them.
 * validateAndSetInput fills the InstanceList and sets scriptArchivePath. Only after that can
 * createScript emit the archive element, with one instance element per key and every remap as a
 * change line.
 */
package com.lanritec.belvarex.util.deploy;

import com.lanritec.belvarex.pub.BelvaRex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/* This file is used to dynamically create template instances at runtime.
 * When an input file is given (CreateTemplate.main(String[] args)), CreateTemplate reads into a list.
 * Those contents are written to the temporary scripted file (tmpScript.xml) as such:
 *     <job>
 *     < archive file="<scriptArchivePath>">
 *     <instance key = "key">
 *     <change property="property" value="value"/>
 *     </instance>
 *      ...
 *     < /archive>
 *     </job>
 *
 * The script is then run through ExportImplScripted.
 */
public class CreateTemplate {

    private static final String VERSION = "$Id: CreateTemplate.java 70935 2013-10-09 17:24:50Z SamRoe $";
    /**
     * Usage text shown through the logger when a required argument is missing or blank.
     */
    private String usage = "Usage: com.lanritec.belvarex.deploy.internal.archive.CreateTemplate\n<inputFile> <outputFile> <remapProperties>\nwhere\n"
            + "  <intputFile>\t\t\tThe path to a file containing a list of pzInsKeys. Each key must be on its own line\n"
            + "  <outputFile>\t\t\tThe name of the template file that will be created.\n"
            + "  <remapProperties>\tA list of any number of properties to be remaped by the template. Each property must\n\t\t\t\t\t\t"
            + "follow this convention: .propertyName=value\n\t\t\t\t\t\t"
            + "For example: .pySchemaName=@NewSchema .pyDatabaseName=BelvaRex\n";
    private String scriptArchivePath;
    private static final String tmpFileName = "tmpScript.xml";

    private static final Logger oLog = Logger.getLogger(CreateTemplate.class.getName());

    public static void main(String[] args) throws Exception {
        CreateTemplate es = new CreateTemplate();
        // InstanceList is an inner, non-static class, so it has to be created through an existing
        // CreateTemplate.
        InstanceList classes = es.new InstanceList();
        es.validateAndSetInput(args, classes);
        String script = es.createScript(classes);
        // The script file name is fixed, so each run overwrites tmpScript.xml in the working
        // directory.
        FileWriter newfile = new FileWriter(tmpFileName);
        BufferedWriter out = new BufferedWriter(newfile);
        out.write(script);
        out.close();
        newfile.close();
        String[] s = { "com.lanritec.belvarex.deploy.internal.util.ExportImplScripted", tmpFileName };
        BelvaRex.main(s);
    }

    public CreateTemplate() {

    }

    public String getOutputFileName() {
        return tmpFileName;
    }

    public String getScriptArchivePath() {
        return scriptArchivePath;
    }

    // Checks if the input file is given and is not blank, if so reads the file
    // into the instance list, then reads the archive path and the remap properties
    private void validateAndSetInput(String[] args, InstanceList classes) throws IOException {
        // Keys are read before the archive path is checked, so an unreadable input file fails with
        // an IOException even when later arguments are also missing.
        String inputFileName = args[0];
        if (inputFileName != null && !inputFileName.equals("")) {
            List<String> newList = readFileIntoList(inputFileName);
            classes.addInstanceList(newList);
        } else {
            oLog.info("Must provide an input file");
            printUsage();
            throw new InvalidParameterException("Must provide an input file");
        }
        // The second argument, called outputFile in the usage text, becomes the file attribute of
        // the archive element.
        scriptArchivePath = args[1];
        if (scriptArchivePath == null || scriptArchivePath.equals("")) {
            oLog.info("Must provide a temporary directory");
            printUsage();
            throw new InvalidParameterException("Must provide a temporary directory file");
        }
        // Every argument after the second is a remap pair; a single badly formed pair stops the
        // run with InvalidParameterException.
        for (int i = 2; i < args.length; i++) {
            addRemapProperty(args[i], classes);
        }
    }

    // Reads lines from a file into a List
    private List<String> readFileIntoList(String fileName) throws IOException {
        BufferedReader reader = null;
        try {
            // Each line becomes one instance key; blank lines are skipped, as the export's key file does.
            reader = new BufferedReader(new FileReader(fileName));
            List<String> keys = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.equals("")) {
                    keys.add(line);
                }
            }
            return keys;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    reader = null;
                    throw e;
                }
            }
        }
    }

    /**
     * Relies on validateAndSetInput having run first, since it reads scriptArchivePath and the
     * instance list that method set.
     */
    private String createScript(InstanceList classes) {
        StringBuilder sb = new StringBuilder();
        scriptStart(sb, this.scriptArchivePath);
        classes.outputInstances(sb);
        scriptFinish(sb);
        return sb.toString();
    }

    private void scriptStart(StringBuilder s, String archivePath) {
        s.append("<job>\n" + "< archive file=\"" + archivePath + "\">\n");
    }

    private void scriptFinish(StringBuilder s) {
        s.append("< /archive>\n" + "</job>");
    }

    @SuppressWarnings("hiding")
    public class InstanceList {

        /**
         * Maps a property name to its new value. A repeated property keeps the last value, and
         * HashMap gives the change lines no fixed order.
         */
        private Map<String, String> remapings = new HashMap<String, String>();
        /**
         * Null until addInstanceList is called; outputInstances iterates it, so the list must be
         * set first.
         */
        private List<String> instances;

        public InstanceList() {

        }

        public void addRemapProperty(String key, String value) {
            remapings.put(key, value);
        }

        public void addInstanceList(List<String> newList) {
            this.instances = newList;
        }

        public void outputInstances(StringBuilder sb) {
            // Each key gets the full set of remaps, so n keys and m remaps produce n instance
            // elements with m change lines each.
            for (String item : this.instances) {
                addStartInstance(sb, item);
                for (Map.Entry<String, String> e : remapings.entrySet()) {
                    addRemap(sb, e.getKey(), e.getValue());
                }
                addEndInstance(sb);
            }
        }

        private void addStartInstance(StringBuilder s, String key) {
            s.append("<instance key = \"" + key + "\">\n");
        }

        private void addEndInstance(StringBuilder s) {
            s.append("</instance>\n");
        }

        private void addRemap(StringBuilder s, String property, String newValue) {
            s.append("<change property=\"" + property + "\" value=\"" + newValue + "\"/>\n");
        }

    }

    private void addRemapProperty(String pair, InstanceList list) throws InvalidParameterException {
        // Splits on "=" and needs exactly two parts. ".pySchemaName=@NewSchema" gives
        // ".pySchemaName" and "@NewSchema". "a=b=c" gives three parts and ".p=" gives one, because
        // String.split drops the trailing empty string, so both are rejected.
        String[] s = pair.split("=");
        if (s.length != 2) {
            throw new InvalidParameterException("Improperly formatted remapping value");
        } else {
            list.addRemapProperty(s[0], s[1]);
        }
    }

    private void printUsage() {
        oLog.info(usage);
    }

}
