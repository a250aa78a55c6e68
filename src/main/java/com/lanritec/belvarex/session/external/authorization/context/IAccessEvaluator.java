/*
 * Contract for authorization lookups with two method groups. The setting getters take a
 * TenantIdentifier and a PRThread and differ only in how the value is typed. The access and
 * privilege checks take an IAuthorizationContext and an IPRThread and answer either a boolean or
 * an info object. No state is declared here, so any caching or ordering belongs to
 * implementations.
 */
package com.lanritec.belvarex.session.external.authorization.context;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Date;
import java.util.List;

public interface IAccessEvaluator
{
   /**
    * Runs ModuleVersion.register once, when the interface is first initialized, and keeps the
    * returned string.
    */
   static final String VERSION = ModuleVersion.register("$Id: IAccessEvaluator.java 182149 2016-03-16 17:06:05Z DevBravo $");
   int NUMBER_OF_FUNCTIONS = 8;

   // get setting value, one method per setting type
   public String getSettingType(TenantIdentifier iTenantId, IAuthorizationContext ctx, String setting, String currRuleset, PRThread thread);
   /**
    * The four typed getters and getSettingType share one parameter list, so a caller can ask for
    * the type first and then choose the matching typed getter.
    */
   public String getSettingAsString(TenantIdentifier iTenantId, IAuthorizationContext ctx, String setting, String currRuleset, PRThread thread);
   public int getSettingAsInt(TenantIdentifier iTenantId, IAuthorizationContext ctx, String setting, String currRuleset, PRThread executionThread);
   public double getSettingAsDouble(TenantIdentifier iTenantId, IAuthorizationContext ctx, String setting, String currRuleset, PRThread thread);
   public Date getSettingAsDate(TenantIdentifier iTenantId, IAuthorizationContext ctx, String setting, String currRuleset, PRThread thread);

   /**
    * haveAccess and hasRBACAccess have identical signatures, so implementations can route one to
    * the other without adapting arguments.
    */
   public boolean haveAccess(Object subject, IAuthorizationContext ctx, IPRThread thread, String dentries, int mode, ClipboardPage obj);
   public boolean hasRBACAccess(Object subject, IAuthorizationContext ctx, IPRThread thread, String dentries, int mode, ClipboardPage obj);
   
   /**
    * Check access to a resource, possibly using a resource-frame.
    */
   public boolean haveAccessWithFrame(Object subject, IAuthorizationContext ctx, IPRThread thread, String resource, int mode, ClipboardPage frameClipboardPage);
   /**
    * This overload passes the frame by name instead of as a ClipboardPage and moves mode to the
    * last position, so arguments cannot be copied between the two overloads by position.
    */
   public boolean haveAccessWithFrame(Object subject, IAuthorizationContext ctx, IPRThread thread, String resource, String frame, int mode);
   public boolean haveAuthorization(Object subject, IAuthorizationContext ctx, IPRThread thread, String type, String dentries, String accessGroup, String role, ClipboardPage optrefclipboardPage);
   /**
    * havePrivilege is the only method here that declares a checked exception; callers must handle
    * PRSecurityException as well as the boolean result.
    */
   public boolean havePrivilege(Object subject, IAuthorizationContext ctx, IPRThread thread, String type, String dentries, ClipboardPage optrefclipboardPage, boolean isActivation) throws PRSecurityException;

   /**
    * Unlike the other checks, dentries is a raw List here rather than a String.
    */
   public IAuthSettingInfo getAuthSetting(Object subject, IAuthorizationContext ctx, IPRThread thread, String type, List dentries, int mode);
   public IExecuteRightInfo getExecuteRightInfo(Object subject, IAuthorizationContext ctx, IPRThread thread, String type, String dentries, ClipboardProperty obj,
           int mode, List privileges, boolean policy);
   /**
    * This lookup takes no subject argument, unlike getExecuteRightInfo.
    */
   public IExecuteRightInfo getPrivilegeAccessInfo(IAuthorizationContext ctx, IPRThread thread, String type, String dentries, List privileges, int mode);
   /**
    * The attribute-based check takes no IAuthorizationContext; the resource is named by page and
    * name, and the evaluation inputs come from the given ClipboardPage.
    */
   public boolean hasABACAccess(Object accessSubject, String resourcePageName, String resourceName, IPRThread thread, ClipboardPage evaluationContext);
}
