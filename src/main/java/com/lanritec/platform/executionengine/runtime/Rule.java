/*
 * Defines what an executable rule provides. main receives the Runtime, the step page and the
 * parameter page and returns a result of type T, and getErrorList reports error descriptors.
 */
package com.lanritec.platform.executionengine.runtime;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ExceptionDescriptor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * All (non-class) rules implement this interface.
 */
public interface Rule<T> extends GeneratedJava {
    public final static String VERSION = ModuleVersion.register("$Id: Rule.java 0 2019-10-10 14:59:57Z - $");
    public final static String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";


    //---------------------------------------- PUBLIC METHODS ----------------------------------------

    public T main(Runtime r, ClipboardPage step, ParameterPage params);


    /**
     * Returns an empty list, so implementers that record no errors need not override it.
     */
    default List<ExceptionDescriptor> getErrorList() { return Collections.emptyList(); }

}
