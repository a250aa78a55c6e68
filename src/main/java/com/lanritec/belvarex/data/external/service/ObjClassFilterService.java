/*
 * Declares one boolean check and two applyFilter overloads over String lists. Both overloads take
 * and return a List of String; one is driven by a Filter, the other by a List of Value with an
 * OperationType.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

public interface ObjClassFilterService {

    boolean isObjClassORed(Iterable<String> rClass, String implClass);

    List<String> applyFilter(List<String> implClasses, Filter filter, PRThread requestor);

    List<String> applyFilter(List<String> implClasses, List<Value> filterValues, OperationType op, PRThread requestor);

}
