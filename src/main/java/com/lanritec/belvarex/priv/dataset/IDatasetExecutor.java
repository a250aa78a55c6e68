package com.lanritec.belvarex.priv.dataset;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Computes default field selections and value distributions for a dataset described by a clipboard
 * page.
 */
public interface IDatasetExecutor
{
	public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor Ltd.";
	
	public static final String VERSION = "$Id: IDatasetExecutor.java 0 2019-10-10 14:59:43Z - $";	
	
	/**
	 * This api will return fields which are by default selected for a dataset.
	 * @param pegaAPI
	 * @param datasetPage
	 * @return String containing list of default fields.
	 */
	public String getDefaultFields(PegaAPI pegaAPI, ClipboardPage datasetPage);
	
	/**
	 * Returns the distribution characteristics of the given field of the dataset.
	 */
	@SuppressWarnings("rawtypes")
	public FieldCharacteristics getDistribution(PegaAPI pegaAPI, ClipboardPage datasetPage, String fieldName);	
}
