/*
 * Checks that when the AnyPicker skin element is marked as used, the computed set of base CSS
 * files to skip does not include the anypicker gadget file.
 */
package com.lanritec.belvarex.priv.ui.cssoptimization;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class OptimizedContentTest {

    @Test
    public void usedAnyPickerKeepsItsBaseCss() throws Exception {
        OptimizedContent content = new OptimizedContent();
        // The usage map and the computing method are private, so reflection sets the one and calls
        // the other on the same instance.
        Field usage = OptimizedContent.class.getDeclaredField("mapCssSkinElNameToComponentUsage");
        usage.setAccessible(true);
        usage.set(content, Collections.singletonMap("AnyPicker", true));
        Method compute = OptimizedContent.class.getDeclaredMethod("computeSetPzbaseToSkip");
        compute.setAccessible(true);

        Set<?> toSkip = (Set<?>) compute.invoke(content);

        assertFalse(toSkip.contains("pzbase-gadgets-anypicker"));
    }
}
