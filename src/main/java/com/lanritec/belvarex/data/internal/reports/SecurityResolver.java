/*
 * Decides whether the current user may run the report. It first checks the privilege list and then
 * class access for every class the report reads. A failure adds a localized message and sets
 * pySecurityException on the step page. The post-condition then throws SkipProcessingException
 * because of that message, which stops the resolver chain. No pre-condition is overridden, so the
 * check runs whenever this resolver is reached.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SecurityResolver extends Resolver
{

   private static final String VERSION = ModuleVersion.register("$Id: SecurityResolver.java 163643 2015-11-17 08:20:01Z JohnSmith $");

   private static final LogHelper oLog = new LogHelper(SecurityResolver.class);

   private ClipboardPage primaryPage;
   private PRThread thread;

   //Private constructor
   private SecurityResolver(Context context)
   {
      this.primaryPage = context.getPrimaryPage();
      this.thread = context.getThread();
   }

   /**
    *  Factory method returning a new SecurityResolver instance
    */
   public static SecurityResolver getInstance(Context context)
   {
      return new SecurityResolver(context);
   }

   protected boolean isValidPostConditions(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      if(stepPage.hasMessages()) throw new SkipProcessingException("SecurityResolver");
      return true;
   }

   protected void resolveContent(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      // Access is checked only after the privilege check passes; both failures record the same
      // message.
      if (!hasPrivileges(stepPage, paramPage))
      {
         oLog.warn("No access permission for the report : " + stepPage.getParentPage().getProperty(".pyRuleName").getStringValue());
         stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "NoAccessPermissionForReport"));
         // Marks the failure on the step page as a security failure, in addition to the message.
         stepPage.getProperty("pySecurityException").setValue(true);
         return;
      }
      else if (!hasAccess(stepPage, paramPage))
      {
         oLog.warn("No access permission for the report : " + stepPage.getParentPage().getProperty(".pyRuleName").getStringValue());
         stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "NoAccessPermissionForReport"));
         stepPage.getProperty("pySecurityException").setValue(true);
         return;
      }
   }

   /**
    * Returns true as soon as any named privilege is granted. An empty list, or one with only blank
    * names, leaves hasPrivilege true. If some privilege was checked and all were denied, the
    * access group fallback below decides the result.
    */
   private boolean hasPrivileges(ClipboardPage stepPage, ParameterPage paramPage)
   {
      boolean hasPrivilege = true;
      
      final ClipboardProperty privilegeInfo = stepPage.getProperty(".pySecurity.pyPrivilegeList");
      for(Iterator it = privilegeInfo.iterator(); it.hasNext();)
      {
         final ClipboardPage privilegePage = ((ClipboardProperty) it.next()).getPageValue();

         final String privilegeName = privilegePage.getString(".pyPrivilegeName");
         if(privilegeName.equals("")) continue;

         // Each privilege is checked against the primary page class, using a new empty page of
         // that class.
         final String privilegeClass = primaryPage.getString("pyClassName");
         final ClipboardPage sPrivilegePage = thread.createPage(privilegeClass, "");
         hasPrivilege =  thread.getAuthorization().havePrivilege(thread, privilegeName, privilegeClass, sPrivilegePage);
         if (hasPrivilege) return true;
      }
      
      //If this failed check if there is 'Security Settings' on Access Group and value of 'Rule' is 'Deny'
      if (!hasPrivilege)
      {
         ClipboardPage agPage = thread.getPage("AccessGroup");
         String ruleSecurityMode = null;
         ruleSecurityMode = (agPage != null) ? agPage.getString("pyRuleSecurityMode") : "";
         // A missing access group or a blank mode defaults to "Allow".
         ruleSecurityMode = (ruleSecurityMode!=null && ruleSecurityMode.trim().length()>0) ? ruleSecurityMode : "Allow";

         //flag to check if PIM check is required for this rule.
         boolean pzImplicitPrivilegeCheckRequired = paramPage.getAsBoolean("pzImplicitPrivilegeCheckRequired");

         // The implicit privilege check replaces the result only for "Deny" with the flag set. For
         // example, denied privileges with mode "Allow" return false.
         if(pzImplicitPrivilegeCheckRequired && "Deny".equalsIgnoreCase(ruleSecurityMode))
         {
            //Check PIM
            String pyClassName = paramPage.getString("pyReportClass");
            String pxObjClass = "Rule-Obj-Report-Definition";
            String pyStreamName = paramPage.getString("pyReportName");
            hasPrivilege  = thread.getPublicAPI().hasImplicitPrivilege(pxObjClass, pyClassName, pyStreamName, "UnKnown", "UnKnown");

         }
      }
      
      return hasPrivilege;
   }

   private boolean hasAccess(final ClipboardPage stepPage, final ParameterPage paramPage)
   {

      // Collects every class the report touches into a set, so a class used more than once is
      // checked once. Any single denial fails the report.
      boolean hasAccess = false;

      // Set of classes to check, without duplicates
      final Set joinClassSet = new HashSet();

      // Report Definition stream class itself.
      joinClassSet.add(stepPage.getProperty("pyClassName").getStringValue());

      // Verify Access on Association Class.
      final Iterator iAssoicationIterator = stepPage.getPage("pySource").getProperty("pyAssociations").iterator();
      while (iAssoicationIterator.hasNext()) {
         final String associationClass = ((ClipboardProperty) iAssoicationIterator.next()).getStringValue("pyAssociatedClass");
         joinClassSet.add(associationClass);
      }

      // Verify if index information class exists.
      final Iterator iIndexInfoIterator = stepPage.getPage("pySource").getProperty("pyIndexInfo").iterator();
      while (iIndexInfoIterator.hasNext()) {
         final String indexJoinClass = ((ClipboardProperty) iIndexInfoIterator.next()).getStringValue("pyIndexClassName");
         joinClassSet.add(indexJoinClass);
      }

      // Verify if join information class exists.
      final Iterator iJoinInfoIterator = stepPage.getPage("pySource").getProperty("pyJoinInfo").iterator();
      while (iJoinInfoIterator.hasNext()) {
         final String joinClass = ((ClipboardProperty) iJoinInfoIterator.next()).getStringValue("pyJoinClassName");
         joinClassSet.add(joinClass);
      }
      
      // One page is reused for every check, with pxObjClass overwritten for each class.
      ClipboardPage repDefPage = ClipboardPageFactory.acquire();
  	  repDefPage.putString("pyClassName", stepPage.getString("pyClassName"));
      final Iterator iDataAccessClassIterator = joinClassSet.iterator();
      while (iDataAccessClassIterator.hasNext()) {
         final String dataAccessClass = (String) iDataAccessClassIterator.next();
         hasAccess = false;
         repDefPage.putString("pxObjClass", dataAccessClass);
         hasAccess = thread.getAuthorization().haveAccess(thread, dataAccessClass, 3, repDefPage);

         // Returns on the first denied class; the set's iteration order is unspecified, so which
         // class is checked first can vary.
         if (!hasAccess) return false;
      }

     return true;

   }

}
