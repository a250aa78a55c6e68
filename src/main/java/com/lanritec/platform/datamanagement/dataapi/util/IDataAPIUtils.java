package com.lanritec.platform.datamanagement.dataapi.util;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Helper operations shared by the Data API automations.
 */
public interface IDataAPIUtils
      {
          /**
           * Builds the parameter page based on the Report Definition
           *
           * @param oPegaApi
           *            the pega api
           * @param reportRuleFullName
           *            the report rule full name
           * @param parameterPage
           *            the parameter page
           */
          void buildReportParamPage(PegaAPI oPegaApi, String reportRuleFullName, ClipboardPage parameterPage);
}
