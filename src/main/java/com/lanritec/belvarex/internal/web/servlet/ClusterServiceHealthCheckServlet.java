/*
 * Runs the standard boot servlet's routing, but points its main descriptor at the cluster service
 * health check implementation class.
 */
package com.lanritec.belvarex.internal.web.servlet;

public class ClusterServiceHealthCheckServlet extends WebStandardBoot {
   static final long   serialVersionUID  = 1;
   private static final String VERSION = "$Id: ClusterServiceHealthCheckServlet.java 0 2024-03-15 20:51:47Z - $";

   public ClusterServiceHealthCheckServlet() {
      super("com.lanritec.belvarex.web.impl.ClusterServiceHealthCheckServletImpl");
   }
}
