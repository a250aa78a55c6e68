package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Calendar;
import java.util.Optional;

/**
 *  
 *  Service to get SymbolicDate
 *  
 *
 */
@FunctionalInterface
public interface SymbolicDateService {

    /**
     * This function returns symbolic date for supplied string
     * @param requestor thread
     * @param value to be converted into calendar
     * @param isFromValue flag to represent startTime and endTime
     * @param useLocalTimeZone flag to represent whether local time zone is needed
     * @return Optional calendar instance
     */
    public Optional<Calendar> getDate(PRThread requestor,String value,boolean isFromValue,boolean useLocalTimeZone);
}
