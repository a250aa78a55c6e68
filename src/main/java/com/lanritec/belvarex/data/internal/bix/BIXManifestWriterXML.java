/*
 * Writes an extract's XML manifest file, either creating it or reopening an existing one for
 * append. When the file already exists, its closing ManifestList tag is first removed, so each run
 * adds one more Manifest block inside a single root. A block holds an Extract_Summary page and one
 * page per entry in the target-table map, each built on the thread and turned into XML by
 * BIXXMLUtils. A failed page write sets manifestError and its message, which writeToManifest
 * returns in a ManifestSummary; a failed tag write is only logged.
 */
package com.lanritec.belvarex.data.internal.bix;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractFormattingUtils;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.model.ManifestSummary;
import com.lanritec.belvarex.data.internal.bix.util.BIXXMLUtils;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Writes the .xml Manifest file for extract
 * 
 * 
 */
public class BIXManifestWriterXML implements BIXManifestWriter
{
	// module version string
	private final static String VERSION = ModuleVersion
			.register("$Id: BIXManifestWriterXML.java 196736 2016-06-09 06:36:38Z AlexMorgan $");

	private final static LogHelper oLog = new LogHelper(BIXManifestWriterXML.class);

	/* Indicator for property name containing extract ID */
	public static final String mRunIdProperty = "pxExtractIdentifier";

	/* Indicator for property name containing extract date-time */
	public static final String mExtractDateTimeProperty = "pxExtractDateTime";

	/* Indicator for property name containing tenant name */
	private static String zTenantName = "pzTenantName";

	/**
	 * Prefix for the logged error when a tag or page write to the manifest fails.
	 */
	private static final String MANIFEST_ERR_MSG = "Could not write manifest ";

	/**
	 * Written after the XML declaration when the file is new, and matched whole-line, ignoring
	 * case, when an existing file is rewritten.
	 */
	private static final String MANIFESTLIST_START_TAG = "<ManifestList>";

	/**
	 * Set to true only when a summary or detail page write fails; nothing here resets it, so it
	 * stays set for later calls on the same instance.
	 */
	private boolean manifestError = false;

	/**
	 * Shared state that supplies the per-table count maps, the multi-tenant flag, the list of
	 * produced files and the error flag.
	 */
	private ExtractDetails extractDetails = null;

	private String manifestErrorMessage = null;

	/**
	 * Supplies the time zone used to format the summary timestamps, and is passed on to the XML
	 * serialiser.
	 */
	private ExtractCmdLineArgs cmdLineArgs = null;

	/**
	 * Used only to create the clipboard pages that are turned into manifest XML.
	 */
	private IPRThread thread = null;

	public BIXManifestWriterXML(ExtractDetails extractDetails,
				    ExtractCmdLineArgs cmdLineArgs,
				    IPRThread theThread)
	{
		this.extractDetails = extractDetails;

		this.cmdLineArgs = cmdLineArgs;

		this.thread = theThread;
	}

	@Override
	public ManifestSummary writeToManifest(ExtractParameters aParam,
					       ExtractSummary extractSummary)
	{
		// If creating the file throws, the list stays null, the finally block skips cleanup and
		// the exception reaches the caller.
		List<Writer> manifestList = null;

		try
		{
			manifestList = createManifestFilesAndReturnWriters(aParam);

			writeToXMLManifestOutput(manifestList, aParam, extractSummary);

			try
			{
				// The closing tag goes after two newlines so it starts its own line, which the
				// startsWith check in removeManifestEndRootTag needs to strip it on the next run.
				PREngineProvider
						.getExec()
						.getOSFileUtils()
						.writeFile(manifestList.get(0),
							   "\n\n</ManifestList>");
			}

			catch (IOException e2)
			{
				oLog.error("Could not write manifest end root tag " + e2.getMessage());
			}
		}

		finally
		{
			// Runs in finally, so the writers are handed to clearFileWriters even when a write
			// throws.
			if (manifestList != null)
				ExtractCommonUtils.clearFileWriters(manifestList);
		}

		return new ManifestSummary(manifestError, manifestErrorMessage);
	}

	/**
	 * 
	 * @param manifestList
	 * @param aParam
	 * @param extractSummary
	 */
	@SuppressWarnings("unchecked")
	private void writeToXMLManifestOutput(List<Writer> manifestList,
					      ExtractParameters aParam,
					      ExtractSummary extractSummary)
	{
		// Writes the tags in a fixed order: Manifest, the summary page, Nodes, one page per table,
		// then the closing Nodes and Manifest tags. Failures of these tag writes are logged but
		// leave manifestError unset.
		try
		{
			PREngineProvider.getExec().getOSFileUtils()
					.writeFile(manifestList.get(0), "\n<Manifest>");
		}

		catch (IOException e2)
		{
			oLog.error(MANIFEST_ERR_MSG + e2.getMessage());
		}

		ClipboardPage summaryXMLPage = writeExtractSummary(manifestList,
								   aParam,
								   extractSummary);

		try
		{
			PREngineProvider.getExec().getOSFileUtils()
					.writeFile(manifestList.get(0), "\n<Nodes>");
		}

		catch (IOException e1)
		{
			oLog.error(MANIFEST_ERR_MSG + e1.getMessage());
			// The summary page XML goes to the log so its content is still recorded when the Nodes
			// tag cannot be written.
			oLog.warn(summaryXMLPage.getXML());
		}

		// Each key is a target file name, and pages are written in the map's key order.
		Set<String> keys = extractDetails.getTargetTablesListManifestMap()
				.keySet();
		Iterator<String> itr = keys.iterator();
		while (itr.hasNext())
		{
			String fileName = itr.next();
			writeExtractDetails(manifestList,
					    aParam,
					    extractSummary,
					    fileName);
		}

		try
		{
			PREngineProvider.getExec().getOSFileUtils()
					.writeFile(manifestList.get(0),
						   "</Nodes>\n</Manifest>");
		}

		catch (IOException e1)
		{
			oLog.error(MANIFEST_ERR_MSG + e1.getMessage());
		}

		// Clearing the map after writing means a later manifest write or log dump on the same
		// ExtractDetails starts from an empty map.
		if (!extractDetails.getTargetTablesListManifestMap().isEmpty())
			// Clear the map after writing to manifest
			extractDetails.getTargetTablesListManifestMap().clear();
	}

	/**
	 * 
	 * @param manifestList
	 * @param aParam
	 * @param extractSummary
	 * @return XML manifest page
	 */
	private ClipboardPage writeExtractSummary(List<Writer> manifestList,
						  ExtractParameters aParam,
						  ExtractSummary extractSummary)
	{
		// Returns the page so the caller can log it if a later tag write fails. On a failed write,
		// the error is recorded and the page XML is logged instead.
		ClipboardPage summaryXMLPage = populateSummaryPage(aParam.getClassName(),
								   extractSummary);

		String xmlForm = BIXXMLUtils
				.getXMLNoHeader(summaryXMLPage,
						false,
						extractDetails,
						cmdLineArgs);

		try
		{
			PREngineProvider.getExec().getOSFileUtils()
					.writeFile(manifestList.get(0), xmlForm);
		}

		catch (IOException e)
		{
			manifestError = true;
			manifestErrorMessage = e.getMessage();

			oLog.warn("Manifest information:\n");
			oLog.warn(summaryXMLPage.getXML());
		}

		return summaryXMLPage;
	}

	/**
	 * 
	 * @param manifestList
	 * @param aParam
	 * @param extractSummary
	 * @param fileName
	 */
	@SuppressWarnings("unchecked")
	private void writeExtractDetails(List<Writer> manifestList,
					 ExtractParameters aParam,
					 ExtractSummary extractSummary,
					 String fileName)
	{
		// Index 0 of the table's counts list is the insert count, and in multi-tenant mode index 1
		// is the shared insert count. The instance counts come from the total-instance map when it
		// has an entry, and otherwise fall back to the insert counts. For example, counts [10, 3]
		// with no instance entry in multi-tenant mode give 10 instances and 3 shared instances.
		String tempFileName = fileName;
		List<Integer> counts = extractDetails
				.getTargetTablesListManifestMap().get(tempFileName);
		int insertCount = counts.get(0);
		int sharedInstanceCount = 0;

		List<Integer> instanceCounts = extractDetails
				.getTotalInstanceListManifestMap().get(tempFileName);
		int instanceCount;
		if (instanceCounts != null)
		{
			instanceCount = instanceCounts.get(0);
			if (extractDetails.isMT())
			{
				sharedInstanceCount = instanceCounts.get(1);
			}
		}
		else
		{
			instanceCount = insertCount;

			if (extractDetails.isMT())
			{
				sharedInstanceCount = counts.get(1);
			}
		}

		// Makes the file name usable as a page name. For example, "Data-Work.Cover()" becomes
		// "Data-Work.Cover", then "Data-Work_Cover", then "Data_Work_Cover".
		tempFileName = tempFileName.replace("()", "");
		tempFileName = tempFileName.replace(".", "_");
		tempFileName = tempFileName.replace("-", "_");
		// strip the reserved prefix so the name can be used as a page name
		if (BasicReference.reservedOrSpecialPropertyName(tempFileName))
		{
			tempFileName = tempFileName.substring(2);
		}

		// The page gets the extract class name and the cleaned, trimmed file name, which becomes
		// this table's node in the manifest.
		ClipboardPage xmlPage = thread.createPage(aParam.getClassName(),
							  tempFileName
									  .trim());

		xmlPage.putString(mRunIdProperty, extractSummary.getIdentifier());
		xmlPage.putString("pxTotalInsertsCount", Integer.toString(insertCount));

		xmlPage.putString("pxTotalInstanceCount",
				  Integer.toString(instanceCount));
		if (extractDetails.isMT())
		{
			xmlPage.putString(zTenantName, extractSummary.getTenantName());
			// Shared inserts always come from counts index 1, even when the shared instance count
			// came from the instance map.
			xmlPage.putString("pxTotalSharedInsertsCount", counts.get(1) + "");

			xmlPage.putString("pxTotalSharedInstanceCount",
					  Integer.toString(sharedInstanceCount));
		}

		String xml = BIXXMLUtils.getXMLNoHeader(xmlPage,
							false,
							extractDetails,
							cmdLineArgs);

		// A failure here sets manifestError and keeps the last message, so with several failing
		// tables the returned message is the last one.
		try
		{
			PREngineProvider.getExec().getOSFileUtils()
					.writeFile(manifestList.get(0), xml);
		}

		catch (IOException e)
		{
			manifestError = true;
			manifestErrorMessage = e.getMessage();
			oLog.error(MANIFEST_ERR_MSG + e.getMessage());

			oLog.warn("Manifest information:\n");
			oLog.warn(xmlPage.getXML());
		}

	}

	/**
	 * 
	 * @param className
	 * @param extractSummary
	 * @return
	 */
	private ClipboardPage populateSummaryPage(String className,
						  ExtractSummary extractSummary)
	{
		// Builds the summary page shared by the manifest and writeManifestInfoToLogs. It writes
		// nothing itself, and creating the page on the thread is its only side effect.
		int sharedInstanceCountForSummaryManifest = (int) extractSummary
				.getSharedInstanceCount();

		int rowsToProcess = extractSummary.getRowsProcessed();

		// Each timestamp is first formatted by PRDateFormat.formatIDT, then converted into the
		// time zone given on the command line.
		String lastExtractTimeGMT = PRDateFormat
				.formatIDT(extractSummary.getStartDateTime().getTime());

		String extractDateTimeVal = ExtractFormattingUtils
				.getFormattedDateTime(lastExtractTimeGMT,
						      cmdLineArgs.getTimeZone());

		String extractEndTimeGMT = PRDateFormat
				.formatIDT(extractSummary.getEndDateTime().getTime());

		String extractEndTimeVal = ExtractFormattingUtils
				.getFormattedDateTime(extractEndTimeGMT,
						      cmdLineArgs.getTimeZone());

		// Rounds the elapsed time to five decimals, half up. For example, 1.234565 becomes
		// 1.23457.
		BigDecimal bElapsedTime = BigDecimal.valueOf(extractSummary
				.getElapsedTime()).setScale(5, BigDecimal.ROUND_HALF_UP);

		// The commit fields default to empty strings so the three properties are always written.
		// They are filled only when a start commit time exists.
		String startCommitDateTimeVal = "", endCommitDateTimeVal = "", lastCommitDateTimeVal = "";

		if (null != extractSummary.getStartCommitDateTime())
		{
			String startCommitDateTimeGMT = PRDateFormat
					.formatIDT(extractSummary.getStartCommitDateTime()
							.getTime());

			startCommitDateTimeVal = ExtractFormattingUtils
					.getFormattedDateTime(startCommitDateTimeGMT,
							      cmdLineArgs.getTimeZone());

			// The end commit value is the formatted extract start time (extractDateTimeVal), not
			// the end time.
			endCommitDateTimeVal = extractDateTimeVal;

			// The last successful commit time is read only inside the start-commit branch, so
			// without a start commit it stays empty.
			if (null != extractSummary.getLastSuccessfulCommitDateTime())
			{
				String lastCommitDateTimeGMT = PRDateFormat
						.formatIDT(extractSummary
								.getLastSuccessfulCommitDateTime()
								.getTime());

				lastCommitDateTimeVal = ExtractFormattingUtils
						.getFormattedDateTime(lastCommitDateTimeGMT,
								      cmdLineArgs.getTimeZone());
			}
		}

		ClipboardPage summaryXMLPage = thread
				.createPage(className, "Extract_Summary");

		summaryXMLPage.putString(mRunIdProperty, extractSummary
						 .getIdentifier());
		summaryXMLPage.putString("pxApplication", extractSummary
						 .getApplication());

		summaryXMLPage.putString("pxTotalClassInstanceCount",
					 Integer.toString(rowsToProcess));

		summaryXMLPage.putString(mExtractDateTimeProperty, extractDateTimeVal);

		summaryXMLPage.putString("pxExtractEndTime", extractEndTimeVal);

		summaryXMLPage.putString("pxExtractElapsedTime", bElapsedTime
				.toString());
		summaryXMLPage.putString("pxFailedClassInstanceCount",
					 Integer.toString((int) extractSummary
							 .getFailedClassInstanceCount()));

		// code to get the 'checksum' for non-cloud setup only
		if (!ExtractCommonUtils.isOnCloud())
		{
			summaryXMLPage.putString("pzCheckSum",
						 Double.toString(extractSummary.getCheckSum()));
		}

		// Only multi-tenant extracts get the tenant name and shared instance count on the summary.
		if (extractDetails.isMT())
		{
			summaryXMLPage.putString(zTenantName, extractSummary.getTenantName());

			summaryXMLPage.putString("pxTotalSharedInstanceCount",
						 Integer.toString(sharedInstanceCountForSummaryManifest));
		}
		
		summaryXMLPage.putString("pxStartCommitDateTime", startCommitDateTimeVal);

		summaryXMLPage.putString("pxEndCommitDateTime", endCommitDateTimeVal);

		summaryXMLPage.putString("pxLastSuccessFulCommitDateTime", lastCommitDateTimeVal);
		
		return summaryXMLPage;
	}

	/**
	 * 
	 * @param aParam
	 * @return
	 */
	private List<Writer> createManifestFilesAndReturnWriters(
			ExtractParameters aParam)
	{
		// Returns a one-element list holding the manifest writer, and records the manifest path in
		// the extract's file list. An IOException marks the extract as failed and is rethrown as
		// PRRuntimeException.
		List<Writer> manifestList = new ArrayList<Writer>();
		String xmlManifestFileName = ExtractCommonUtils.replaceWildcards(aParam
				.getManifestFileName(),
						aParam,
						extractDetails);

		String xmlManifestFilePath = aParam.getManifestDirectory()
				+ File.separator + xmlManifestFileName;

		try
		{
			// build XML file for manifest
			if (ExtractCommonUtils
					.isFilePathTooLongForWindowsOS(xmlManifestFilePath))
			{
				throw new IOException("The file name entered exceeds the maximum size allowed (255 characters):"
						+ xmlManifestFilePath);
			}

			Writer xmlManifestWriter = null;
			// Whether the file exists decides between creating it with a header and appending to
			// it after its closing tag is stripped.
			File xmlManifestFile = new File(xmlManifestFilePath + ".xml");
			boolean fileAlreadyExists = xmlManifestFile.exists();

			if (!fileAlreadyExists)
			{
				// Passes the XML declaration and the opening ManifestList tag as the new file's
				// initial content.
				xmlManifestWriter = PREngineProvider
						.getExec()
						.getOSFileUtils()
						.writeFile(aParam.getManifestDirectory(),
							   xmlManifestFileName,
							   "xml",
							   "<?xml version=\"1.0\"?>\n"
									   + MANIFESTLIST_START_TAG,
							   null,
							   false,
							   false);
			}

			else
			{
				xmlManifestWriter = new BufferedWriter(new FileWriter(xmlManifestFile,
										      true));
			}

			// The collision check runs only for an existing manifest with XML output (format 1).
			// It compares both paths before any extension is added.
			if (fileAlreadyExists)
			{
				// output format 1 is XML output
				if (aParam.getOutputFormat() == 1)
				{
					String fileName = ExtractCommonUtils
							.replaceWildcards(aParam.getFileName(),
									  aParam,
									  extractDetails);
					String filePath = aParam.getDirectory() + File.separator
							+ fileName;
					if (filePath.equals(xmlManifestFilePath))
					{
						oLog.error("Error in creating XML Manifest file since both XML manifest file path and XML output file path are same so please change the path for any one of them "
								+ xmlManifestFilePath);
						// This exception is not an IOException, so it skips the handler below and
						// setIsError is not called.
						throw new PRRuntimeException("Error in creating XML Manifest file since both XML manifest file path and XML output file path are same so please change the path for any one of them "
								+ xmlManifestFilePath);
					}
				}
				// The append writer opened above is passed in and closed there, and a fresh append
				// writer takes its place.
				xmlManifestWriter = removeManifestEndRootTag(xmlManifestWriter,
									     aParam,
									     xmlManifestFileName);
			}
			manifestList.add(xmlManifestWriter);

			extractDetails
					.getListOfFiles()
					.add(aParam.getManifestDirectory() + File.separator
							+ xmlManifestFileName + ".xml");
			oLog.info("XML File " + xmlManifestFileName + " is created in "
					+ aParam.getManifestDirectory());
			return manifestList;
		}

		catch (IOException ioex)
		{
			// Marks the whole extract as failed before rethrowing, keeping the IOException as the
			// cause.
			extractDetails.setIsError(true);

			oLog.error("Error in creating the XML Manifest file : "
					+ xmlManifestFilePath, ioex.getMessage());

			throw new PRRuntimeException("Error in creating the Manifest XML file : "
					+ xmlManifestFilePath,
					ioex);
		}

	}

	/**
	 * 
	 * @param xmlManifestWriter
	 * @param aParam
	 * @param sourceFileName
	 * @return The new XML file created after modification of XML file
	 * @throws IOException
	 */
	private Writer removeManifestEndRootTag(Writer xmlManifestWriter,
						ExtractParameters aParam,
						String sourceFileName) throws IOException
	{
		/***************************************************
		 * Logic goes like this: 1. create a temporary empty file and open
		 * write stream 2. Open read stream on existing source file
		 * 3. copy all lines except the closing root tag to the temporary
		 * file - one line at time, adding the opening root tag if missing
		 * 4. replace the source file with the temporary file
		 * 5. reopen the source file in APPEND mode
		 ****************************************************/
		String filename = aParam.getManifestDirectory() + File.separator
				+ "temp" + System.currentTimeMillis() + ".xml";
		// The temporary file sits in the manifest directory and takes its name from the current
		// time in milliseconds.
		String sourceFile = aParam.getManifestDirectory() + File.separator
				+ sourceFileName + ".xml";

		FileWriter fw = new FileWriter(filename);
		FileReader fr = new FileReader(sourceFile);
		File curFile = new File(sourceFile);
		File tmpFile = new File(filename);
		BufferedReader reader = new BufferedReader(fr);
		BufferedWriter writer = new BufferedWriter(fw);
		String line = null;
		// rootTag records whether an opening ManifestList line has been seen. If not, one is
		// written just before the first Manifest line. For example, an old file holding only the
		// declaration and Manifest blocks gains the root tag.
		boolean rootTag = false;
		while ((line = reader.readLine()) != null)
		{
			if (line.equalsIgnoreCase(MANIFESTLIST_START_TAG))
			{
				rootTag = true;
			}
			// add root element if it is not present
			if (("<Manifest>")
					.equalsIgnoreCase(line))
			{
				if (!rootTag)
				{
					writer
							.write(MANIFESTLIST_START_TAG
									+ "\n");
					rootTag = true;
				}
			}

			// Every line starting with the closing root tag is dropped, not just the last. The
			// match is case-sensitive, and it misses lines with leading whitespace.
			if (!line
					.startsWith("</ManifestList>"))
			{
				writer.write(line);
				writer.newLine();
			}
		}
		// Reader and writer are closed before the file swap. A close failure is only logged, and
		// the swap is still attempted.
		try
		{
			try
			{
				reader.close();
				writer.close();
				fr.close();
				fw.close();
			}
			catch (IOException e)
			{
				oLog.error("Error in manifest : Writers are not closed");
			}
		}
		finally
		{
			// The caller's append writer on the source file is closed before that file is deleted
			// and replaced.
			xmlManifestWriter.close();

			// ensure that reader and writer are closed before I do this step
			if (tmpFile.exists())
			{
				// If the delete fails, the rename is still attempted. If the rename fails, the
				// temp file is removed when the source still has its previous content, and is
				// kept otherwise so that content is not lost.
				if (!curFile.delete())
				{
					oLog.error("Error in manifest file : Old content is not deleted");
				}
				if (!tmpFile.renameTo(curFile))
				{
					oLog.error("Error in manifest file : "
							+ MANIFESTLIST_START_TAG
							+ " is the root tag and can only be closed at the end");

					if (curFile.exists())
						tmpFile.delete();
					else
						oLog.error("Error in manifest file : previous content kept in "
								+ filename);
				}
			}
			// reopen the file
			xmlManifestWriter = new BufferedWriter(new FileWriter(sourceFile,
									      true));

		}
		// The returned writer replaces the one passed in, which is closed by this point.
		return xmlManifestWriter;
	}

	/**
	 * Writes extract summary and extract details to logs
	 * @param className
	 * @param extractSummary
	 */
	@Override
	public void writeManifestInfoToLogs(String className,
					    ExtractSummary extractSummary)
	{
		// Logs the same summary page used in the manifest, plus the target-table map as text. It
		// writes no file and leaves the map untouched.
		ClipboardPage summaryXMLPage = populateSummaryPage(className,
								   extractSummary);
		oLog.warn("Extraction Summary:");
		oLog.warn("\n" + summaryXMLPage.getXML());
		oLog.warn("Extraction Details:");
		oLog.warn("\n"
				+ extractDetails.getTargetTablesListManifestMap());
	}
}
