/*
 * Models one database action that carries an operation, SQL text, inserts, a note, an exception
 * and a user identifier, can be timed, and exposes a record call.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;
import java.util.List;

public interface IAction {

    static final String VERSION = ModuleVersion.register("$Id: IAction.java 168338 2015-12-18 12:16:21Z TaylorQuinn $");

    void setOp(ReporterOperation reporterOperation);
    void setNote(String note);
    void setException(SQLException exception);

    ReporterOperation getOperation();
    String getSQL();
    String getNote();
    List<String> getInserts();
    SQLException getException();
    String getUserIdentifier();

    void startTiming();
    /**
     * Returns its timing as a double, while setWallTime takes a wall time supplied from outside.
     */
    double stopTiming();

    void setWallTime(double pegaWallTime);
    void record();
    public void setCacheType(String cacheType);
    String getSqlOperation();
}
