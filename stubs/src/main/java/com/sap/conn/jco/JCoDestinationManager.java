/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP does not publish on Maven
 * Central. Only the members the SAP connector calls; every call fails with a JCoException saying
 * JCo is not installed. Put sapjco3.jar on the class path in place of these stand-ins.
 */
package com.sap.conn.jco;

public final class JCoDestinationManager
{
  private JCoDestinationManager()
  {
  }

  public static JCoDestination getDestination(String aDestinationName) throws JCoException
  {
    // This stub always throws, unlike JCo, which returns the destination configured under that
    // name.
    throw JCoException.notInstalled();
  }
}
