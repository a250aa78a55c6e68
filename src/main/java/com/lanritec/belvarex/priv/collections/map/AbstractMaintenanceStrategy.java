/*
 * Template for map maintenance: execute records the map's size in a new MaintenanceEvent, runs the
 * subclass's doMaintenance with the caller's exit condition, then stores the final size on the
 * event and returns it. The nested AbstractExitCondition builds combined conditions with and/or,
 * and their exitNow and reset forward to both parts.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class AbstractMaintenanceStrategy
  implements MaintenanceStrategy
{
  public static final String COPYRIGHT = "Copyright (c) 2012  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: AbstractMaintenanceStrategy.java 0 2019-10-10 14:59:41Z - $");
  
  protected AbstractMaintenanceStrategy() {}
  
  /**
   * The three steps run in fixed order on the calling thread; if doMaintenance throws,
   * finishMaintenance is skipped and no event is returned.
   */
  public <K, V> MaintenanceEvent execute(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceStrategy.MaintenanceType type, MaintenanceStrategy.ExitCondition exitCondition) {
    MaintenanceEvent event = startMaintenance(map, type);
    doMaintenance(map, event, exitCondition);
    finishMaintenance(map, event);
    return event;
  }
  

  protected <K, V> MaintenanceEvent startMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceStrategy.MaintenanceType type)
  {
    // The size is read before any work, so the event holds a starting size to set against the one
    // finishMaintenance records.
    return new MaintenanceEvent(map.size(), type);
  }
  









  protected abstract <K, V> void doMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceEvent event, MaintenanceStrategy.ExitCondition exitCondition);
  









  protected <K, V> void finishMaintenance(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> map, MaintenanceEvent event)
  {
    event.finishEvent(map.size());
  }
  
  public static abstract class AbstractExitCondition
    implements MaintenanceStrategy.ExitCondition
  {
    /**
     * exitNow evaluates this condition first and asks the argument only when this one returns
     * true; reset always resets both.
     */
    public MaintenanceStrategy.ExitCondition and(final MaintenanceStrategy.ExitCondition condition)
    {
      return new AbstractExitCondition()
      {
        public boolean exitNow(MaintenanceEvent event) {
          return (AbstractMaintenanceStrategy.AbstractExitCondition.this.exitNow(event)) && (condition.exitNow(event));
        }
        
        @Override
        public void reset()
        {
          AbstractMaintenanceStrategy.AbstractExitCondition.this.reset();
          condition.reset();
        }
      };
    }
    
    /**
     * Evaluation short-circuits the other way here: the argument is asked only when this condition
     * returns false.
     */
    public MaintenanceStrategy.ExitCondition or(final MaintenanceStrategy.ExitCondition condition)
    {
      return new AbstractExitCondition()
      {
        public boolean exitNow(MaintenanceEvent event) {
          return (AbstractMaintenanceStrategy.AbstractExitCondition.this.exitNow(event)) || (condition.exitNow(event));
        }
        
        @Override
        public void reset()
        {
          AbstractMaintenanceStrategy.AbstractExitCondition.this.reset();
          condition.reset();
        }
      };
    }
    
    /**
     * The default reset does nothing, which suits conditions that keep no state.
     */
    public void reset() {}
  }
}
