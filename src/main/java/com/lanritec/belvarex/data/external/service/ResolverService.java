/*
 * Declares a compatibility check between a PropertyType and a string value, plus parsers from a
 * string to double and to int. Each takes a PRThread.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.context.PRThread;

public interface ResolverService {
    boolean isTypeCompatibleForLiteralFilterValue(PropertyType propType, String fltValue, PRThread requestor);

    double parseDouble(PRThread requestor, String fltValue);

    int parseInteger(PRThread requestor, String fltValue);
}
