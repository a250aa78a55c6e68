/*
 * Declares updates of a cell's model from clipboard pages, in the context of the caller's
 * PublicAPI. The second overload also takes a summary model page.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IDesignTemplateEditing {

    public static final String  VERSION        = ModuleVersion.register("$Id: IDesignTemplateEditing.java 0 2019-10-10 14:59:53Z - $");
    
    public void updateCellModel(PublicAPI callerPublicAPI, ClipboardPage cell, ClipboardPage cellModel);
    
    public void updateCellModel(PublicAPI callerPublicAPI, ClipboardPage cell, ClipboardPage cellModel, ClipboardPage cellSummaryModel);

}
