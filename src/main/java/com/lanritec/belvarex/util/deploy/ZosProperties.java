package com.lanritec.belvarex.util.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Utility for parsing a z/os properties file and verifying that all
 * required properties are present.
 */
public class ZosProperties
{
    // Version of the class
    private static final String VERSION = "$Id: ZosProperties.java 76699 2013-12-20 15:19:37Z jdoe $";

    // Database name
    public static final String DBNAME = "dbname";

    // Database owner
    public static final String DBOWNR = "dbownr";

    // Database user
    public static final String DBUSER = "dbuser";

    // Index bufferpool
    public static final String IDXBP = "idxbp";

    // Index storage group
    public static final String IDXSTG = "idxstg";

    // Index priqty
    public static final String IDXPRI = "idxpri";

    // Index secqty
    public static final String IDXSEC = "idxsec";

    // Blob storage group
    public static final String BLBSTG = "blbstg";

    // Blob priqty
    public static final String BLBPRI = "blbpri";

    // Blob secqty
    public static final String BLBSEC = "blbsec";

    // Blob locksize
    public static final String BLBLCK = "blblck";

    // Blob bufferpool
    public static final String BLBBFP = "blbbfp";

    // Blob lockmax
    public static final String BLBLCM = "blblcm";

    public static final String BLBLOG = "blblog";

    // Ts bufferpool
    public static final String TS32BP = "ts32bp";

    // Ts storage group
    public static final String TSPSTG = "tspstg";

    // Ts priqty
    public static final String TSPPRI = "tsppri";

    // Ts secqty
    public static final String TSPSEC = "tspsec";

    // Ts lock size
    public static final String TSPLCK = "tsplck";

    // Ts lockmax
    public static final String TSPLCM = "tsplcm";

    public static final String CCSID = "ccsid";

    public static final String WLMUDF = "wlmudf";

    // All required property names
    protected static final String[] requiredPropsList =
            { DBNAME, DBOWNR, DBUSER, IDXBP, IDXSTG, IDXPRI, IDXSEC, BLBSTG, BLBPRI, BLBSEC, BLBLCK, BLBBFP, BLBLCM, BLBLOG, TS32BP, TSPSTG, TSPPRI, TSPSEC, TSPLCK,
                    TSPLCM, CCSID, WLMUDF };

    // Properties read from a file or string
    private Properties mProperties = new Properties();

    /**
     * Read properties from a file
     * @param properties file to read
     * @throws IOException if the file can't be read.
     */
    public void readPropertiesFromFile(File properties) throws IOException {
        BufferedReader buffRdr = new BufferedReader(new FileReader(properties));
        String aLine = null;
        // Read every tag=value line, skipping lines starting with ##.
        while ((aLine = buffRdr.readLine()) != null) {
            // Only a double hash marks a comment line; a single leading # is kept so that
            // "#tag=value" still sets the tag (see below).
            if (!aLine.startsWith("##")) {
                int equalsPos = aLine.indexOf("=");
                // Lines with no '=' or starting with '=' are ignored silently; everything after
                // the first '=' becomes the value, so values may contain '='.
                if (equalsPos > 0) { // not -1, not 0. needs to be something in front of equals.
                    String tag = aLine.substring(0, equalsPos).trim();
                    // Handles the case that #property = something
                    if (tag.startsWith("#")) {
                        tag = tag.substring(1, tag.length());
                    }
                    // Keys are lowercased so they match the lowercase required names; values keep
                    // their case.
                    tag = tag.toLowerCase();
                    String val = aLine.substring(equalsPos + 1).trim();

                    // A later line for the same tag overwrites an earlier one, and reading again
                    // adds to what is already held.
                    mProperties.put(tag, val);
                }
            }
        }
        // Not reached if readLine throws, so the reader stays open on an IO error.
        buffRdr.close();
    }

    /**
     * Read properties from a String of property=value, property=value
     *
     * @param properties a jdbc properties string of property=value,property=value
     */
    public void readPropertiesFromString(String properties) {
        JDBCUtils jdbcUtils = new JDBCUtils();
        // Merges into the existing properties; parsed keys are not lowercased here, so mixed-case
        // keys will not satisfy getMissingProperties.
        mProperties.putAll(jdbcUtils.parsePropertiesString(properties));
    }

    /**
     * Confirm all the properties we need exist in the properties, return missing properties
     * @return a List of Missing properties, if any
     */
    public List<String> getMissingProperties() {
        ArrayList<String> missing = new ArrayList<>();
        for (String required : requiredPropsList) {
            // A key that is present but maps to the empty string counts as missing, so "dbname="
            // in the file fails validation just like an absent line.
            if (!mProperties.containsKey(required) || "".equals(mProperties.getProperty(required))) {
                missing.add(required);
            }
        }
        return missing;
    }

    public String getProperty(String key) {
        return mProperties.getProperty(key);
    }

    public Enumeration keys() {
        return mProperties.keys();
    }

    public String getKeyValueString() {
        StringBuilder sb = new StringBuilder();
        // Properties is a hash table, so pairs come out in no fixed order; values containing ','
        // or '=' make the result ambiguous to re-parse.
        for (Object key : mProperties.keySet()) {
            sb.append(key).append("=").append(mProperties.getProperty((String) key)).append(",");
        }

        // With no properties there is no trailing comma to strip, and substring(0, -1) would
        // throw.
        if (sb.length() == 0) {
            return "";
        }

        // Strip the last ,
        return sb.substring(0, sb.length() - 1);
    }

    public static void main(String[] args) {
        // Without "--validate" and a file name, main does nothing and exits with status 0.
        if (args != null && args.length > 1 && "--validate".equals(args[0])) {
            String fileName = args[1];
            ZosProperties props = new ZosProperties();
            try {
                props.readPropertiesFromFile(new File(fileName));
            } catch (IOException e) {
                System.out.println("Error reading zos properties file " + e.getMessage());
                e.printStackTrace();
                System.exit(1);
            }
            List<String> missing = props.getMissingProperties();
            // Exit status 1 means unreadable or incomplete; status 0 means every required property
            // has a non-empty value.
            if (missing.size() > 0) {
                System.out.println(fileName + " is missing the following zos properties:");
                for (String prop : missing) {
                    System.out.println(prop);
                }
                System.exit(1);
            }
        }
    }

    public static List<String> getRequiredProps() {
        // The list is backed by the shared array, so set() on it changes requiredPropsList for
        // every instance.
        return Arrays.asList(requiredPropsList);
    }
}
