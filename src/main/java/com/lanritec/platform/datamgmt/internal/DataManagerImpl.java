/*
 * Gives callers one entry point to two injected services. The constructor stores the IDataAPI and
 * DocumentAPI it receives, and the two getters return those same instances, so the injector's
 * bindings decide which implementations callers actually get.
 */
package com.lanritec.platform.datamgmt.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.datamgmt.DataManager;
import com.lanritec.platform.datamgmt.document.DocumentAPI;

import javax.inject.Inject;

public class DataManagerImpl implements DataManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private DocumentAPI documentAPI;
    private IDataAPI dataAPI;

    @Inject
    public DataManagerImpl(IDataAPI dataAPI, DocumentAPI documentAPI) {
        this.dataAPI = dataAPI;
        this.documentAPI = documentAPI;
    }

    @Override
    public DocumentAPI getDocumentAPI() {
        return documentAPI;
    }

    @Override
    public IDataAPI getDataAPI() {
        return dataAPI;
    }
}
