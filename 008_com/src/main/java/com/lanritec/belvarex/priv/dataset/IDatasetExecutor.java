/*
 * Declares how a dataset page is asked for its default field list and for the value distribution
 * of one named field.
 */
package com.lanritec.belvarex.priv.dataset;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IDatasetExecutor
{
    public static final String VERSION = "$Id$";

    String getDefaultFields(PegaAPI api, ClipboardPage datasetPage);

    FieldCharacteristics getDistribution(PegaAPI api,ClipboardPage datasetPage, String fieldName);
}
