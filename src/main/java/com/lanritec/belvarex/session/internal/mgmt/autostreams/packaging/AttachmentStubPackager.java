/*
 * Packs one attachment stub as a move item whose old and new keys are both the stub's
 * pzStubInsKey. Its SIIP page carries only the category and that key, and canProcess only checks
 * that the key is not blank.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.apache.commons.lang.StringUtils;

/**
 * Packages Attachment Stub rules <br>
 *
 */
public class AttachmentStubPackager extends BaseComponentPackager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final String CATEGORY = "DATA-WORKATTACH-FILE";

    public static final String PZ_STUB_INS_KEY = "pzStubInsKey";

    private String key;

    public AttachmentStubPackager(ClipboardPage stub) {
        // Only the stub key is read; the default base constructor takes the thread from
        // ThreadContainer.
        key = stub.getString(PZ_STUB_INS_KEY);
    }

    @Override
    public void packageComponent() {

        ClipboardPage offlinePackagePage = getTools().findPage(ROOT_OFFLINEPACKAGE);

        ClipboardPage offlineItemPage = getTools().createPage(OFFLINEITEMS_CLASSNAME, PY_OFFLINEITEMS);
        offlineItemPage.putString(PY_CATEGORY, CATEGORY);
        offlineItemPage.putString(PY_KEY, key);
        // Old and new key are the same value, so the moved item stays under the stub key.
        offlineItemPage.putString(PY_NEW_KEY, key);
        offlineItemPage.putString(PY_OPERATION, OPR_MOVE);

        ClipboardPage siipPage = offlineItemPage.getProperty(PY_SIIP).getPageValue();
        siipPage.putString(PY_CATEGORY, CATEGORY);
        siipPage.putString(PZ_INSKEY, key);

        offlinePackagePage.putPage(PY_OFFLINEITEMS_APPEND, offlineItemPage);

    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getKeyWithCategory() {
        // Example: stub key "S" gives "DATA-WORKATTACH-FILE!S".
        return CATEGORY + "!" + getKey();
    }

    @Override
    public boolean canProcess() {
        return StringUtils.isNotBlank(key);
    }

}
