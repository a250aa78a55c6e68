/*
 * Extends the common Presentation with a list of published inputs. The getter gives an empty list
 * in place of null.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.List;

public class SomariaPresentation extends Presentation
{

    private static final String VERSION = ModuleVersion.register("$Id: AutoChartConfigTranslator.java 190987 2016-05-04 18:49:11Z JordanBlake $");


    /**
     * Package-private, so classes in this package can read or write it directly and bypass the
     * getter's null handling.
     */
    List<PublishedInput> publishedInputs;

    public void setPublishedInputs(List<PublishedInput> publishedInputs)
    {
        this.publishedInputs = publishedInputs;
    }

    /**
     * While nothing is set this returns Collections.emptyList(), which is immutable; adding to it
     * throws UnsupportedOperationException, so set a list first to add inputs.
     */
    public List<PublishedInput> getPublishedInputs()
    {
        if (publishedInputs == null) {
            return Collections.emptyList();
        } else {
            return publishedInputs;
        }
    }

}
