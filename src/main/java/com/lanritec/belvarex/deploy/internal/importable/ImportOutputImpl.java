/*
 * Holds the restore point captured during an import in a mutable field, with a plain getter and
 * setter.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.restorepoint.RestorePoint;

public class ImportOutputImpl implements ImportOutput
{

    private static final long serialVersionUID = -4908334331316346100L;

    private static final String    VERSION          = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog             = new LogHelper(ImportOutputImpl.class);

    /**
     * Stays null until setRestorePoint is called, so callers of getRestorePoint must handle null.
     */
    private RestorePoint           restorePoint     = null;

    @Override
    public RestorePoint getRestorePoint()
    {
        return restorePoint;
    }

    @Override
    public void setRestorePoint(RestorePoint rp)
    {
        restorePoint = rp;
    }

}
