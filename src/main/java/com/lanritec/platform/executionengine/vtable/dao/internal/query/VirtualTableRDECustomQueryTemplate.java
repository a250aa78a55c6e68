/*
 * Extends the RDE query with an IN filter over the classes named in the "classes" parameter.
 * whereClauseAdditions builds the SQL fragment with numbered placeholders, and
 * prepareWhereClauseAdditions writes each class into the parameter page under the matching name.
 * Both split the same parameter through getClasses, so index i in the clause always names
 * classes[i]. Both return lambdas, which read the parameter page when they are called, not when
 * they are created.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

/**
 * The Rule-Declare-Expressions query restricted to the expressions declared on the classes named,
 * comma-separated, by the parameter "classes". Each class goes to the query as a parameter of its
 * own (pyDeclaredClass_0, pyDeclaredClass_1, ...).
 */
public class VirtualTableRDECustomQueryTemplate extends VirtualTableRDEQueryTemplate {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String CLASSES_PARAM = "classes";

    private static final String CLASS_PARAM_PREFIX = "pyDeclaredClass_";

    public VirtualTableRDECustomQueryTemplate(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        super(aCrossTenant, aConfig, aTableLocator);
    }

    @Override
    public VirtualTableWhereClauseAdditions whereClauseAdditions(ParameterPage aParams) {
        return () -> {
            String[] classes = getClasses(aParams);
            if (classes.length == 0) {
                // With no classes no filter is added at all, rather than an empty IN (), which SQL
                // doesn't accept.
                return null;
            }
            StringBuilder clause = new StringBuilder("d.pyClassName IN (");
            for (int i = 0; i < classes.length; i++) {
                if (i > 0) {
                    clause.append(',');
                }
                // For example, classes "A,B" yields d.pyClassName IN
                // ({Param.pyDeclaredClass_0},{Param.pyDeclaredClass_1}). Only parameter names
                // enter the SQL text, never the class names themselves.
                clause.append("{Param.").append(CLASS_PARAM_PREFIX).append(i).append('}');
            }
            return clause.append(')').toString();
        };
    }

    @Override
    public VirtualTablePrepareWhereClauseAddition prepareWhereClauseAdditions() {
        return aParams -> {
            String[] classes = getClasses(aParams);
            for (int i = 0; i < classes.length; i++) {
                // The names written here must match the placeholders built in
                // whereClauseAdditions, which use the same prefix and index.
                aParams.putString(CLASS_PARAM_PREFIX + i, classes[i]);
            }
        };
    }

    private static String[] getClasses(ParameterPage aParams) {
        String classes = aParams == null ? null : aParams.getString(CLASSES_PARAM);
        // split does no trimming, so "A, B" yields " B" with its space. A missing or empty
        // parameter, or a null page, yields no classes.
        return classes == null || classes.isEmpty() ? new String[0] : classes.split(",");
    }
}
