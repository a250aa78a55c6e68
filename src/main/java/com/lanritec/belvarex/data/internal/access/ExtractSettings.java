package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * ExtractSettings is a convenience class for managing the relevant settings for
 * extracts.
 * 
 */
public class ExtractSettings {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private PRExecProvider execProvider;

	/**
	 * This constructor applies the given exec provider to this settings object.
	 * 
	 * @param execProvider
	 *            the exec provider to be used for giving this settings object
	 *            access to system settings.
	 */
	public ExtractSettings(PRExecProvider execProvider) {
		this.execProvider = execProvider;
	}

	/**
	 * gets the Shared Extract directory path.
	 */
	public String getSharedExtractPath() {
		return execProvider.getSystemSettings().getDynamic("Pega-RULES",
				"BIX/sharedPath");
	}

	/**
	 * sets Shared Extract Path.
	 */
	public boolean setSharedExtractPath(String dbUrlPath) {
		execProvider.getSystemSettings().setDynamic("Pega-RULES",
				"BIX/sharedPath", dbUrlPath);
		// This always returns true; it does not report whether the setting was stored.
		return true;
	}
	
	/**
	 * Whether the customer's SFTP is used, from the BIX/useCustomersSFTP
	 * setting.
	 * 
	 * @return boolean
	 */
	public boolean isUseCustomersFTPEnable() {
		return Boolean
				.parseBoolean(execProvider.getSystemSettings().getDynamic(
						"Pega-RULES", "BIX/useCustomersSFTP"));
	}
	
	/**
	 * Gets the BIX destination folder on cloud.
	 * 
	 * @return String
	 */
	public String getDestinationFolderforCloud() {
		String bixDestinationOnCloud = execProvider.getSystemSettings().getDynamic(
				"Pega-RULES", "BIX/relativeDestinationPathOnCloud");
		// A blank or missing setting falls back to "bix".
		if (StringUtils.isBlank(bixDestinationOnCloud)) {
			bixDestinationOnCloud = "bix";
		}
		return bixDestinationOnCloud;
	}
	
	/**
	 * This indicates if the original name should be retained for the CSV file,
	 * read from the 'bix/retainOriginalFileNameForCSV' setting (default false).
	 * @return retainOriginalNameCSV
	 */
	public boolean retainOriginalNameCSV() {
		return execProvider.getSettings().getAsBoolean(
				"bix/retainOriginalFileNameForCSV", false);
	}

}
