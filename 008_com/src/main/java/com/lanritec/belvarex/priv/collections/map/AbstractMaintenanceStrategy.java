package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Template for maintenance: each run calls start, then doMaintenance, then finish, always in that
 * order.
 */
public abstract class AbstractMaintenanceStrategy implements MaintenanceStrategy {

    private static final String VERSION = ModuleVersion.register("$Id: AbstractMaintenanceStrategy.java 187852 2016-04-15 10:18:06Z JatinAgrawal $");

    /**
     * Default constructor.
     */
    protected AbstractMaintenanceStrategy() {
        super();
    }

    @Override
    public <K,V> MaintenanceEvent execute(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap,
            MaintenanceType pType,
            ExitCondition pExit) {
        // The event records the map size before any entry is removed, so subclasses can work out
        // how many entries to drop.
        MaintenanceEvent event = startMaintenance(pMap, pType);
            doMaintenance(pMap, event, pExit);
            // Runs after doMaintenance so the event captures the size after removal. An exception
            // from doMaintenance skips this step.
            finishMaintenance(pMap, event);

        return event;
    }

    /**
     * Called to indicate the start of maintenance.
     *
     * @param pMap the map being maintained
     * @param pType  the type of maintenance.
     *
     * @return the event lifecycle object for auditing the mainenance.
     */
    protected <K,V> MaintenanceEvent startMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap,
            MaintenanceType pType) {
        return new MaintenanceEvent(pMap.size(), pType);
    }

    /**
     * Concrete sub classes implement the actual maintenance strategy.
     */
    protected abstract <K, V> void doMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap, MaintenanceEvent pEvent, ExitCondition pExit);

    /**
     * Called to indicate the end of maintenance.
     *
     * @param pMap the map being maintained
     * @param pEvent  the event lifecycle object.
     *
     */
    protected <K,V> void finishMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> pMap,
            MaintenanceEvent pEvent) {
        // Records the size after maintenance to close the event.
        pEvent.finishEvent(pMap.size());
    }

    /**
     *
     * Abstract implementation of exit condition.
     *
     *
     */
    public static abstract class AbstractExitCondition implements ExitCondition {

        @Override
        public void reset() {}

        @Override
        public ExitCondition and(final ExitCondition pCondition) {
            // Combines the two conditions with a logical AND. The combined condition is built by a
            // separate named class.
            return new AbstractMaintenanceStrategyAbstractExitConditionClosure(this, pCondition);
        }
        @Override
        public ExitCondition or(final ExitCondition pCondition) {
            // Exits as soon as either condition holds. Reset is passed on to both, so a reused
            // combination starts clean.
            return new AbstractExitCondition() {

                @Override
                public void reset() {
                    AbstractExitCondition.this.reset();
                    pCondition.reset();
                }

                @Override
                public boolean exitNow(MaintenanceEvent pEvent) {
                    // Short-circuit: if this condition already holds, pCondition.exitNow is not
                    // called.
                    return AbstractExitCondition.this.exitNow(pEvent) || pCondition.exitNow(pEvent);
                }
            };
        }
    }
}
