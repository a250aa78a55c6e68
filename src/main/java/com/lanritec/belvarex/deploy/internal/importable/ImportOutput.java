package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.pub.restorepoint.RestorePoint;

import java.io.Serializable;

public interface ImportOutput extends Serializable {

    public final static String VERSION = "$Id:$";

    /**
     * Which restore point has been captured.
     */
    RestorePoint getRestorePoint();

    /**
     * Sets the restore point captured.
     * 
     * @param rp the restore point.
     */
    void setRestorePoint(RestorePoint rp);

}
