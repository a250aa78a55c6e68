package com.lanritec.belvarex.priv.biindexing;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

import static com.lanritec.belvarex.priv.biindexing.BIConstants.CANCEL;
import static com.lanritec.belvarex.priv.biindexing.BIConstants.CANCELING;
import static com.lanritec.belvarex.priv.biindexing.BIConstants.RE_INDEX;

/**
 * One entity row; its button and label are taken from the app-level flags already built in its
 * BIStatusInfoAPI.
 */
public class EntityIndexingStatus
{

    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: EntityIndexingStatus.java 0 2019-10-10 14:59:41Z - $");

    private String className;

    private String entityName;

    private long docCount;

    private String indexingStatus;

    private boolean enableEntityIndexControlButton;

    private String labelForIndexControlButton;

    private BIStatusInfoAPI biStatusInfoAPI;

    public EntityIndexingStatus(BIStatusInfoAPI biStatusInfoAPI, String className, String entityName) {
        this.biStatusInfoAPI = biStatusInfoAPI;
        this.className = className;
        this.entityName = entityName;
    }

    /**
     * Needs the parent's buildIndexingStatus to have run first, or the flags still hold their
     * starting values.
     */
    public void buildEntityStatus() {
        buildFlagsForButton();
        buildIndexingStatus();
        buildDocCount();
    }

    private void buildDocCount() {
        docCount = biStatusInfoAPI.getDocCountForEntity(getEntityName());

    }

    private void buildIndexingStatus() {
        Map<String, IndxingStatus> map = biStatusInfoAPI.getEntityVsStatusMap();
        IndxingStatus entityStatus = map.get(getEntityName());
        if (entityStatus == null) {
            // An entity with no entry gets an empty status string, not null.
            this.indexingStatus = "";
        } else {
            this.indexingStatus = entityStatus.toString();
        }
    }


    /**
     * The entity-level check below comes after the app-level chain and overrides it for this
     * entity.
     */
    private void buildFlagsForButton() {
        // When no entities are in progress, we can enable the index control button
        // with 'Re Index' label
        if (biStatusInfoAPI.isIndexingAndCancelingNotInProgress()) {
            enableEntityIndexControlButton = true;
            labelForIndexControlButton = RE_INDEX;
        }
        // When 'Re Index All' is performed from the APP level, then we disable
        // indexControl button for all entities
        else if (biStatusInfoAPI.isAppLevelIndexingInProgress()) {
            enableEntityIndexControlButton = false;
            labelForIndexControlButton = RE_INDEX;
        }
        // If 'Cancel All' is performed from the APP level, then we disable
        // indexControl button for all entities.
        else if (biStatusInfoAPI.isAppLevelCancelingInProgress()) {
            enableEntityIndexControlButton = false;
            labelForIndexControlButton = RE_INDEX;
        }
        // An entity whose status is PROCESSING_APP keeps its app-level settings, since no branch
        // below changes them.
        if (biStatusInfoAPI.isEntityLevelIndexingOrCancelingInProgress()) {
            Map<String, IndxingStatus> map = biStatusInfoAPI.getEntityVsStatusMap();
            IndxingStatus entityStatus = map.get(getEntityName());
            // Entity level indexing is over and we can enable the indexcontrol button for
            // current entity.
            if (entityStatus == null) {
                enableEntityIndexControlButton = true;
                labelForIndexControlButton = RE_INDEX;
            } else if (entityStatus.equals(IndxingStatus.PROCESSING_ENTITY)) {
                // While 'Re Index' performed from the ENTITY level is in progress,
                // we enable the indexControl button as 'Cancel' for the Entity
                enableEntityIndexControlButton = true;
                labelForIndexControlButton = CANCEL;

            } else if (entityStatus.equals(IndxingStatus.CANCELLING_ENTITY)) {
                // When 'Cancel' is performed from the ENTITY level, disable the indexControl
                // button for the Entity and set the label as 'Canceling'.
                enableEntityIndexControlButton = false;
                labelForIndexControlButton = CANCELING;
            }

        }

    }

    public String getClassName() {
        return className;
    }

    public String getEntityName() {
        return entityName;
    }

    public long getDocCount() {
        return docCount;
    }

    public String getIndexingStatus() {
        return indexingStatus;
    }

    public boolean enableEntityIndexControlButton() {
        return enableEntityIndexControlButton;
    }

    public String getLabelForIndexControlButton() {
        return labelForIndexControlButton;
    }

}
