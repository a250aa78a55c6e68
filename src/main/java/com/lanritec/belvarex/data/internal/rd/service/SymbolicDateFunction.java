/*
 * Contract for turning the current date and two flags into a computed boundary date.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import java.util.Calendar;

@FunctionalInterface
interface SymbolicDateFunction {
    Calendar apply(Calendar now, boolean fromPeriod, boolean dateFormat);
}
