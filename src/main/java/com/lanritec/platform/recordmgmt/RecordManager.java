/*
 * Hands callers the IRecordAPI instance held behind this interface.
 */
package com.lanritec.platform.recordmgmt;

import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;

public interface RecordManager {
   IRecordAPI getRecordAPIManager();
}
