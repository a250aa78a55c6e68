/*
 * Calls the static Jsr199Bridge.compile with an error writer, an option list, a flat list of
 * units, an output list and a flag, and compares the returned status with COMPILE_SUCCESS and
 * COMPILE_FAIL.
 */
package com.lanritec.jsr199;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Sources compiled in memory with the Eclipse compiler against the running JVM's platform
 * classes: the class files come back as name and bytes pairs, nested classes included; a source
 * with an error fails the compile and its message reaches the error writer.
 */
public class Jsr199BridgeTest {

    /**
     * Units go in as a flat, mutable list that alternates file name and source characters.
     */
    private static List<Object> units(String name, String source) {
        return new ArrayList<Object>(Arrays.asList(name, source.toCharArray()));
    }

    @Test
    public void aSourceCompilesToItsClassFiles() {
        List<Object> classes = new ArrayList<>();
        // -noExit stops the compiler from ending the JVM; -source 11 covers the diamond and
        // String.join used in the source.
        int status = Jsr199Bridge.compile(new StringWriter(), Arrays.asList("-g", "-nowarn", "-source", "11", "-noExit"), null,
            units("p/Hello.java", "package p; public class Hello { java.util.List<String> l = new java.util.ArrayList<>();"
                + " class Inner {} public String toString() { return String.join(\",\", l); } }"),
            classes, false);

        assertEquals(Jsr199Bridge.COMPILE_SUCCESS, status);
        // Output alternates class name and bytes, so names sit at even indexes; comparing as a set
        // ignores which class comes first.
        assertEquals(new HashSet<>(Arrays.asList("p/Hello.class", "p/Hello$Inner.class")), new HashSet<>(Arrays.asList(classes.get(0), classes.get(2))));
        byte[] bytes = (byte[]) classes.get(1);
        // The first four bytes, read big-endian, must be the class-file magic number 0xCAFEBABE.
        assertEquals(0xCAFEBABE, ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
    }

    @Test
    public void anErrorFailsTheCompileAndIsWrittenOut() {
        StringWriter errors = new StringWriter();
        int status = Jsr199Bridge.compile(errors, Arrays.asList("-noExit"), null,
            units("p/Broken.java", "package p; public class Broken { int x = undefinedName; }"), new ArrayList<>(), false);

        assertEquals(Jsr199Bridge.COMPILE_FAIL, status);
        // The written errors are the failure message; the report must name the unresolved
        // identifier.
        assertTrue(errors.toString(), errors.toString().contains("undefinedName"));
    }
}
