/*
 * Holds the values of one hotfix history entry, set once in the constructor and returned unchanged
 * by the getters.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public class HotfixHistoryImpl  implements HotfixHistory {

    private static final String VERSION = ModuleVersion.register("$Id: HotfixHistoryImpl.java 113678 2014-11-20 20:08:05Z AlexRivera $");

    private final String description;
    private final String id;
    private final String action;
    private final String createdBy;
    private final Date createDateTime;
    private final Date saveDateTime;


    /**
     * The parameter order, id first and then description, differs from the field declaration
     * order, so check call sites against it; none of the arguments are checked for null.
     */
    public HotfixHistoryImpl(String id, String description, String action, String createdBy, Date createDateTime, Date saveDateTime){
         this.id = id;
         this.description = description;
         this.action = action;
         this.createdBy = createdBy;
         this.createDateTime = createDateTime;
         this.saveDateTime = saveDateTime;
    }

    @Override
    public String getDescription(){
        return description;
    }


    @Override
    public String getID(){
        return id;
    }

    @Override
    public String getAction(){
        return action;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    @Override
    public Date getCreatedDateTime() {
        // Returns the same Date object that was passed in, so a change made through the returned
        // value is seen by later calls.
        return createDateTime;
    }

    @Override
    public Date getSaveDateTime() {
        // Returns the stored Date object itself, as the created time getter does.
        return saveDateTime;
    }


    
}
