/*
 * Holds an SPI build descriptor: a version, a name and a list of implementation jar names, parsed
 * from JSON text by a small regex parser. get is the entry point. equals and hashCode cover all
 * three fields, so builds parsed from descriptors with the same values compare equal.
 */
package com.lanritec.fnx.stream.spi.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SPIBuild {

    private final String version;
    private final String name;
    private final List<String> implementation;

    SPIBuild(String version, String name, List<String> implementation) {
        this.version = version;
        this.name = name;
        this.implementation = implementation;
    }

    public static SPIBuild get(String json) {
        return new SPIParser().parse(json);
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public List<String> getImplementation() {
        return implementation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SPIBuild spiBuild = (SPIBuild) o;
        return Objects.equals(version, spiBuild.version) &&
            Objects.equals(name, spiBuild.name) &&
            Objects.equals(implementation, spiBuild.implementation);
    }

    @Override
    public int hashCode() {
        // Combines the hash of version and name with the hash of the list, staying consistent with
        // equals.
        int result = Objects.hash(version, name);
        return 31 * result + Objects.hash(implementation);
    }

    // Minimal regex based parser for the SPI build descriptor
    static class SPIParser {

        /**
         * Captures lazily, across lines, from the '[' after "implementation" up to the next ']',
         * so the list ends at the first closing bracket.
         */
        private static final Pattern libsRgx = Pattern.compile("\"implementation\"\\s*:\\s*\\[((?s).+?)\\]");
        /**
         * Picks out each double-quoted item, consuming an optional trailing comma so that items
         * are matched one at a time.
         */
        private static final Pattern libRgx = Pattern.compile("\"(.+?)\",?");

        private static final Pattern nameRgx = Pattern.compile("\"name\"\\s*:\\s*\"((?s).+?)\"");

        private static final Pattern versionRgx = Pattern.compile("\"version\"\\s*:\\s*\"((?s).+?)\"");

        /**
         * Example: {"version":"1.2","name":"s","implementation":["a.jar","b.jar"]} gives version
         * "1.2", name "s" and implementation [a.jar, b.jar]. A missing key leaves that field null.
         * An empty array gives no match when no later ']' follows, because ".+?" needs a
         * character, so implementation stays null.
         */
        SPIBuild parse(String json) {
            List<String> implementation = null;

            String version = getValue(versionRgx, json);
            String name = getValue(nameRgx, json);

            String jarList = getValue(libsRgx, json);

            if (jarList != null) {
                implementation = getList(libRgx, jarList);
            }

            return new SPIBuild(version, name, implementation);
        }

        private String getValue(Pattern rgx, String input) {
            Matcher matcher = rgx.matcher(input);

            // find takes the first match anywhere in the text, so whichever occurrence of a key
            // appears earliest wins, however deeply it is nested.
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }

        private static List<String> getList(Pattern rgx, String input) {
            Matcher matcher = rgx.matcher(input);
            List<String> jars = new ArrayList<>();

            while (matcher.find()) {
                jars.add(matcher.group(1));
            }

            // Returns an empty list, never null, when the text holds no quoted items.
            return jars;
        }
    }
}
