/*
 * Maps a function name and database type to the definition data used to resolve that function in
 * native SQL. A few functions are registered at class load with direct SQL text. Lookup tries the
 * exact database type, then GENERIC, and otherwise runs doAction with keys naming a
 * Rule-Alias-Function by purpose.
 */
package com.lanritec.belvarex.data.internal.sqlapi.resolve;

import static com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.DATETIME;
import static com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.DOUBLE;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

class NativeSQLStandardFunctions
{
    private static final String VERSION = ModuleVersion.register("$Id: NativeSQLStandardFunctions.java 207411 2019-10-20 07:13:41Z asmith $");

    /**
     * Row key is the function name, column key the database type; each cell holds the data map
     * built by FunctionDataBuilder.
     */
    private static final Table<String, DatabaseType, StringMap> resolvedFunctions = HashBasedTable.create();

    // functions resolved directly to SQL, with a database-specific override for ORACLE
    static
    {
        function("pxCurrentDateTime", DATETIME).resolvedAs("CURRENT_TIMESTAMP");
        // ORACLE gets SYSDATE; every other database type falls back to the GENERIC
        // CURRENT_TIMESTAMP entry.
        function("pxCurrentDateTime", DATETIME, DatabaseType.ORACLE).resolvedAs("SYSDATE");
        // The placeholders are in reverse order, so the second argument comes first in the
        // subtraction.
        function("pxSubtractDecimal", DOUBLE).param(DOUBLE).param(DOUBLE).resolvedAs("({2} - {1})");
        function("pxAdd", DOUBLE).param(DOUBLE).param(DOUBLE).resolvedAs("({1} + {2})");
    }

    /**
     * Example: pxAdd with ORACLE finds no ORACLE cell and takes the GENERIC one; an unregistered
     * name goes to resolveFromRules.
     */
    static StringMap resolve(PublicAPI tools, String functionName, DatabaseType databaseType)
    {
        StringMap data = resolvedFunctions.get(functionName, databaseType);
        if (data == null)
        {
            data = resolvedFunctions.get(functionName, DatabaseType.GENERIC);
        }
        if (data == null)
        {
            return resolveFromRules(tools, functionName, databaseType);
        }
        return data;
    }

    static StringMap resolveFromRules(PublicAPI tools, String functionName, DatabaseType databaseType)
    {
        StringMap keys = new HashStringMap();
        keys.put("pyClassName", "Embed-UserFunction");
        keys.put("pxObjClass", "Rule-Alias-Function");
        keys.put("pyPurpose", functionName);
        ParameterPage paramPage = new ParameterPage();
        // Returns the parameter page handed to doAction, holding whatever doAction left in it.
        tools.doAction(keys, null, paramPage);
        return paramPage;
    }

    private static FunctionDataBuilder function(String functionName, PropertyType type)
    {
        return function(functionName, type, DatabaseType.GENERIC);
    }

    private static FunctionDataBuilder function(String functionName, PropertyType type, DatabaseType databaseType)
    {
        FunctionDataBuilder builder = new FunctionDataBuilder(functionName, type);
        // The data map is stored before param and resolvedAs run; they change that same map, so
        // the table sees their additions.
        resolvedFunctions.put(functionName, databaseType, builder.data);
        return builder;
    }

    private static class FunctionDataBuilder
    {
        private final StringMap data;
        private final List<StringMap> params;
        private final StringMap function = new ParameterPage();

        FunctionDataBuilder(String functionName, PropertyType type)
        {
            function.putString("pyReturnType", type.asString());
            data = new ParameterPage();
            // The definition sits under D_ plus the name and the parameter list under P_ plus the
            // name, e.g. D_pxAdd and P_pxAdd.
            data.put("D_" + functionName, function);
            params = new ArrayList<>();
            data.put("P_" + functionName, params);
        }

        FunctionDataBuilder param(PropertyType type)
        {
            StringMap param = new HashStringMap();
            param.putString("pyParametersDataType", type.asString());
            params.add(param);
            return this;
        }

        FunctionDataBuilder resolvedAs(String resolution)
        {
            // The label keeps a leading $ before the SQL text, e.g. $SYSDATE.
            function.putString("pyLabel", "$" + resolution);
            return this;
        }
    }
}
