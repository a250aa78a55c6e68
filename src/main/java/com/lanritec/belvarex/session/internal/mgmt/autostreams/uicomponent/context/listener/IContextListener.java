package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.listener;

/**
 * Callback for one menu element while its JSON is built; implementations receive untyped arguments
 * and must cast them in the documented order.
 */
public interface IContextListener
{
  /**
   * Perform the processing required for menu context leaves when getting generated together with prepare menus in
   * control prop
   * @param args args[0] is the data clipboard page
   *             args[1] is the JsonObject to which either the new JsonObject is to be added or a
   *             key value to be added
   */
  public void doProcess(Object... args);
}
