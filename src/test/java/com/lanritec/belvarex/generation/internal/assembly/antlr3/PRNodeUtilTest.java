/*
 * Checks getPageContextClasses with an empty page context and null for its first two arguments:
 * the result is only the class name of the top-level ClassInfo.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;

import org.junit.Test;

import com.lanritec.belvarex.pub.dictionary.ClassInfo;

/**
 * Classes along a declarative page context.
 */
public class PRNodeUtilTest {

    @Test
    public void emptyPageContextGivesOnlyTheTopLevelClass() {
        // The mock supplies only getClassName, so this case must need no other ClassInfo method.
        ClassInfo top = mock(ClassInfo.class);
        when(top.getClassName()).thenReturn("Data-Order");
        assertEquals(Collections.singletonList("Data-Order"), PRNodeUtil.getPageContextClasses(null, null, top, ""));
    }
}
