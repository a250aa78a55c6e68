/*
 * Models a System-Runtime-Context record: its id, auto-update flag, applications, initialized
 * systems, user roles, dates, tenant and optional reference time. It is built either empty from an
 * id or from a clipboard page, whose lists are copied into this object's collections.
 * toClipboardPage writes it back to a new page. Tenant and database open time are read and written
 * only through ClipboardPageAPI via SafeCast; on other page types they stay null or are not
 * written.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Represents system runtime context.
 */
public class SystemRuntimeContext
{

   private static final String VERSION = ModuleVersion.register("$Id:$");

   /**
    * Stamped into pxProductVersion on every page this class produces, whatever version the source
    * page had.
    */
   static final String CURRENT_PRODUCT_VERSION = "01.01.01";

   private String id;

   private boolean automaticUpdateDisabled;

   private final List<SystemRuntimeContextApplication> apps;

   /**
    * Linked hash sets drop duplicates but keep insertion order, and so keep the page's element
    * order; the same holds for userRoles.
    */
   private final Set<String> initializedForSystems;

   private final Set<SystemRuntimeContextUserRole> userRoles;

   private Date createDate;

   private Date openDate;

   private String tenantId;

   private Calendar referenceTime;

   /**
    * Kept so that the properties of the page this was read from are merged into the page produced
    * by toClipboardPage.
    */
   private ClipboardPage source;

   public SystemRuntimeContext(String id)
   {
      this.id = id;
      this.apps = Lists.newArrayList();
      this.initializedForSystems = Sets.newLinkedHashSet();
      this.userRoles = Sets.newLinkedHashSet();
      // Set to now for a new context; the page constructor overwrites it with the stored value,
      // which may be null.
      this.createDate =  Calendar.getInstance().getTime();
   }


   public SystemRuntimeContext(ClipboardPage cp)
   {
      this(cp.getString("pyID"));
      source = cp;
      createDate = cp.getDate("pxCreateDateTime");
      openDate = toClipboardAPI(cp).map(ClipboardPageAPI::getDBOpenTime).orElse(null);
      tenantId = toClipboardAPI(cp).map(ClipboardPageAPI::getTenantId).orElse(null);
      automaticUpdateDisabled = cp.getBoolean("pyAutomaticUpdateDisabled");
      // The reference time is read only when the key is present; a present key whose date is null
      // still leaves it null.
      if (cp.containsKey("pyReferenceTime"))
      {
         referenceTime = Optional.ofNullable(cp.getDate("pyReferenceTime"))
                                 .map(this::dateToCalendar)
                                 .orElse(null);
      }
      // The collections are filled after this(...) has created them, so they hold the page's
      // entries in page order.
      readInitializedForSystems(cp).forEach(initializedForSystems::add);
      readApps(cp).forEach(apps::add);
      readRoles(cp).forEach(userRoles::add);
   }

   public ClipboardPage toClipboardPage(PublicAPI tools)
   {
      ClipboardPage cp = tools.createPage("System-Runtime-Context", "");
      cp.getProperty("pyID").setValue(id);
      Optional.ofNullable(createDate)
              .ifPresent(cp.getProperty("pxCreateDateTime")::setValue);
      cp.getProperty("pyAutomaticUpdateDisabled").setValue(automaticUpdateDisabled);
      cp.getProperty("pxProductVersion").setValue(CURRENT_PRODUCT_VERSION);
      toClipboardAPI(cp).ifPresent(api -> api.setTenantId(tenantId));
      toClipboardAPI(cp).ifPresent(api -> api.setDBOpenTime(openDate));
      ClipboardProperty initializedForSystemsProperty = cp.getProperty("pzInitializedForSystems");
      initializedForSystems.forEach(initializedForSystemsProperty::add);
      // The source is merged after the scalar fields are set but before the reference time and the
      // lists are written, so the steps below decide the final pyReferenceTime, pyApps and
      // pyUserRoles whatever the source held.
      Optional.ofNullable(source)
              .ifPresent(s -> cp.putAll(s, (byte) 0));
      // A null reference time removes the property, so a reference time cleared in memory does not
      // come back from the source page.
      updateReferenceTimeInClipboardPage(cp);
      ClipboardProperty appsProperty = cp.getProperty("pyApps");
      // Clearing first stops the app pages copied from the source from ending up alongside the
      // rebuilt ones; pyUserRoles is handled the same way below.
      appsProperty.clearValue();
      apps.stream().map(app -> app.toClipboardPage(tools)).forEach(appsProperty::add);
      ClipboardProperty roles = cp.getProperty("pyUserRoles");
      roles.clearValue();
      userRoles.stream().map(role->role.toClipboardPage(tools)).forEach(roles::add);

      return cp;
   }

   private void updateReferenceTimeInClipboardPage(ClipboardPage cp)
   {
      if (referenceTime == null)
      {
         cp.remove("pyReferenceTime");
      } else
      {
         cp.getProperty("pyReferenceTime").setValue(referenceTime.getTime());
      }
   }

   public String getTenantId()
   {
      // A null tenant id, as in any context built from an id alone, is reported as "shared".
      return Optional.ofNullable(tenantId).orElse("shared");
   }

   String getId()
   {
      return id;
   }

   void setId(String id)
   {
      this.id = id;
   }

   boolean isAutomaticUpdateDisabled()
   {
      return automaticUpdateDisabled;
   }

   void setAutomaticUpdateDisabled(boolean automaticUpdateDisabled)
   {
      this.automaticUpdateDisabled = automaticUpdateDisabled;
   }

   public List<SystemRuntimeContextApplication> getApps()
   {
      // Returns the live list, so changes made by callers show up in the next toClipboardPage.
      return apps;
   }

   public Calendar getCreateDateTime()
   {
      // Falls back to the database open time when no create date is set; the result is a calendar
      // in GMT.
      return dateToCalendar(createDate ==null ? openDate : createDate);
   }

   public Set<SystemRuntimeContextUserRole> getUserRoles()
   {
      return userRoles;
   }

   Set<String> getInitializedForSystems()
   {
      return initializedForSystems;
   }

   public Optional<Calendar> getReferenceTime()
   {
      return Optional.ofNullable(referenceTime);
   }

   public void setReferenceTime(Calendar referenceTime)
   {
      this.referenceTime = referenceTime;
   }

   private Calendar dateToCalendar(Date date)
   {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.setTime(date);
      return calendar;
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this)
                        .add("id", id)
                        .add("auto-update-disabled", automaticUpdateDisabled)
                        .add("systems", initializedForSystems)
                        .add("applications", apps)
                        .add("roles", userRoles)
                        .add("referenceTime", Optional.ofNullable(referenceTime).map(Calendar::getTime).orElse(null))
                        .toString();
   }

   /**
    * Each element of the pzInitializedForSystems property becomes its string value, in page order.
    */
   private static Stream<String> readInitializedForSystems(ClipboardPage src)
   {
      Iterable<ClipboardProperty> property = src.getProperty("pzInitializedForSystems");
      return StreamSupport.stream(property.spliterator(), false)
                          .map(ClipboardProperty::getStringValue);
   }

   private static Stream<SystemRuntimeContextApplication> readApps(ClipboardPage src)
   {
      Iterable<ClipboardProperty> appsProp = src.getProperty("pyApps");
      return StreamSupport.stream(appsProp.spliterator(), false)
                          .map(ClipboardProperty::getPageValue)
                          .map(SystemRuntimeContextApplication::new);
   }

   private static Stream<SystemRuntimeContextUserRole> readRoles(ClipboardPage src)
   {
      Iterable<ClipboardProperty> appsProp = src.getProperty("pyUserRoles");
      return StreamSupport.stream(appsProp.spliterator(), false)
                          .map(ClipboardProperty::getPageValue)
                          .map(SystemRuntimeContextUserRole::new);
   }


   private static Optional<ClipboardPageAPI> toClipboardAPI(ClipboardPage cp)
   {
      return SafeCast.on(ClipboardPageAPI.class)
                     .cast(cp);
   }

}
