/*
 * Implements IDatasetExecutor by forwarding each call, with its arguments unchanged, to the
 * dataset executor that PRModulesProvider supplies. No state is held, so the provider is asked
 * anew on every call.
 */
package com.lanritec.belvarex.session.internal.dataset;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.dataset.FieldCharacteristics;
import com.lanritec.belvarex.priv.dataset.IDatasetExecutor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * The dataset executor that rules reach through PegaAPI: the fields and field distributions of a
 * dataset view come from the platform's dataset executor, which queries the data.
 */
public class DatasetExecutor implements IDatasetExecutor
{
	@Override
	public String getDefaultFields(PegaAPI pegaAPI, ClipboardPage datasetPage)
	{
		return PRModulesProvider.get().getDatasetExecutor().getDefaultFields(pegaAPI, datasetPage);
	}

	/**
	 * The result is the raw FieldCharacteristics passed through from the delegate, hence the
	 * rawtypes suppression.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public FieldCharacteristics getDistribution(PegaAPI pegaAPI, ClipboardPage datasetPage, String fieldName)
	{
		return PRModulesProvider.get().getDatasetExecutor().getDistribution(pegaAPI, datasetPage, fieldName);
	}
}
