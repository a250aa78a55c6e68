package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Exposer;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Exposes columns for instances of the listed classes and reports rows updated, CPU time and error
 * messages.
 */
public interface IExpose extends Exposer
{
    /** Version information */
    static final String VERSION = ModuleVersion.register("$Id: IExpose.java 172876 2016-01-27 18:40:24Z SamRivera $");
    
    /**
     * The flag selects how the listed classes are matched, as annotations or interfaces.
     */
    void addToClassList(Set<String> classList, boolean annotationOrInterface) throws BadInputException;
    int getRowsUpdated();
    double getTotalCPUTime();
    void init();
    void removeFromClassList(Set<String> classList, boolean annotationOrInterface) throws BadInputException;

    /**
     * @deprecated This setter method is no longer required
     */
    @Deprecated
    void setColumnName(List<String> sColumnNames);
    
    /**
     * @deprecated This setter method is no longer required
     */
    @Deprecated
    void setCommitNumber(String sCommit);
    
    /**
     * @deprecated This setter method is no longer required
     */
    @Deprecated
    void setDateRange(String sStartDate, String sEndDate) throws BadInputException;
    
    /**
     * @deprecated This setter method is no longer required
     */
    @Deprecated
    void setKeyRange(String keyRange, String column);
    
    /**
     * @deprecated This setter method is no longer required
     */
    @Deprecated
    void setThreadsNumber(String numThreads);

    /**
     * handleErrors controls how errors are handled while saving; getErrorMessages takes the same
     * kind of value.
     */
    int saveInstances(PRThread oThread, String handleErrors) throws ConfigurationException, DatabaseException,
            SQLException, InvalidStreamError;
    
    ArrayList<String> getErrorMessages(String handleErrors);
}
