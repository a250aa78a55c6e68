/*
 * Answer row- and property-level security questions for report queries, mostly by delegating to
 * the thread's ABAC policy engine or the default security policy service. The class checks first
 * confirm through isEngineInitialized that the thread, its public API and its authorization exist,
 * and short-circuit evaluation keeps them from reaching the engine otherwise.
 * getQueryForGivenClass runs a minimal SQL report for a class inside a pushed stack frame and
 * removes its pages on every exit. isSecureProperty normalizes a property reference into a key and
 * looks it up in the secured-property maps of the report and its subreports.
 */
package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.StringKey;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesFiltersInfo;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesRAFInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class will keep the methods which can used for Security Policy related logics.
 **/
public class SecurityPolicyUtils {
    private static final String VERSION = ModuleVersion.register("$Id: SecurityPolicyUtils.java 204331 2016-07-20 12:12:30Z DevUser $");

    static final LogHelper oLog = new LogHelper(SecurityPolicyUtils.class);

    /**
     * Get the stitched policy list for a list of classes.
     */
    public static List<ClipboardPage> getPolicyMetadataList(List<String> className, PRThread thread) {
        // Uses the Read filter mode.
        return getPolicyMetadataList(className, "Read", thread);
    }

    /**
     * Get the stitched policy list for a list of classes based on security filter mode.
     */
    public static List<ClipboardPage> getPolicyMetadataList(List<String> className, String securityFilterMode, PRThread thread) {
        return thread.getPublicAPI().getAuthorizationHandle().getABACSecurityPolicyEngine().getRowLevelSecurityFilters
                (thread.getPublicAPI(), className, securityFilterMode);
    }

    /**
     * To check if engine is initialized or not.
     */
    public static boolean isEngineInitialized(EngineDatabase mDB) {
        // All three must be non-null. The checks below rely on a false result here before they
        // dereference the thread's authorization.
        return (mDB.getThread() != null && mDB.getThread().getPublicAPI() != null &&
                mDB.getThread().getAuthorization() != null);
    }

    /**
     * To check if security check is required for given class name or not.
     */
    public static boolean isSecurityCheckRequired(EngineDatabase mDB, String className) {
        // The engine is reached only after the initialization check, and both the per-class flag
        // and the global ABAC flag must be on.
        return isEngineInitialized(mDB) &&
                mDB.getThread().getAuthorization().getABACSecurityPolicyEngine()
                        .isABACEnabledForClass(mDB.getThread().getPublicAPI(), className) && mDB.getThread().getAuthorization().getABACSecurityPolicyEngine().isABACEnabled();
    }

    /**
     * To check if Property level security check is required for given class name or not.
     * Index- classes are always included when ABAC is enabled.
     */
    public static boolean isPropertyLevelSecurityCheckRequired(EngineDatabase mDB, String className) {
        // An Index- class skips the per-class test but still needs ABAC enabled globally. For
        // example, Index-Foo with ABAC off globally gives false.
        return isEngineInitialized(mDB) &&
                (mDB.getThread().getAuthorization().getABACSecurityPolicyEngine()
                        .isABACEnabledForClass(mDB.getThread().getPublicAPI(), className) || className.startsWith("Index-")) &&
                mDB.getThread().getAuthorization().getABACSecurityPolicyEngine().isABACEnabled();
    }

    /**
     * To Get query for given class.
     */
    public static String getQueryForGivenClass(String className, PRThread thread, List<PreparedStatementInsert> mInsertList) {
        // A throwaway content describes a select-all SQL report on the class, in bind-variable
        // mode, with PC0 as base prefix and the thread's current work pool.
        ReportContent content = new ReportContent();
        // The results page name comes from the current time in milliseconds, and the page is
        // removed again in the finally block.
        String pageName = "RV" + System.currentTimeMillis();
        content.getBasicInfo().setResultsPageName(pageName);
        content.getBasicInfo().setClassName(className);
        content.getBasicInfo().setContentSource("SOURCE_OTHERS");
        content.getBasicInfo().setQueryWithBindVariablesMode(true);
        content.getBasicInfo().setSelectAllFromSource(true);
        content.getBasicInfo().setBaseTablePrefix("PC0");
        String currentWorkPool = thread.getThreadPage().getString(".pxCurrentWorkPool");
        content.getRuntimeInfo().setWorkPool(currentWorkPool);
        ParameterPage paramPage = thread.getPublicAPI().getParameterPage();
        // A missing parameter page is replaced by an empty one, so both the stack frame and the
        // executor receive a page.
        if (paramPage == null) {
            paramPage = new ParameterPage();
        }
        PegaAPI pega = (PegaAPI) thread.getPublicAPI();
        ClipboardPage tempPage = thread.createPage("Code-Pega-List", pageName);
        // The frame makes the parameter page and the temporary list page current while the
        // executor runs. It is popped in finally, so every return or throw leaves the stack as it
        // was.
        PRStackFrame frame = pega.pushStackFrame(paramPage, tempPage, true, false, PRStackFrame.Type.DEFAULT, "NativeSQL",
                content.getBasicInfo().getClassName(), "");
        try {
            ReportSource.SQL.getReportExecutor().execute(content, paramPage, thread);
            if (content.hasMessages()) {
                // Messages gathered during execution become a PRRuntimeException, and the finally
                // block still removes both pages.
                throw new PRRuntimeException(content.getMessages().toString());
            } if (!content.getBasicInfo().isPolicyDefinedOnBaseClass()) {
                // When no policy is defined on the base class, the class name is returned instead
                // of SQL.
                return className;
            }
            // The executor leaves the generated SQL in pxSQL on the results page. preProcessQuery
            // then combines it with the content's prepared values and the caller's insert list.
            String sql = thread.getPublicAPI().findPage(content.getBasicInfo().getResultsPageName()).getString("pxSQL");
            sql = DatabaseUtils.preProcessQuery(sql, content.getPreparedValues(), mInsertList);
            return sql;
        } finally {
            pega.popStackFrame(frame, false);
            thread.removePage(tempPage);
            thread.removePage(content.getBasicInfo().getResultsPageName());
        }
    }

    public static boolean hasAccess(String baseClass, Set<String> allClasses, int accessCode, PRThread thread) {
        return Services.getDefaultSecurityPolicyService().hasAccess(baseClass, allClasses, accessCode, thread);
    }

    public static boolean isSecureProperty(String prefix, String propertyName, String reference, String mappedPrefix,
                                           ReportContent content, PRThread thread) {
        // A mapped prefix containing a dot replaces prefix with the text after the first dot. For
        // example, 'X.PC2' with property Name gives the key 'PC2.Name'.
        if (!StringUtils.isBlank(mappedPrefix) && mappedPrefix.contains(".")) {
            prefix = mappedPrefix.substring(mappedPrefix.indexOf(".") + 1);
        }
        String key = (prefix + "." + propertyName);
        // A null property or prefix falls back to reference; a null prefix is treated as not the
        // base table prefix in the comparison below.
        if (propertyName == null || prefix == null) {
            key = reference;
        }
        // Parenthesized alphanumeric subscripts are emptied so any index matches. For example,
        // 'PC1.Items(3).Amount' becomes 'PC1.Items().Amount'.
        key = key.replaceAll("\\([a-zA-Z0-9]*\\)", "\\(\\)");
        boolean isSecureProp = content.getBasicInfo().getPropToReportContentListMap().
                containsKey(new StringKey(key));

        if (isSecureProp) {
            return isSecureProp;
        } else {
            // Subreports are searched only when the prefix is not the base table prefix. The first
            // subreport holding the key returns true; otherwise the result is false.
            if (prefix == null || !prefix.equals(content.getBasicInfo().getBaseTablePrefix())) {
                for (SubReport sub : content.getSubreports()) {
                    isSecureProp = sub.getContent().getBasicInfo().
                            getPropToReportContentListMap().containsKey(new StringKey(key));
                    if (isSecureProp) {
                        return isSecureProp;
                    }
                }
            }
        }
        return isSecureProp;
    }

    public static Set getSecurePropertySet (String className, PRThread thread) {
        List<String> classList = new ArrayList<String>();
        Set<String> secureProperties = new HashSet<String>();
        classList.add(className);
        List<ISecuredPropertiesFiltersInfo> psfiList =  thread.getAuthorization().
                getABACSecurityPolicyEngine().getSecuredPropertiesForSQL(thread.getPublicAPI(), classList, true);
        // Keys from every returned info's secured-property map are upper-cased into one set.
        // Duplicates across policies therefore collapse, and callers must compare upper-case
        // names.
        for (ISecuredPropertiesFiltersInfo spfi : psfiList) {
            for (Map.Entry<String, ISecuredPropertiesRAFInfo> entry : spfi.getSecuredPropertiesRAFInfo().entrySet()) {
                secureProperties.add(entry.getKey().toUpperCase());
            }
        }
        return secureProperties;
    }

    public static boolean isPropertyEncrypted(String className, String propertyName, PRThread thread) {
        return Services.getDefaultSecurityPolicyService().isPropertyEncrypted(className, propertyName, thread);
    }

    public static boolean isPropertyObFuscated(String className, String propertyName, PRThread thread) {
        return Services.getDefaultSecurityPolicyService().isPropertyObFuscated(className, propertyName, thread);
    }
}
