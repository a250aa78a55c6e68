/*
 * Standard boot servlet whose main requests go to the module service implementation class.
 */
package com.lanritec.belvarex.internal.web.servlet;

public class ModuleServiceServlet extends WebStandardBoot {
   static final long  serialVersionUID    = 1;

   public ModuleServiceServlet() {
      super("com.lanritec.belvarex.web.impl.ModuleServiceServletImpl");
   }
}
