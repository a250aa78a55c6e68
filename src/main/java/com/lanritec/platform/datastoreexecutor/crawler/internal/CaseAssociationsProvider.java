/*
 * Builds a tree of case types. It reads each case-type rule record from the database, decodes its
 * stored stream into a clipboard page and recursively follows the classes listed in its
 * pyCoverableClasses. One insertion-ordered set of visited classes is shared across the whole
 * walk; it stops cycles and is finally copied into the root node. Separately, it assembles a fixed
 * tree of related record classes (Pulse messages, link attachments and attachment types) and the
 * property each uses to point at its parent. Database resources are opened per lookup and released
 * in a finally block, and failures are only logged, so a failed lookup gives null or a partial
 * list instead of an exception.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseDependency;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CaseAssociationsProvider {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final LogHelper oLog = new LogHelper("datastoreexecutor.crawler.CaseCrawler");

	private PRDataProviderForModules dataProvider;

	/**
	 * The data provider supplies connections, the SQL builder and stream decoding for every lookup
	 * below.
	 */
	@Inject
	public CaseAssociationsProvider(PRDataProviderForModules dataProvider) {
		this.dataProvider = dataProvider;
	}

	/**
	 * Starts the recursion with an empty visited set, then adds every visited class to the root in
	 * first-visit order. For example, if A covers B and C and B covers C, the set ends as A, B, C.
	 */
	public CaseHierarchy getCaseHierarchy(String parentCasetypeClass) {
		Set<String> listofClasses = new LinkedHashSet<String>();
		CaseHierarchy caseHierarchy = getCaseHierarchy(parentCasetypeClass, listofClasses);
		caseHierarchy.getClassesInHierarchy().addAll(listofClasses);
		return caseHierarchy;
	}

	/**
	 * Method should provide the hierarchy of subcases for a case
	 */
	private CaseHierarchy getCaseHierarchy(String parentCasetypeClass, Set<String> listofClasses) {
		CaseHierarchy caseHierarchy = new CaseHierarchy(parentCasetypeClass);
		// The check is against every class visited anywhere in the walk, not only the current
		// path. A revisit gets a bare leaf node, which breaks cycles like A to B to A. In the
		// example above, C appears a second time under A as a childless node.
		if (isLoop(parentCasetypeClass, listofClasses)) {
			return caseHierarchy;
		}
		// The class is marked before its query runs, so a class that lists itself as coverable
		// hits the loop check instead of recursing.
		listofClasses.add(parentCasetypeClass);
		// Null means the query failed and empty means no rule row matched; either way the node
		// stays a leaf.
		List<ClipboardPage> caseData = getCaseData(parentCasetypeClass);
		if (caseData != null && !caseData.isEmpty()) {
			processCaseAndGetSubcases(listofClasses, caseHierarchy, caseData);
		}
		return caseHierarchy;
	}

	private boolean isLoop(String parentCasetypeClass, Set<String> listofClasses) {
		return listofClasses.contains(parentCasetypeClass);
	}

	/**
	 * Several rule pages can match one class, and each can list coverable classes. The per-level
	 * set skips blank names and names already added at this level, so one child gets one subtree
	 * here. The shared visited set decides whether that subtree is expanded.
	 */
	private void processCaseAndGetSubcases(Set<String> listofClasses, CaseHierarchy caseHierarchy,
			List<ClipboardPage> caseData) {
		Set<String> listofClassesatCurrentLevel = new HashSet<String>();
		String childCasetypeClass;
		for (ClipboardPage data : caseData) {
			ClipboardProperty coverableClsList = data.getProperty("pyCoverableClasses");
			for (Object childCasetypePro : coverableClsList) {
				// Each element of the list property is itself a property whose page value carries
				// the child's pyClass.
				ClipboardPage childCaseType = ((ClipboardProperty) childCasetypePro).getPageValue();
				childCasetypeClass = childCaseType.getString("pyClass");
				if (!StringUtils.isBlank(childCasetypeClass)
						&& !listofClassesatCurrentLevel.contains(childCasetypeClass)) {
					listofClassesatCurrentLevel.add(childCasetypeClass);
					CaseHierarchy childCaseHierarchy = getCaseHierarchy(childCasetypeClass, listofClasses);
					caseHierarchy.getSubCasesList().add(childCaseHierarchy);
				}
			}
		}
	}

	/**
	 * The root links records to the case through pzInsKey. It has two children: Pulse messages,
	 * and link attachments. A fresh attachment subtree is also built under the Pulse messages, so
	 * attachments are reached directly and through messages.
	 */
	public CaseDependency getCaseDependencies(String caseType) {
		List<CaseDependency> dependencyList = new ArrayList<CaseDependency>();
		dependencyList.add(getCaseDependenciesForPulse());
		dependencyList.add(getCaseDependenciesForAttachment());

		return new CaseDependency(caseType, "pzInsKey", dependencyList);
	}

	/**
	 * Returns the decoded rule pages for one case-type class, or null if a SQL or database error
	 * occurs before decoding.
	 */
	private List<ClipboardPage> getCaseData(String parentCasetypeClass) {
		List<ClipboardPage> parentCaseTypeData = null;
		DatabaseConnection conn = null;
		String tableName = null;
		DatabasePreparedStatement selectStmt = null;
		ResultSet resultSet = null;
		DatabaseResultSetAPI rs = null;
		try {
			conn = dataProvider.getConnectionManager().getConnection("BelvaRex", null, true);
			String selectSQL = getQueryForCaseTypeData(parentCasetypeClass);
			selectStmt = conn.prepareStatement(selectSQL, parentCasetypeClass, "SELECT", tableName);
			// These binds must follow the filter order A then B used in getQueryForCaseTypeData:
			// the class name first, then the rule class.
			selectStmt.setString(1, parentCasetypeClass);
			selectStmt.setString(2, "Rule-Obj-CaseType");
			selectStmt.execute();
			rs = selectStmt.getResultSet();
			if (rs != null) {
				resultSet = rs.getResultSet();
				if (resultSet != null) {
					parentCaseTypeData = getPageFromResultSet(resultSet);
				}
			}
		} catch (SQLException e) {
			oLog.error("SQL Exception occur while fetching the data for a casetype ", e);
		} catch (DatabaseException ex) {
			oLog.error("Exception occur while fetching the data for a casetype ", ex);
		} finally {
			// Resources close innermost first. The connection goes back to the manager last, after
			// nothing still depends on it.
			closeResultSet(resultSet);
			closeResultSet(rs);
			closeStatement(selectStmt);
			closeConnection(conn);
		}

		return parentCaseTypeData;
	}

	/**
	 * Selects pzPVStream from the case-type rule class under alias case, filtered on pyClassName
	 * and pxObjClass joined by A AND B. Bind-variable mode turns the values into placeholders,
	 * which getCaseData fills.
	 */
	private String getQueryForCaseTypeData(String parentCasetypeClass) {
		INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
		queryBuilder.select(NativeSQL.field("case", "pzPVStream", "pzPVStream"))
				.from("Rule-Obj-CaseType", "case")
				.where(NativeSQL.filter("A", getDotPrefixedTo("case", "pyClassName"), OperatorType.EQ, parentCasetypeClass, true),
						NativeSQL.filter("B", getDotPrefixedTo("case", "pxObjClass"), OperatorType.EQ, "Rule-Obj-CaseType", true))
						.filterLogic("A AND B");
		queryBuilder.setQueryWithBindVariablesMode(true);
		dataProvider.executeNativeSQL(queryBuilder);
		// The cast assumes the provider's builder is a NativeSQLBuilder; any other implementation
		// would throw ClassCastException here.
		NativeSQLInfo sqlInfo = ((NativeSQLBuilder) queryBuilder).getNativeSQLInfo();
		List<Object> prepValues = new ArrayList<>();
		return dataProvider.preProcessQueryAndUpdatePreparedInserts(sqlInfo.getSql(), sqlInfo.getPreparedValues(), prepValues);
	}

	/**
	 * For example, ("case", "pyClassName") gives "case.pyClassName".
	 */
	private String getDotPrefixedTo(String prefix, String propertyName) {
		return prefix + "." + propertyName;
	}

	/**
	 * Rows with null stream bytes are skipped. If any row fails, the error is logged and the pages
	 * collected so far are returned, so one bad blob truncates the list.
	 */
	private List<ClipboardPage> getPageFromResultSet(ResultSet resultSet) {
		List<ClipboardPage> parentCaseTypes = new ArrayList<>();
		ClipboardPage parentCaseTypeData = null;
		try {
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			while (resultSet.next()) {
				byte[] data = dataProvider.getStreamBytes(resultSet, resultSetMetaData);
				if (data != null) {
					parentCaseTypeData = getPageFromStreamBytes(data);
					parentCaseTypes.add(parentCaseTypeData);
				}
			}
		} catch (SQLException ex) {
			oLog.error("SQL exception occur while fetching the blob data ", ex);
		} catch (BadInstanceDataException bex) {
			oLog.error("Exception occur while fetching the blob data ", bex);
		} catch (InvalidStreamError e) {
			oLog.error("Exception occur while fetching the blob data ", e);
		}

		return parentCaseTypes;
	}

	/**
	 * Decodes one stored stream into a clipboard page; it is package-private and non-static rather
	 * than private.
	 */
	ClipboardPage getPageFromStreamBytes(byte[] data) throws InvalidStreamError {
		return ClipboardPageFactory.acquireAndAdopt(data, false, true);
	}

	/**
	 * Close failures are logged and swallowed so the remaining cleanup steps in the finally block
	 * still run.
	 */
	private void closeResultSet(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				oLog.error("Exception in closing the result set ", e);
			}
		}
	}

	private void closeStatement(DatabasePreparedStatement selectStmt) {
		if (selectStmt != null) {
			try {
				selectStmt.close();
			} catch (SQLException e) {
				oLog.error("Exception in closing the prepared statement ", e);
			}
		}
	}

	private void closeResultSet(DatabaseResultSetAPI rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				oLog.error("Exception in closing the result set ", e);
			}
		}
	}

	/**
	 * The connection is handed back to the connection manager rather than closed directly.
	 */
	private void closeConnection(DatabaseConnection conn) {
		try {
			if (conn != null) {
				dataProvider.getConnectionManager().returnConnection(conn);
			}
		} catch (DatabaseException e) {
			oLog.error("Exception in returning the connection ", e);
		}
	}

	/**
	 * Messages point at the case through pyIndirectObjectID. Under each message, replies link
	 * through pyReplyTo, and the message's own attachments follow the same link-attachment tree.
	 */
	private CaseDependency getCaseDependenciesForPulse() {
		CaseDependency cdPulseReply = new CaseDependency("PegaSocial-Message", "pyReplyTo");
		CaseDependency cdAttachment = getCaseDependenciesForAttachment();

		List<CaseDependency> dependencyList = new ArrayList<CaseDependency>();
		dependencyList.add(cdPulseReply);
		dependencyList.add(cdAttachment);
		return new CaseDependency("PegaSocial-Message", "pyIndirectObjectID", dependencyList);
	}

	/**
	 * Link-attachment records point at their parent through pxLinkedRefFrom. Each of the six
	 * attachment data classes then points at the link through pxRefObjectKey.
	 */
	private CaseDependency getCaseDependenciesForAttachment() {
		CaseDependency cdAttachmentFile = new CaseDependency("Data-WorkAttach-File", "pxRefObjectKey");
		CaseDependency cdAttachmentNote = new CaseDependency("Data-WorkAttach-Note", "pxRefObjectKey");
		CaseDependency cdAttachmentURL = new CaseDependency("Data-WorkAttach-URL", "pxRefObjectKey");
		CaseDependency cdAttachmentScreenshot = new CaseDependency("Data-WorkAttach-ScreenShot", "pxRefObjectKey");
		CaseDependency cdAttachmentScanDocument = new CaseDependency("Data-WorkAttach-ScanDocument", "pxRefObjectKey");
		CaseDependency cdAttachmentECM = new CaseDependency("Data-WorkAttach-ECM", "pxRefObjectKey");

		List<CaseDependency> dependencyList = new ArrayList<CaseDependency>();
		dependencyList.add(cdAttachmentFile);
		dependencyList.add(cdAttachmentNote);
		dependencyList.add(cdAttachmentURL);
		dependencyList.add(cdAttachmentScreenshot);
		dependencyList.add(cdAttachmentScanDocument);
		dependencyList.add(cdAttachmentECM);

		return new CaseDependency("Link-Attachment", "pxLinkedRefFrom", dependencyList);
	}
}
