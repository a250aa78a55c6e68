/*
 * Builds method execution records from mocked AspectJ join points and serializes them to JSON. The
 * test parses the JSON back with Gson and checks the description, the arguments, the return value
 * and the nested child. It also checks that the child, whose method has no annotation and no
 * arguments, writes neither a description nor arguments.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.lang.reflect.SourceLocation;
import org.junit.Test;

/**
 * A traced method execution is written as JSON: its description from the method's annotation,
 * its arguments, the logic it called and its return value.
 */
public class GsonMethodExecutionRecordFactoryTest {

    /**
     * The annotation's desc becomes the record's description. plain() has no annotation, so its
     * record has none.
     */
    @LogMethodExecution(desc = "adds two numbers")
    public int add(int a, int b) {
        return a + b;
    }

    public int plain() {
        return 0;
    }

    @Test
    public void recordIsWrittenWithDescriptionArgumentsChildrenAndReturn() throws Exception {
        GsonMethodExecutionRecordFactory factory = new GsonMethodExecutionRecordFactory();
        MethodExecutionRecord outer = factory.create(joinPoint(getClass().getMethod("add", int.class, int.class), 2, 3));
        MethodExecutionRecord inner = factory.create(joinPoint(getClass().getMethod("plain")));
        // Nests the plain() record in outer's logic array, read back below as element 0.
        outer.addLogic(inner);
        outer.setReturn(5);

        StringBuilder json = new StringBuilder();
        outer.serialize(json);
        JsonObject written = new JsonParser().parse(json.toString()).getAsJsonObject();

        assertEquals("adds two numbers", written.get("description").getAsString());
        assertEquals("method", written.get("type").getAsString());
        assertEquals(2, written.getAsJsonArray("arguments").size());
        assertEquals(5, written.get("return").getAsInt());
        JsonObject child = written.getAsJsonArray("logic").get(0).getAsJsonObject();
        // Absent values are left out entirely rather than written as empty.
        assertFalse(child.has("description"));
        assertFalse(child.has("arguments"));
    }

    /**
     * A mocked JoinPoint: its static part's signature returns the given method, the source line is
     * 10, and getArgs gives the varargs. Any other call gets Mockito's defaults.
     */
    private static JoinPoint joinPoint(Method method, Object... args) {
        MethodSignature signature = mock(MethodSignature.class);
        when(signature.getMethod()).thenReturn(method);
        // A short form such as add(..).
        when(signature.toShortString()).thenReturn(method.getName() + "(..)");
        JoinPoint.StaticPart staticPart = mock(JoinPoint.StaticPart.class);
        when(staticPart.getSignature()).thenReturn(signature);
        SourceLocation location = mock(SourceLocation.class);
        when(location.getLine()).thenReturn(10);
        JoinPoint joinPoint = mock(JoinPoint.class);
        when(joinPoint.getStaticPart()).thenReturn(staticPart);
        when(joinPoint.getSourceLocation()).thenReturn(location);
        when(joinPoint.getArgs()).thenReturn(args);
        return joinPoint;
    }
}
