package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * <code>pzAddHTMLMeta_080101__2599528672050049579</code> - Rule-Utility-Function
 * HARNESS pzAddHTMLMeta
 */
public class pzAddHTMLMeta_080101__2599528672050049579 extends
		pega_uiengine_harness implements Function {

	// Set up logging for this class
	private final static LogHelper oLog = new LogHelper(
			pega_uiengine_harness.class);

	/**
	 * Sole method in the Function interface. A thin wrapper around the static
	 * method that casts the arguments.
	 * 
	 * @param aArgs
	 *            These are the arguments relevant to the binder.
	 * 
	 * @return Always null; the work is done through side effects.
	 */
	public Object invoke(Object[] aArgs) throws java.lang.Exception {
		// aArgs[0] must be the harness page and aArgs[1] the output buffer. A wrong type fails
		// here with ClassCastException.
		pzAddHTMLMeta08_01_01((ClipboardPage) aArgs[0],
				(java.lang.StringBuffer) aArgs[1]);
		return null;
	}

	/**
	 * Static method that does the actual work: writes the X-UA-Compatible meta
	 * tag if needed, followed by the include of pyMetaTags.
	 * 
	 * @param harnessPage
	 *            The harness page being generated.
	 * 
	 * @param harnessGenHTML
	 *            The buffer to place the generated HTML in.
	 */
	public static final void pzAddHTMLMeta08_01_01(ClipboardPage harnessPage,
			java.lang.StringBuffer harnessGenHTML) {

		// check what api version we are generating code in
		boolean bUseJSPSyntax = (harnessPage
				.getString("pyJavaGenerateAPIVersion").equals("04-02"));

		// pyMetaOther is read only when pyMeta is "other".
		String docMode, pyMeta, pyMetaOther;

		boolean addMetaTag = true;
		String metaInfo = "";

		docMode = harnessPage.getString("pyDocMode");
		pyMeta = harnessPage.getString("pyMeta");
		// "noMeta" suppresses the tag, and "default" keeps it only for quirks mode. Any other
		// value, such as "other", leaves addMetaTag true.
		if (pyMeta.equalsIgnoreCase("noMeta")) {
			addMetaTag = false;
		} else if (pyMeta.equalsIgnoreCase("default")) {
			if (!docMode.equalsIgnoreCase("quirks")) {
				addMetaTag = false;
			}
		}

		// metaInfo can still be empty here. An empty "other" value, or a non-quirks doc mode,
		// still writes the IE conditional block with a blank line inside.
		if (addMetaTag) {
			if (pyMeta.equalsIgnoreCase("other")) {
				pyMetaOther = harnessPage.getString("pyMetaOther");
				if (!pyMetaOther.equalsIgnoreCase("")) {
					metaInfo = "<meta http-equiv=\"X-UA-Compatible\" content=\""
							+ pyMetaOther + "\">";
				}
			} else {
				if (docMode.equalsIgnoreCase("quirks")) {
					metaInfo = "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=5\">";
				}
			}
			// The X-UA-Compatible tag is written only for the "04-02" JSP syntax. It is also
			// wrapped so that only IE browsers receive it.
			if (bUseJSPSyntax) {
				harnessGenHTML
						.append("\n<%\n\tif(pzAuto.getBrowserUtils().isIE()){%>");
				harnessGenHTML.append("\n\t\t" + metaInfo);
				harnessGenHTML.append("\n<%}%>");
			}
		}

		// pyMetaTags is included in every case, after any X-UA-Compatible tag.
		if (bUseJSPSyntax) {
			harnessGenHTML
					.append("\n<pega:include name=\"pyMetaTags\" inline=\"false\"/>");
		} else {
			harnessGenHTML.append("\n{INCLUDE pyMetaTags}");
		}

	}

	private static final String[] pzMetadataString = { "pzAddHTMLMeta",
			"RULE-UTILITY-FUNCTION HARNESS PZADDHTMLMETA #20180713T133338.092 GMT",
			"08-01-01", "20180713T133338.092 GMT", "Pega-UIEngine", "Final" };

	public final String[] pzGetMetaData() {

		return (pzMetadataString);

	}

	/**
	 * Returns {ruleset, version}, taken from slots 4 and 2 of the metadata array.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return (new String[] { pzMetadataString[4], pzMetadataString[2] });
	}

}
