/*
 * Packages a flow action's rendered HTML stream together with a hidden metadata element that the
 * offline client reads. packageComponent looks up the stream and instance key using the action
 * name and the context page's class. It asks the packaging runtime to package the flow action rule
 * itself. If both lookups succeeded, it builds a small JSON object from the localized modal
 * caption and from the button and label parameters. That JSON is filtered and appended to the
 * stream as the data-json attribute of a hidden div before populateOfflineItems adds the item.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class LocalActionPackager extends StreamPackager {

	private static final String VERSION = ModuleVersion
			.register("$Id: LocalActionPackager.java 177839 2016-02-24 05:27:51Z JordanLee $");

	public static final String FLOWACTION_PXOBJCLASS = "Rule-Obj-FlowAction";
	public static final String FLOWACTION = "flowaction";
	
	public LocalActionPackager(String streamName, String contextPageRef, String className) {
		super(streamName, FLOWACTION_PXOBJCLASS, contextPageRef, className, FLOWACTION);
	}

	/**
	 * Offline framework component: package the stream into a page.
	 */
	@Override
	public void packageComponent() {

		String pxObjClass = contextPage.getString("pxObjClass");

		StringMap keys = new HashStringMap();
		keys.putString("pyActionName", streamName);
		keys.putString("pxObjClass", streamObjClass);
		keys.putString("pyClassName", pxObjClass);

		String stream = getStream(keys, false, false);
		String pzInsKey = getInsKey(keys);

		// Packaging the Flow Action rule
		getPackageRuntime().packageFlowActionRule(streamName, pxObjClass);

		// The flow action rule has already been packaged at this point even when the stream or key
		// is missing; only the stream item depends on them.
		if (stream != null && pzInsKey != null) {


			boolean customizeFALabels = false;
			String strPyCustomizeFALabels = this.getTools().getParamValue("pyCustomizeFALabels");

		
			// Label customizing stays off unless the parameter is non-empty and parses as true.
			if (strPyCustomizeFALabels != null && strPyCustomizeFALabels.length() > 0) {
				customizeFALabels = Boolean.parseBoolean(this.getTools().getParamValue("pyCustomizeFALabels"));
			}

			String strSubmitLabel = this.getTools().getParamValue("pySubmitLabel");
			String strCancelLabel = this.getTools().getParamValue("pyCancelLabel");



			// Get the FA label like '.pyCaption'
			// Get the corresponding .pyCaption from localizationLabelPage
			ParameterPage newParamsPage = new ParameterPage();
			newParamsPage.putString("pyFlowActionPurpose", "GETLABEL");
			// pzFALabel is read from newParamsPage after this call and then localized as the modal
			// header; a blank result adds no modalHeaderTitle.
			this.getTools().doAction(keys, contextPage, newParamsPage);
			String strModalHeader = this.getTools().getLocalizedTextForString(".pyCaption",
					newParamsPage.getString("pzFALabel"));


			// Build the FA meta data JSON
			StringBuilder dataJson = new StringBuilder("{");
			if (strModalHeader != null && !"".equals(strModalHeader.trim())) {
				dataJson.append("\"modalHeaderTitle\":\"").append(StringUtils.escapeIntoJSONString(strModalHeader)).append("\"");
			}

			// Show FA Buttons
			String strPyShowFAButtons = this.getTools().getParamValue("pyShowFAButtons");

			if (strPyShowFAButtons != null && strPyShowFAButtons.length() > 0) {
				// A comma is added only when something already follows the opening brace (length
				// above 1), so the JSON stays valid whichever fields are present.
				dataJson.append(dataJson.length() > 1 ? "," : "").append("\"pyShowFAButtons\":\"")
						.append(StringUtils.escapeIntoJSONString(strPyShowFAButtons)).append("\"");
			}

			// Submit and cancel labels are written only when pyShowFAButtons is anything but true
			// and customizing is on, and blank labels are omitted. Example: pyShowFAButtons false,
			// pyCustomizeFALabels true and pySubmitLabel Save give
			// "pyShowFAButtons":"false","pySubmitLabel":"Save" after any header.
			if (!Boolean.parseBoolean(strPyShowFAButtons)) {

				if (customizeFALabels) {

					if (strSubmitLabel != null && !"".equals(strSubmitLabel.trim())) {
						dataJson.append(dataJson.length() > 1 ? "," : "").append("\"pySubmitLabel\":\"")
								.append(StringUtils.escapeIntoJSONString(this.getTools().getParamValue("pySubmitLabel")))
								.append("\"");
					}


					if (strCancelLabel != null && !"".equals(strCancelLabel.trim())) {
						dataJson.append(dataJson.length() > 1 ? "," : "").append("\"pyCancelLabel\":\"")
								.append(StringUtils.escapeIntoJSONString(this.getTools().getParamValue("pyCancelLabel")))
								.append("\"");
					}
				}
			}




			dataJson.append("}");
			// The filtered JSON is placed inside single quotes in the attribute below. The element
			// id is FAMETA followed by the key with its ! separators removed.
			String faMetaData = StringUtils.crossScriptingFilter(dataJson.toString());

			// Appending FA Meta Data json to stream..
			stream += "<div style='display:none;' id='FAMETA" + getKey().replace("!", "") + "' data-json= '"
					+ faMetaData + "' ></div>";

			populateOfflineItems(stream, pzInsKey, pxObjClass);
		} else {
			return;
		}
	}

}
