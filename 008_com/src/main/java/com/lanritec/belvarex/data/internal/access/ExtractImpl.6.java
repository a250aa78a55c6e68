package com.lanritec.belvarex.data.internal.access;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.schema.BIXXSDGenerator;
import com.lanritec.belvarex.data.internal.bix.schema.ExtractTreeNode;
import com.lanritec.belvarex.data.internal.bix.util.BIXXSDUtils;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.BIXXMLStream;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ExtractImpl implements EngineRunnable, Runnable {

	private IPRThread gThread;
	private IPRThread gThreadCmdLine;
	private static final LogHelper oLog = new LogHelper(ExtractImpl.class);
    private static boolean mIsError = false;
	private EngineDatabase mDbImpl = null;
	private List mFileWriterForXML = null;
	private String mTenantName = null;
	private String mObjTenantName = null;

	private String mId = null;
	private boolean mIsDbLogging = false;
	private Map<String, List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<>();
	private Long startExtractTime;
	private Long endExtractTime;

	private String mApplication = null;
	private ClassMap mClassMap = null;
	private String mRunDate = null;
	private String mRunDateTime = null;
	private Timestamp lastExtractTime;
	private Timestamp startCommitDateTime;
	private Timestamp lastSuccessfulCommitDateTime = null;
	private Timestamp extractEndTime;

	private ClipboardPage errPage = null;
	private int commitCount = 0;
	private int errorCount = 0;
	private double checkTotal = 0.0;
	private double batchCheckSum = 0.0;
	private double checkSumWO = 0;
	private String checkSumProp = "";

	private boolean bBatchMode = false;
	private int mBatchCount = 0;
	
	int errorCode = 0;
	private String mSequenceNumber = null;
	private static boolean isCmdLineFlow = false;
	private static boolean isCmdLineFromActivity = false;
	private static boolean isMT = false;

	private Map<String, DatabaseConnectionImpl> targetDBConnections = new HashMap<>();
	private boolean hasTenantId = false;
	private boolean hasCommitDateTime = false;
	private boolean isExternal = false;

	private ExtractCmdLineArgs cmdLineArgs = null;

	/**
	 * Reads every row from the source result set and writes each instance to XML (format 1), a
	 * flat output (format 2) or a target database (format 3). It returns a summary of rows
	 * processed, failures and checksum, or null when the column metadata cannot be read. Stream
	 * sources read from rs, and other sources read from dbrs.
	 */
	ExtractSummary extractData(final ExtractParameters aParam, ResultSet rs,
			DatabaseResultSet dbrs, List ioStreamList,
			boolean sourceHasStream, int rowsToProcess,
			ClipboardPage aLogPage, EngineDatabase mPRDatabase) throws

				IOException, DatabaseException, SQLException {
		int totalSharedInstanceCount = 0;
		int rowCount = 0;
		int totalInstancesRetrieved = 0;
		boolean writeSuccess = true;
		String lastSuccessfulWrite = "";
		String currentInsKey = null;
		ClipboardPage instancePage = null;
		// The two leading zeros pad small values, so 0.0734 is shown as "07.34%".
		DecimalFormat percentage = new DecimalFormat("00.00%");
		ResultSetMetaData resultData = null;
		String percent = "";
		double percentComplete = 0.0;

		boolean isInvalidOutputMode = false;
		ExtractSummary summary = new ExtractSummary(mId, mApplication,
				new Double(Integer.toString(rowsToProcess)).doubleValue(),
				lastExtractTime, startCommitDateTime, mTenantName);
		summary.setReCalculatePercent(true);
		IPAL pal = null;
		PALStatisticFinder psf = getMon().getPALStatFinder();
		if (gThread != null) {
			pal = (IPAL) gThread.getPAL();
		}

		EngineClassDefinition.I classDefn = mClassMap.getDef(aParam
				.getClassName());
		String databaseName = classDefn.getTable().getDBName();
		Timestamp lastExtractInstanceTimeStamp = null;

		//Obtain the metadata (column info) of the DB table
		boolean hasNext = false;
		int counter = 1;
		try {
			if (sourceHasStream) {
				// A stream source with zero rows to process never enters the loop, and no metadata
				// is read.
				if (null != rs && 0 != rowsToProcess) {
					resultData = rs.getMetaData();
					hasNext = true;
				}
			} else {
				if (null != dbrs) {
					resultData = rs.getMetaData();
					int resultCount = rowsToProcess;
					// A non-stream source is processed only when the expected row count is
					// positive.
					hasNext = (resultCount > 0);
				}
			}
		} catch (SQLException ex) {
			logSQLException(databaseName, ex);
			return null;
		}

		//Write the opening tags of the XML file for this source class
		if (aParam.getOutputFormat() == 1) {
			PREngineProvider.getExec().getOSFileUtils().writeFile((Writer)ioStreamList.get(0),
					BIXXMLStream.getExportTopLevelElementStart(aParam.getClassName()));
			if (cmdLineArgs.isIncludeHeader()) {
				PREngineProvider.getExec().getOSFileUtils().writeFile(((Writer)ioStreamList.get(0)),getHeaderForXmlOutput(aParam));
			}
		}

		/* progress is written to the DB only outside command-line runs */
		boolean writeProgressToDB = (!isCmdLineFlow && !isCmdLineFromActivity) ? true : false;

		ExtractTreeNode root = deserializeRootObject(aParam);
		
		// A fresh empty tree is used when no stored tree could be restored, so XSD generation
		// always has a root to walk.
		if(root ==null)
		{
			final Map<String, ExtractTreeNode> lookupMap = new LinkedHashMap<>();
			root = new ExtractTreeNode(ExtractTreeNode.PropertyMode.EMBEDDED,"Root",lookupMap);
		}	
		
		while (hasNext) {

			if(hasNext) {

				boolean isInvalidStreamError = false;
				Exception exception = null;
				try {
					rowCount++;
					instancePage = null;
					currentInsKey = null;

					try {
						if (sourceHasStream) {
							instancePage = getPageFromStreamBytes(rs, pal, psf, databaseName, resultData, isMT, aParam, dbrs);
						} else {
							instancePage = getPageFromResultSet(dbrs, resultData, aParam, databaseName);
						}
					} catch (SQLException sqlExp) {
						oLog.error(String.format("SQL error while reading row %s, remaining rows will not be processed", rowCount), sqlExp);
						return updateErrorCountAndGetSummary(totalSharedInstanceCount, rowCount, summary, aParam);
					}

					if (instancePage != null) {
						currentInsKey = instancePage.getString("pzInsKey");
						//resolve the tenant of this row from its pzTenantId column
						if (isMT && !sourceHasStream && hasTenantId) {
							int index = 0;
							// Result set columns are numbered from 1. The first column named
							// pzTenantId, ignoring case, is used.
							for (int i = 1; i <= resultData.getColumnCount(); i++) {
								if ("pzTenantId".equalsIgnoreCase(resultData.getColumnName(i))) {
									index = i;
									break;
								}
							}
							String woTenantId = dbrs.getResultSet().getString(index);
							findTenantNameAndSet(woTenantId);
						}
						Object commitDateTimeVal = null;
						if (sourceHasStream) {
							if (hasCommitDateTime) {
								// When a tenant id column is present, the commit time is the third
								// column. Otherwise it is the second.
								commitDateTimeVal = hasTenantId ? rs.getObject(3) : rs.getObject(2);
								commitDateTimeVal = getNormalizedDBObject(commitDateTimeVal, rs,
										hasTenantId ? 3 : 2 );
								if (commitDateTimeVal instanceof Timestamp) {
                                    		instancePage.putString("pxCommitDateTime", mDbImpl
                                        		.getDateFormat()
                                        		.format(new Date(((Timestamp) commitDateTimeVal).getTime())).toString());
								} else if (commitDateTimeVal instanceof java.sql.Date) {
									instancePage.putString("pxCommitDateTime",mDbImpl.getDateFormat()
											.format(commitDateTimeVal).substring(0, 8).toString());
								}
							}
						}

						if (aParam.isUseLastExtractTimeForBatchExtract()
								&& !StringUtils.isBlank(aParam.getLastExtractFilterProperty())) {
							Object extractTimeFilterValue = getExtractTimeFilterPropertyValue(aParam, rs);
							// The commit time is used only when the filter property gave no value.
							// A value of either type that getTimestampFromObject does not handle
							// leaves the last timestamp unchanged.
							if(null==extractTimeFilterValue && null!=commitDateTimeVal) {
                                			lastExtractInstanceTimeStamp = getTimestampFromObject(
                                    		lastExtractInstanceTimeStamp,
                                    		commitDateTimeVal);
							}
							else {
	                                                lastExtractInstanceTimeStamp = getTimestampFromObject(
	                                                        lastExtractInstanceTimeStamp,
	                                                        extractTimeFilterValue);
							}
						}

						if (isMT && "shared".equals(mObjTenantName))
							totalSharedInstanceCount++;

						if (aParam.isIncludeManifest() && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                            checkSumProp = "." + aParam.getCheckTotalPropName();
						if(isExternal)
							instancePage.putString("pzInsKey", DataProviderBridge.get().getInstanceName().getHandle(instancePage,classDefn,mDbImpl));	
							
						//Writing main body part
						if (aParam.getOutputFormat() == 1) {								
							// The per-row checksum is reset so that only this instance's value is
							// added to checkTotal.
							checkSumWO = 0;
							writeSuccess = this.WritetoXML(instancePage, aParam, (Writer)ioStreamList.get(0),root);
							if (aParam.isIncludeManifest() && writeSuccess && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                checkTotal += checkSumWO;
							
							
						} else if (aParam.getOutputFormat() == 2) {
							
							if (sourceHasStream) {
								((ClipboardPageAPI) instancePage).setUseDictionaryLookup(Boolean.valueOf(getExec()
										.getSystemSettings()
										.getDynamic("Pega-RULES", "BIX/enableDictionaryLookUpForCSV")));
							}
							
							writeSuccess = WritetoOutput(instancePage, aParam);
							if (aParam.isIncludeManifest() && writeSuccess && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                checkTotal += checkSumWO;
						} else if (aParam.getOutputFormat() == 3) {
							if (sourceHasStream) {
								((ClipboardPageAPI) instancePage)
										.setUseDictionaryLookup(Boolean.valueOf(getExec()
										.getSystemSettings()
										.getDynamic("Pega-RULES", "BIX/enableDictionaryLookUpForDBExtract")));
							}							
							// Auto-commit is turned off so that each instance, or each batch, is
							// committed or rolled back as a unit.
							targetDBConnections.get(aParam.getDatabaseName()).setAutoCommit(false);

							//reset the per-table instance counts at the start of each batch
							if (bBatchMode && mBatchCount == 0) {
								for(Map.Entry<String, List<Integer>> entry : mTargetTablesListManifestMap_WO.entrySet())
									ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, entry.getKey());
							}

							writeSuccess = WritetoOutput(instancePage, aParam);
							if (writeSuccess) {
								if (bBatchMode) {
									mBatchCount++;
									if (aParam.isIncludeManifest() && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                                                                batchCheckSum += checkSumWO;
								} else {
									commitCount++;
									// Outside batch mode, each instance is committed on its own as
									// soon as it is written.
									targetDBConnections.get(aParam.getDatabaseName()).commit();
									if (aParam.isIncludeManifest() && !StringUtils.isBlank(aParam.getCheckTotalPropName()))
                                                                                checkTotal += checkSumWO;
								}
							} else {
								// A property type mismatch stops the whole extraction instead of
								// only skipping this instance.
								if (errPage.getString("propertyMappingMismatch").equalsIgnoreCase("true")) {
									String errMsg ="Encrypted properties cannot be extracted to DB due to type mismatch";
									addErrMsg(errPage, errMsg, null);
									break;
								}	
								errorCount++;								
								if (!bBatchMode) {
									// Outside batch mode, the failed instance's partial writes are
									// undone, and manifest counts are lowered to match.
									targetDBConnections.get(aParam.getDatabaseName()).rollback();
									if (aParam.isIncludeManifest()) decrementInstanceCounts();
								}
							}
						} else {
							// An unknown output format ends the loop. The exception is thrown only
							// after the end time is recorded.
							isInvalidOutputMode = true;
							break;
					    }
						
						/* stop when the error page asks for it, resetting its stopExtraction flag first */
						if(!writeSuccess && errPage.getBoolean("stopExtraction")) {
							// The flag is reset so that a later run on the same error page does
							// not stop at once.
							errPage.putString("stopExtraction", "false"); 
							break;
						}

					} else {
						// A row that produced no page is skipped. The cursor advances, and the
						// batch insert is flushed if this was the last expected row.
						try {
							hasNext = sourceHasStream ? rs.next() : dbrs.next();
							if (rowsToProcess == rowCount) {
								insertRowsBatchModeForDatabaseType(aParam,
										mPRDatabase, hasNext,
										lastExtractTime);
							}
						} catch (SQLException ex) {
							logSQLException(databaseName, ex);
							oLog.error(String.format("SQL error while moving to the next row after row %s, remaining rows will not be processed", rowCount), ex);
							return updateErrorCountAndGetSummary(totalSharedInstanceCount, rowCount, summary, aParam);
						}
						continue;
					}
				} catch (InvalidStreamError ex) {
					isInvalidStreamError = true;
					exception = ex;
					oLog.error("Error while reading the blob");
				} catch (SQLException ex) {
					summary.setReCalculatePercent(false);
					exception = ex;
					// A SQL error while handling a row ends the extraction instead of being
					// counted as one failed row.
					throw new PRRuntimeException(ex.getMessage(), ex);
				} catch (Exception e)
				{
					exception = e;
				} finally {
					if (exception != null) {
						// If no key was read yet, the key is taken straight from the result set
						// for the log message.
						if (currentInsKey == null)
							currentInsKey = rs.getString("pzInsKey");

						oLog.error("Inskey of the corrupt Instance "
								+ currentInsKey + ". Error : ", exception);
						errorCount++;
						// Any exception in the row counts as one error. Outside batch mode, the
						// row's writes are rolled back.
						if (!isbBatchMode()) {
							targetDBConnections.get(aParam.getDatabaseName()).rollback();
							if (aParam.isIncludeManifest())
								decrementInstanceCounts();
						}

						// decrementInstanceCounts is skipped when the blob of the instance could not be read.
						if (decrementCounts(aParam) && !isInvalidStreamError) {
								decrementInstanceCounts();
						}

						oLog.error("Unable to process while reading the source Db "
										+ aParam.getClassName()
										+ ": " + exception.getLocalizedMessage(), exception);
					}
				}// end of finally
			}
			
			// After a failed write, the cursor advances here. The batch insert below runs only
			// when this was the last expected row. Otherwise the loop moves on to the next row
			// without it.
			if(!writeSuccess)
			{
				writeSuccess = true;
				if(hasNext)
					hasNext = sourceHasStream ? rs.next() : dbrs.next();
				// Skipping the step below keeps the cursor from advancing twice for the same
				// failed row.
				if (rowsToProcess != rowCount) continue;
			}

			try {
				if(hasNext)
					hasNext = sourceHasStream ? rs.next() : dbrs.next();				
				// A batch insert is attempted after every row. The last extracted instance
				// timestamp is passed along.
				insertRowsBatchModeForDatabaseType(aParam, mPRDatabase, hasNext, lastExtractInstanceTimeStamp);
			} catch (SQLException ex) {
				logSQLException(databaseName, ex);
				oLog.error(String.format("SQL error while moving to the next row after row %s, remaining rows will not be processed", rowCount), ex);
				return updateErrorCountAndGetSummary(totalSharedInstanceCount, rowCount, summary, aParam);
			}

			totalInstancesRetrieved = rowCount - errorCount;

			if (0 != rowsToProcess)
				percentComplete = (double) totalInstancesRetrieved / (rowCount > rowsToProcess ? rowCount : rowsToProcess);

			percent = percentage.format(percentComplete);
			// A batch count of zero here means a batch was just flushed, so its last key is
			// logged.
			if (bBatchMode && mBatchCount == 0) {
				lastSuccessfulWrite = currentInsKey;
				if (aParam.getOutputFormat() == 3) {
					oLog.infoForced("# Instances Retrieved till this batch: "
									+ totalInstancesRetrieved + " -- " + percent
									+ " Complete - Last Id Processed in this Batch Execution: "
									+ lastSuccessfulWrite);
				}
			}

			if (mIsDbLogging) {
				populateAndWriteDBLog(aLogPage, percent, aParam
						.getClassName()
						+ "!" + aParam.getPurpose(), Double
						.toString(rowCount - errorCount), Double
						.toString(rowsToProcess), "Processing", writeProgressToDB);
			}

			// An error code of -99 from the batch insert ends the run with a command-line
			// exception after the counts are logged.
			if (errorCode == -99) {
				oLog.infoForced("# Total Instances Retrieved: " + rowsToProcess);
				oLog.infoForced("# Instances Extracted: " + commitCount);
				oLog.infoForced("# Instances not extracted due to errors:" + errorCount);
				oLog.debug( "# Instances skipped due to the usage of -f option:"+ (rowsToProcess - commitCount - errorCount));
				mIsError = true;
				throw new CommandLineExtractException("Batch insertion failed");
			}

			// In a command-line run started from an activity, an error code of -1 stops further
			// rows unless errors are to be ignored.
			if (errorCode == -1 && isCmdLineFromActivity
					&& !this.cmdLineArgs.isIgnoreError()) {
				hasNext = false;
			}
		}

		// The XSD is built from the tree that WritetoXML filled in while rows were written, so it
		// must follow the loop. The tree is also kept on the log page.
		if (ExtractCommonUtils.generateXSDForAll(aParam)) {
			ExtractDetails extractDetails = new ExtractDetails(mId, isMT);
			extractDetails.setRunDate(mRunDate);
			extractDetails.setRunDateTime(mRunDateTime);
			extractDetails.setSequenceNum(mSequenceNumber);
			extractDetails.setHasTenantId(hasTenantId);
			BIXXSDGenerator xsdGenerator = new BIXXSDGenerator(cmdLineArgs, mFileWriterForXML, extractDetails);
			if(oLog.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				BIXXSDUtils.printExtractTree(root,sb,0);
				oLog.infoForced(sb);
				sb = null;
			}
			ClipboardPage page = BIXXSDUtils.getExtractPage(root,aParam,gThreadCmdLine);
			xsdGenerator.outputXMLSchema(page,aParam,true);
			aLogPage.putObject(".javaObject",root);
			populateAndWriteDBLog(aLogPage, percent, aParam.getClassName() + "!" + aParam.getPurpose(), Double.toString(rowCount - errorCount), Double.toString(rowsToProcess), "Processing", true);
		}

		endExtractTime = System.currentTimeMillis();
		// The end time is cut to whole seconds and moved back five minutes. For example,
		// 12:00:07.450 becomes 11:55:07.000.
		extractEndTime = new Timestamp(((System.currentTimeMillis() / 1000) * 1000) - 300000);

		// Set an error message if an unknown Output Format was selected
		if (isInvalidOutputMode) {
			throw new PRRuntimeException("Invalid output format specified");
		}

		return setExecutionSummary(summary, rowCount, totalSharedInstanceCount);
	}

	protected boolean isbBatchMode() {
		return this.bBatchMode;
	}

	/**
	 * Records the end time, the error count, the shared-tenant count and the checksum in the
	 * summary, and returns it.
	 */
	private ExtractSummary setExecutionSummary(ExtractSummary summary,
			int rowCount, int totalSharedInstanceCount) {
		endExtractTime = System.currentTimeMillis();
		extractEndTime = new Timestamp(((System.currentTimeMillis() / 1000) * 1000) - 300000);
		summary.setCheckSum(checkTotal);
		summary.setEndDateTime(extractEndTime);
		summary.setFailedClassInstanceCount(new Double(Integer.toString(errorCount)));
		summary.setSharedInstanceCount(totalSharedInstanceCount);
		summary.setRowsProcessed(rowCount);
		// Elapsed time is stored in minutes. For example, 90000 ms is 1.5.
		summary.setElapsedTime(new Double(endExtractTime- startExtractTime) / (60 * 1000));
		summary.setLastSuccessfulCommitDateTime(lastSuccessfulCommitDateTime);
		return summary;
	}

	/**
	 * Used when a SQL error stops the run early. It sets error code -1 and counts every
	 * uncommitted row as failed.
	 */
	private ExtractSummary updateErrorCountAndGetSummary(int totalSharedInstanceCount, int rowCount, ExtractSummary summary, ExtractParameters aParam) {
		if (aParam.isIncludeManifest()) decrementInstanceCounts();
		// Every row read but not committed counts as an error. For example, 40 rows read with 25
		// committed adds 15.
		errorCount += rowCount - commitCount;
		errorCode = -1;
		return setExecutionSummary(summary, rowCount, totalSharedInstanceCount);
	}

	/**
	 * Returns null when the filter column cannot be read. The error is logged and not thrown.
	 */
	private Object getExtractTimeFilterPropertyValue(ExtractParameters aParam, ResultSet rs) {
		Object extractTimeFilterValue = null;
		try {
			extractTimeFilterValue = rs.getObject(aParam.getLastExtractFilterProperty());
		} catch (SQLException e) {
			oLog.error("Error in getting last update property value:" + e);
		}
		return extractTimeFilterValue;
	}

	/**
	 * Returns the previous timestamp unchanged when the value is neither a Timestamp nor a
	 * java.sql.Date, including when it is null.
	 */
	private Timestamp getTimestampFromObject(
			Timestamp lastExtractInstanceTimeStamp, Object commitDateTimeVal) {
		if (commitDateTimeVal instanceof Timestamp)
			lastExtractInstanceTimeStamp = (Timestamp) commitDateTimeVal;
		else if (commitDateTimeVal instanceof java.sql.Date) {
			lastExtractInstanceTimeStamp =new Timestamp(((java.sql.Date) commitDateTimeVal).getTime());
		}
		return lastExtractInstanceTimeStamp;
	}
}
