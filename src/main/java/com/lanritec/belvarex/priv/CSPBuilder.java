package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

public class CSPBuilder {

	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: CSPBuilder.java 0 2019-10-10 14:59:40Z - $");
	private static final LogHelper oLog = new LogHelper(CSPBuilder.class);
	private static final String KEYWORD_NONE = "'none' ";

	// Prevent instantiation.
	// This class contains only static utility methods.
	private CSPBuilder() {
	}

	/**********************************************
	 * This function accepts a ClipboardPage containing the configuration of the CSP Rules and transforms these into the
	 * CSP string that will be included in the HTTP headers.
	 * @param cbp Clipboard page containing CSP configuration
	 * @return Content Security Policy string to include in the HTTP Headers
	 **********************************************/
	public static String buildCSPHeader(ClipboardPage cbp) {
		// The builder is acquired before the null check, so a null page returns an empty header
		// and no directive is written.
		StringBuilder sb = StringBuilderFactory.acquire();
		if (cbp == null) {
			// programmer error
			return "";
		}
		// Must run before the directive calls below, which read the pyXxxWeb and pyFormActionOther
		// strings this step writes back onto the page.
		buildAllowedWebsitesStringForAllDirectives(cbp);

		buildCSPSrcDirectives(sb, cbp, "pyBaseUri", "base-uri");
		buildCSPSrcDirectives(sb, cbp, "pyFrameChildSrc", "child-src");

		buildCSPSrcDirectives(sb, cbp, "pyFormAction", "form-action");
		buildCSPSrcDirectives(sb, cbp, "pyFrameAncestor", "frame-ancestors");
		buildCSPSrcDirectives(sb, cbp, "pyConnectSrc", "connect-src");
		buildCSPSrcDirectives(sb, cbp, "pyFontSrc", "font-src");
		// frame-src takes the child-src rules
		buildCSPSrcDirectives(sb, cbp, "pyFrameChildSrc", "frame-src");
		buildCSPSrcDirectives(sb, cbp, "pyImageSrc", "img-src");
		buildCSPSrcDirectives(sb, cbp, "pyMediaSrc", "media-src");
		buildCSPSrcDirectives(sb, cbp, "pyObjectSrc", "object-src");
		buildCSPSrcDirectives(sb, cbp, "pyScriptSrc", "script-src");
		buildCSPSrcDirectives(sb, cbp, "pyStyleSrc", "style-src");

		buildSandboxDirective(sb, cbp);
		// Reads pyPluginTypesOther, filled from pyPluginTypesOtherList by the list pass above.
		buildPluginTypesDirective(sb, cbp, "pyPluginTypesOther", "plugin-types");

		// strip \r and \n, raw and escaped, from the resulting string
		String cspHeader = sb.toString().replace("\r", "").replace("%0d", "").replace("\n", "").replace("%0a", "");

		oLog.debug("Generated CSP String:" + cspHeader);

		return cspHeader;
	}

	/******************************************
	 * This function builds a string of allowed websites for a single directive
	 * ie: pyScriptSrcWeb = pywebsite1 pywebsite0 pywebsite2 (just the values, no directive)
	 ******************************************/
	private static void buildAllowedWebsitesString(ClipboardPage cbp, String sourceProp, String targetProp) {
		ClipboardProperty propList = cbp.getIfPresent(sourceProp);
		if (propList == null) {
			return;
		}
		// Go through the list of website pages
		Iterator myPageList = propList.iterator();
		// Each non-empty site is followed by one space, so two entries give "a b " and the
		// trailing space is trimmed when the directive is written.
		String sites = "";
		while (myPageList.hasNext()) {
			ClipboardProperty nextPage = (ClipboardProperty) myPageList.next();
			ClipboardPage myStepPage = nextPage.getPageValue();
			String site = myStepPage.getString("pyWebSite");
			// Only the empty string is skipped; a site made only of line breaks becomes empty
			// after stripping and still adds a lone space.
			if (!"".equals(site)) {
				site = site.replace("\n", "").replace("\r", "").replace("%0d", "").replace("%0a", "");
				sites = sites + site + " ";
			}
		}
		// Runs only when the list property exists; an existing list with no usable sites writes an
		// empty string.
		cbp.putString(targetProp, sites);
	}

	// loop through all of the _List properties and build the corresponding _Web property
	private static void buildAllowedWebsitesStringForAllDirectives(ClipboardPage cbp) {
		buildAllowedWebsitesString(cbp, "pyBaseUriWebList", "pyBaseUriWeb");
		buildAllowedWebsitesString(cbp, "pyConnectSrcWebList", "pyConnectSrcWeb");
		buildAllowedWebsitesString(cbp, "pyFontSrcWebList", "pyFontSrcWeb");
		buildAllowedWebsitesString(cbp, "pyFormActionOtherList", "pyFormActionOther");
		buildAllowedWebsitesString(cbp, "pyFrameAncestorWebList", "pyFrameAncestorWeb");
		buildAllowedWebsitesString(cbp, "pyFrameChildSrcWebList", "pyFrameChildSrcWeb");
		buildAllowedWebsitesString(cbp, "pyImageSrcWebList", "pyImageSrcWeb");
		buildAllowedWebsitesString(cbp, "pyMediaSrcWebList", "pyMediaSrcWeb");
		buildAllowedWebsitesString(cbp, "pyObjectSrcWebList", "pyObjectSrcWeb");
		buildAllowedWebsitesString(cbp, "pyPluginTypesOtherList", "pyPluginTypesOther");
		buildAllowedWebsitesString(cbp, "pyScriptSrcWebList", "pyScriptSrcWeb");
		buildAllowedWebsitesString(cbp, "pyStyleSrcWebList", "pyStyleSrcWeb");
	}

	/******************************************
	 * Build a sandbox directive.
	 ******************************************/
	private static void buildSandboxDirective(StringBuilder sb, ClipboardPage cbp) {

		/******************************************
		 * The modals sandbox flag (“allow-modals”) - this is always specified so no need to check for it
		 ******************************************/
		StringBuilder sandboxValues = StringBuilderFactory.acquire();
		sandboxValues.append("allow-modals ");
		int count = 0;

		if (cbp.getBoolean("pySandboxAllowForms")) {
			sandboxValues.append("allow-forms ");
			count++;
		}
		/******************************************
		 * The pointer-lock sandbox flag ("allow-pointer-lock")
		 ******************************************/
		if (cbp.getBoolean("pySandboxAllowPointerLock")) {
			sandboxValues.append("allow-pointer-lock ");
			count++;
		}
		/******************************************
		 * The popups sandbox flag ("allow-popups")
		 ******************************************/
		if (cbp.getBoolean("pySandboxAllowPopups")) {
			sandboxValues.append("allow-popups ");
			count++;
		}
		/******************************************
		 * The same-origin sandbox flag ("allow-same-origin")
		 ******************************************/
		if (cbp.getBoolean("pySandboxAllowSameOrigin")) {
			sandboxValues.append("allow-same-origin ");
			count++;
		}
		/******************************************
		 * The scripts sandbox flag ("allow-scripts")
		 ******************************************/
		if (cbp.getBoolean("pySandboxAllowScripts")) {
			sandboxValues.append("allow-scripts ");
			count++;
		}
		/******************************************
		 * The top-navigation sandbox flag ("allow-top-navigation")
		 ******************************************/
		if (cbp.getBoolean("pySandboxAllowTopNav")) {
			sandboxValues.append("allow-top-navigation ");
			count++;
		}

		// Six optional flags; when all six are set the directive is left out entirely, otherwise
		// allow-modals is always listed with whichever flags are set.
		if (count != 6) {
			// only emit the sandbox directive when not every flag is allowed
			sb.append("sandbox ").append(sandboxValues.toString().trim()).append("; ");
		}
	}

	/******************************************
	 * Build a single *-src style directive from the prop's None, Allow, Inline, Eval, Data, Self and Web/Other settings.
	 ******************************************/
	private static void buildCSPSrcDirectives(StringBuilder sb, ClipboardPage cbp, String prop, String directive) {
		// Tokens are appended with a trailing space each, so an empty result means no directive is
		// emitted.
		StringBuilder values = StringBuilderFactory.acquire();
		String dirValues = "";

		/******************************************
		 * If NONE is set for any of the src directives then ignore everything else
		 ******************************************/
		if (cbp.getBoolean(prop + "None")) {
			// 'none' replaces every other setting for this directive, including '*', self and
			// listed sites.
			dirValues = KEYWORD_NONE;
		} else {
			/******************************************
			 * multiple values can be set for this *Src directives
			 ******************************************/
			values.append(cbp.getBoolean(prop + "Allow") ? "* " : "");
			values.append(cbp.getBoolean(prop + "Inline") ? "'unsafe-inline' " : "");
			values.append(cbp.getBoolean(prop + "Eval") ? "'unsafe-eval' " : "");
			values.append(cbp.getBoolean(prop + "Data") ? "data: blob: filesystem: mediastream: " : "");

			// with '*' set, 'self' and the listed websites are left out
			if (!cbp.getBoolean(prop + "Allow")) {
				values.append(cbp.getBoolean(prop + "Self") ? "'self' " : "");
				// Form action keeps its site list under the Other suffix rather than Web, matching
				// the list pass.
				if ("pyFormAction".equals(prop)) {
					values.append(cbp.getString(prop + "Other"));
				} else {
					values.append(cbp.getString(prop + "Web"));
				}
			}

			dirValues = values.toString();
			// encode , and ;
			dirValues = dirValues.replace(",", "%2C").replace(";", "%3B");
		}

		if (dirValues.length() > 0) {
			// Output form is "img-src 'self' a b; " with one trailing "; " per directive.
			sb.append(directive).append(" ").append(dirValues.trim()).append("; ");
		}
	}

	/**********************************************
	 * This directive is special: There is no none, no allow, no * so there is no point in checking "None"
	 **********************************************/
	private static void buildPluginTypesDirective(StringBuilder sb, ClipboardPage cbp, String prop, String directive) {

		String values = cbp.getString(prop);

		// Only the empty string is skipped, so a value of spaces yields "plugin-types ; ".
		if (!"".equals(values)) {
			sb.append(directive).append(" ").append(values.trim()).append("; ");
		}

	}

}
