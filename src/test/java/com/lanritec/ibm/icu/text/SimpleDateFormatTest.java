/*
 * Checks that this package's SimpleDateFormat formats its GregorianCalendar, whose months count
 * from zero, so month 0 prints as 01.
 */
package com.lanritec.ibm.icu.text;

import static org.junit.Assert.assertEquals;

import com.lanritec.ibm.icu.util.GregorianCalendar;

import java.util.Locale;

import org.junit.Test;

public class SimpleDateFormatTest {

    @Test
    public void formatsACalendar() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        assertEquals("2020-01-15", fmt.format(new GregorianCalendar(2020, 0, 15)));
    }
}
