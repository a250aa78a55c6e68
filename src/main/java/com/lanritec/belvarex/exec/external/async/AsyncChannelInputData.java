/*
 * Holds the input for the push-events service: a channel rule name, a parameter page that must
 * carry a non-blank ChannelParam, and a subscription id. buildUsing passes the tenant explicitly,
 * so a non-null tenant overrides the one taken from the current thread. The cache key is specific
 * to the tenant only, followed by the channel rule name and the ChannelParam value. So all
 * requestors and threads of one tenant that use the same channel and parameter share one key.
 */
package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;

public class AsyncChannelInputData extends AsyncServiceInputData {
	private static final long serialVersionUID = -724963147439254634L;

	private static final String	VERSION = ModuleVersion.register("$Id: AsyncChannelInputData.java 135852 2015-05-12 06:30:40Z DevTwo $");
	private String mChannelRuleName;

	private AsyncChannelInputData(String aTenant, String aRequestorID, String aThreadName, String aSubscriptionId, String aChannelRuleName, ParameterPage aParameterPage){
		super(aRequestorID, aThreadName, IAsyncServicesManager.Services.PUSHEVENTS.getServiceName(), aTenant);
		mChannelRuleName = aChannelRuleName;
		mParameterPage.putAll(aParameterPage);

		// A null page or a blank ChannelParam throws IllegalArgumentException, so no instance
		// exists without that parameter.
		if(aParameterPage == null || StringUtils.isBlank(aParameterPage.getString("ChannelParam")))
			throw new IllegalArgumentException("ChannelParam has to be provided");

		// Without a given subscription id, one is derived from the values the base constructor
		// settled on, which may be "*". Example: requestor R1, thread T1, rule Ch and ChannelParam
		// 42 give "R1_T1_Ch_42".
		if(aSubscriptionId == null)
		{
			StringBuilder subIdBuilder = StringBuilderFactory.acquire();
			subIdBuilder.append(getRequestorID()).append("_");
			subIdBuilder.append(getThreadName()).append("_");
			subIdBuilder.append(mChannelRuleName).append("_");
			subIdBuilder.append(aParameterPage.getString("ChannelParam"));
			aSubscriptionId = StringBuilderFactory.exchangeForString(subIdBuilder);
		}
		setSubscriptionId(aSubscriptionId);
	}

	public static AsyncChannelInputData buildUsing(String aTenant, String aRequestorID, String aThreadName, String aSubscriptionId, String aChannelRuleName, ParameterPage aParameterPage) {
		return new AsyncChannelInputData(aTenant, aRequestorID, aThreadName, aSubscriptionId, aChannelRuleName, aParameterPage);
	}

	private static String buildChannelNameWithParamDetails(String aChannelName, ParameterPage aParameterPage){

		if (aParameterPage == null)
			return aChannelName;

		StringBuilder sb = StringBuilderFactory.acquire(256);

		// Only ChannelParam is considered. Each present value is appended as _'name=value', so
		// rule Ch with ChannelParam 42 gives "Ch_'ChannelParam=42'". An absent value appends
		// nothing.
		Object[] defParams = new Object[]{"ChannelParam"};

		Arrays.sort(defParams);

		sb.append(aChannelName);
		for (Object tempParamName : defParams) {
			String paramValue = getStringValueOfParameter((String)tempParamName, aParameterPage);
			if (paramValue != null) {
				sb.append('_');
				sb.append('\'');
				sb.append(tempParamName);
				sb.append("=");
				sb.append(paramValue);
				sb.append('\'');
			}
		}

		return StringBuilderFactory.exchangeForString(sb);
	}

	private static String getStringValueOfParameter(String param, ParameterPage aParameterPage) {
		Object objValue = null;
		String strValue = null;
		if(aParameterPage != null && param != null)
		{
			// Any value is turned into its toString form. A null page, name or value gives null.
			objValue = aParameterPage.get(param);
			if(objValue != null)
				strValue= objValue.toString();
		}
		return strValue;
	}

	public String getChannelRuleName() {
		return mChannelRuleName;
	}

	public void setChannelRuleName(String aChannelRuleName) {
		mChannelRuleName = aChannelRuleName;
	}

	@Override
	public String getServiceSpecificKeyPart() {
		StringBuilder cacheKey = StringBuilderFactory.acquire();
		cacheKey.append(buildChannelNameWithParamDetails(mChannelRuleName, mParameterPage));
		return StringBuilderFactory.exchangeForString(cacheKey);
	}

	@Override
	public boolean[] getBaseKeyFormat() {
		// Only the tenant flag is set, so node, requestor and thread are written as "*", for
		// example "*_acme_*_*_".
		boolean[] baseKeyFormat = {false, true, false, false};
		return baseKeyFormat;
	}

	@Override
	public String getDetailsForAlert() {
		return String.format("channel %s", mChannelRuleName);
	}
}
