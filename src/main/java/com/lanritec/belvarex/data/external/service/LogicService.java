/*
 * Declares two String-based operations. The second takes a Filter list, a boolean flag, a report
 * class and a PRThread, and returns a List of String.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

public interface LogicService {

    String removeTokenFromExpression(String expr, String tokenID);

    List<String> getTokenListFromLogic(String aLogic, List<Filter> filterList, boolean exciseUnloadableFilters,
            String reportClass, PRThread thread);

}
