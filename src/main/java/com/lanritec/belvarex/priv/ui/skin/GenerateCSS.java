package com.lanritec.belvarex.priv.ui.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.runtime.AbstractSkin;
import com.lanritec.belvarex.priv.runtime.ICSSParser;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generates and registers static CSS content from CSS files.
 * 
 */
public class GenerateCSS 
{
	/** Static struct revision string. */
	private static final String VERSION = ModuleVersion
			.register("$Id: GenerateCSS.java 183331 2017-01-23 00:36:11Z DanaPlaceholder $");

	/** Log used by this module. */
	private static final LogHelper oLog = new LogHelper(GenerateCSS.class);

	private static final String CONSTANT_WEBWB = "webwb";
	private static final String CONSTANT_CSS = "css";

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private GenerateCSS()
	{
		super();
	}

	/**
	 * @param aFileListIn
	 *            files to be read in
	 * @param outputCSS
	 *            output StringBuilder
	 * @param keyMapTemplate
	 *            key map used to open the file rules
	 * @param strComment
	 *            receives the names of the files read
	 * @param db
	 *            database used to open the files
	 * @param scu
	 *            static content utilities used to read assembled files
	 */
	private static void readCSSContent(
			ArrayList aFileListIn,
			StringBuilder outputCSS,
			StringMap keyMapTemplate,
			StringBuilder strComment, 
			PegaDatabase db,
			StaticContentUtils scu)
	{
		// read individual file and merge into one big CSS
		boolean bDebug = oLog.isDebugEnabled();

		// Files are appended in list order, so the order of aFileList decides the cascade order of
		// the merged CSS.
		for (Iterator cssFilesToReadIter = aFileListIn
				.iterator(); cssFilesToReadIter.hasNext();)
		{
			String strFileName = (String) cssFilesToReadIter.next();

			if (bDebug)
			{
				oLog.debug("aFileListPost, Reading file = " + strFileName);
			}

			try
			{
				// Names with these prefixes are read from already assembled static content; every
				// other name is opened as a Rule-File-Text rule through keyMapTemplate.
				if (strFileName.startsWith("pzskinv2_") ||  strFileName.startsWith("pzharnessv2_"))
		        {
					// generated skin and harness files are read as assembled static content
					ClipboardPage genCssFilePage = scu.getAssembledFile(db, CONSTANT_WEBWB, strFileName, CONSTANT_CSS);
					if (genCssFilePage != null) {

						if (bDebug) {
							oLog.debug("size of "+ strFileName + " = " + genCssFilePage.getProperty("pyFileSource").getStringValue().length());
						}
						outputCSS.append(genCssFilePage.getProperty("pyFileSource").getStringValue());
					}
		        }
				else {
					// keyMapTemplate is shared across iterations and calls, so only pyFileName
					// changes between files.
					keyMapTemplate.putString("pyFileName", strFileName);
					ClipboardPage rulePage = db.open(keyMapTemplate, false);
					if (rulePage != null) {

						if (bDebug) {
							oLog.debug("size of "+ strFileName+ " = " + rulePage.getProperty("pyFileSource").getStringValue().length());
						}
						outputCSS.append(rulePage.getProperty("pyFileSource").getStringValue());
					}
				}

				// A file is named in the header comment even if its page was null and contributed
				// nothing. It is left out only when an exception is thrown.
				strComment.append(strFileName);
				strComment.append(", ");
			}
			catch (Exception ex) {
				oLog.error("Error occurred when reading css files for generating css file:" + ex);
			}
		}

	}

	/**
	 * calculate full file name 
	 * @param aFileList
	 * @param aFileName
	 * @param aFileListPost
	 * @return base file name
	 */
	private static String generateStaticContentFilename(ArrayList aFileList, String aFileName, ArrayList aFileListPost) 
	{
		PegaAPI tools = (PegaAPI) ThreadContainer.get().getPublicAPI();
		String baseFileName = aFileName;
		// The key is appended only when cached skins are turned off and both lists are non-null.
		// Otherwise the plain aFileName is used.
		if (tools.notUseCachedCssSkins()) {
			String cssFileKey = null;
			if ((aFileList!=null) && (aFileListPost!=null)) {
				cssFileKey = tools.generateSkinCssFileKey(aFileList, aFileListPost);
			}
			if (cssFileKey!=null) {
				baseFileName = aFileName + cssFileKey;
			}
		}
		return baseFileName;
	}


	/**
	 * Determine if the static file content is generated
	 * 
	 * @return null -- no content, otherwise full file name.
	 * 
	 */
	public static String isStaticFileGenerated(
			ArrayList aFileList,
			String aFileName,
			ArrayList aFileListPost) 
	{
		boolean bDebug = oLog.isDebugEnabled();
		if (bDebug) 
		{
			oLog.debug("isStaticFileGenerated, aFileName = " + aFileName);
		}

		// See if the assembled content already exists
		try
		{
			String baseFileName = generateStaticContentFilename(aFileList, aFileName, aFileListPost);
			StringBuilder fileNames_modern = new StringBuilder();
			// All matching assembled names are concatenated with no separator into the returned
			// value.
			List<String> fileNameList = ((PegaAPI) ThreadContainer.get().getPublicAPI()).getStaticContentUtils().getAssembledFileNames(CONSTANT_WEBWB, baseFileName, CONSTANT_CSS);
			
			if (fileNameList!=null) {
				Iterator<String> it = fileNameList.iterator();
				while (it.hasNext()) {
					String nextFileName = it.next();
					fileNames_modern.append(nextFileName);
				}
			}
			if (fileNames_modern.length() > 0) 
			{
				if (bDebug) 
				{
					oLog.debug("Css file already existed, " + fileNames_modern);
				}

				return fileNames_modern.toString();
			}
		}
		catch (Exception e) 
		{
			// Any failure is treated as "not generated" and falls through to return null.
			oLog.error("Error occurred when calling isStaticFileGenerated", e.getMessage());
			if (bDebug) 
			{
				oLog.debug("Error occurred when calling isStaticFileGenerated", e);
			}
		}

		if (bDebug) 
		{
			oLog.debug("Css file does not exist");
		}
		return null;
	}

	/**
	 * A static method which generates the CSS content from the given files and
	 * inline CSS, parses it and registers it as an assembled static file.
	 * 
	 * @param aFileList ArrayList containing the list of non _CUST files
	 * @param aFileName The file name which this css will become
	 * @param aGeneratedFor The class for which the file is generated for
	 * @param InlineCSS the inline CSS (optional)
	 * @param aFileListPost an ArrayList containing the list of _CUST files (optional)
	 * @param bFlipStyles boolean set to true if we want to compute styles that are valid for RTL languges like Arabic
	 * @param mixinMap mixins used when parsing the _CUST files
	 * 
	 * @return new file name, or an empty string if an error occurs
	 */
	public static String generateStaticContent(
			ArrayList aFileList, 
			String aFileName, 
			String aGeneratedFor, 
			Object InlineCSS, 
			ArrayList aFileListPost, 
			boolean bFlipStyles,
			HashMap mixinMap)
	{
		boolean bDebug = oLog.isDebugEnabled();
		String retFileString = "";

		try {
			
			if (bDebug) 
			{
				oLog.debug("execute, aFileName = " + aFileName);
			}

			PublicAPI tools = ThreadContainer.get().getPublicAPI();
			PegaDatabase db = (PegaDatabase) tools.getDatabase();
			StaticContentUtils scu = ((PegaAPI) tools).getStaticContentUtils();

			// The base file name may carry a key generated from the file lists
			String baseFileName = generateStaticContentFilename(aFileList, aFileName, aFileListPost);

			if (bDebug) 
			{
				oLog.debug("Beginning CSS Generation - baseFileName=" + baseFileName);
			}

			StringBuilder inputCSSText = new StringBuilder(4096);
			StringMap keyMapTemplate = new HashStringMap();

			keyMapTemplate.putString("pxObjClass", "Rule-File-Text");
			keyMapTemplate.putString("pyApplicationName", CONSTANT_WEBWB);
			keyMapTemplate.putString("pyFileType", CONSTANT_CSS);

			StringBuilder strComment = new StringBuilder(1024);
			strComment.append("/***** This css is generated based on the following inputs:");

			if (aFileList != null) 
			{
				readCSSContent(aFileList, inputCSSText, keyMapTemplate, strComment, db, scu);

			}
			if (InlineCSS != null) 
			{
				// Inline CSS goes after the regular files and before the _CUST files, so the _CUST
				// rules come last in the cascade.
				inputCSSText.append(InlineCSS);
			}

			if (aFileListPost != null) 
			{
				StringBuilder postCSSContent = new StringBuilder(1024);
				readCSSContent(aFileListPost, postCSSContent, keyMapTemplate, strComment, db, scu);

				// Only the _CUST content is run through the mixin-aware parse; the regular files
				// and inline CSS are not.
				inputCSSText.append(AbstractSkin.pzSkinParseAdditionalCSSFiles(postCSSContent, mixinMap));
			}

			strComment.append("*****/\n");
			// The comment is not inserted into JSON content
			if (baseFileName.indexOf("_json") == -1)
				inputCSSText.insert(0, strComment);

			if (bDebug) {
				oLog.debug("size of css content before calling cssparser.parse: " + inputCSSText.length());
			}
			String css = null;
			if (baseFileName.indexOf("_json") > 0) {
				css = AbstractSkin.parseCSSJsonToValidate(inputCSSText.toString());
			} else {
				// Parse the CSS with the CSS parser
				ICSSParser cssparser = scu.getCSSParser();
				if (bFlipStyles)
					cssparser.setMode("rtl");
				cssparser.setContent(inputCSSText.toString());
				css = cssparser.parse();
			}
			if (bDebug) {
				// When debug is on, this throws if the parser returned null; that is caught below
				// and gives the empty result.
				oLog.debug("after calling cssparser.parse - found " + css.length());
			}

			// Derives the package path and class file from a dotted name. For example "a.b.Skin"
			// gives package "a/b" and class "Skin.class". The name must contain a dot, or the
			// substring call throws.
			String[] tokens = aGeneratedFor.split("\\.");
			String pzClass = tokens[tokens.length - 1];
			String pzPackage = aGeneratedFor.substring(0, aGeneratedFor.indexOf(pzClass) - 1);
			pzPackage = pzPackage.replace('.', '/');
			pzClass = pzClass + ".class";

			String pyFileName = null;

			// Save file name in System-Static-Content class

			ClipboardPage rulePage = tools.createPage("System-Static-Content", "");
			tools.applyModel(rulePage, null, "pyDefault");

			// Calculate the filename;
			if (baseFileName.indexOf("_rtl") > 0)
				pyFileName = baseFileName.replaceAll("_rtl", "") + "_rtl_full";
			else if (baseFileName.indexOf("_json") > 0)
				pyFileName = baseFileName.replaceAll("_json", "") + "_json_full";
			else
				pyFileName = baseFileName + "_full";
			rulePage.putString("pyFileName", pyFileName);						
			if (bDebug) {
				      oLog.debug("before registerAssembledFile "+rulePage.getString("pyFileName"));
			}
			rulePage.putString("pyBaseFileName", baseFileName);

			rulePage.putString("pyFileType", CONSTANT_CSS);
			rulePage.putString("pyApplicationName", CONSTANT_WEBWB);
			rulePage.putString("pyFileSource", css);
			rulePage.putString("pzPackage", pzPackage);
			rulePage.putString("pzClass", pzClass);

			// Register the assembled file
			scu.registerAssembledFile(rulePage);

			// Set only after registration succeeds; any earlier exception leaves the empty string.
			retFileString += pyFileName;

		} catch (Exception e) {
			oLog.error("Error occurred when saving css file:" + e);
		}

		if (bDebug) {
			oLog.debug("End, retFileString = " + retFileString);
		}

		return retFileString;
	}
}
