/*
 * Looks up in the database the BATCH requestor of a system and then the access group it names, and
 * keeps that access group page for later reads. read is the only way to create an instance and
 * returns empty whenever a step of that chain finds nothing. getApplication and readUserRoles read
 * the kept page, and readUserRoles opens each named role through readRole. Database failures in
 * read reach the caller, while a failure reading one role is logged and that role is skipped.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Reads the configuration that a system gives its background (BATCH) requestor: the
 * Data-Admin-Requestor of the system names its default access group, whose default application
 * and user roles seed the System Runtime Context.
 */
final class ConfigurationReader {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOGGER = new LogHelper(ConfigurationReader.class);

  /**
   * Requestor type used in the lookup key and in the log messages.
   */
  static final String REQUESTOR_TYPE = "BATCH";

  private final PublicAPI tools;

  private final ClipboardPage accessGroup;

  private ConfigurationReader(final PublicAPI tools, final ClipboardPage accessGroup) {
    this.tools = tools;
    this.accessGroup = accessGroup;
  }

  /**
   * Empty when the system has no BATCH requestor, the requestor names no default access group or
   * that access group does not exist.
   */
  static Optional<ConfigurationReader> read(final PublicAPI tools, final String systemName) throws DatabaseException {
    final StringMap requestorKeys = new HashStringMap();
    requestorKeys.putString("pxObjClass", "Data-Admin-Requestor");
    requestorKeys.putString("pySystemName", systemName);
    requestorKeys.putString("pyRequestorType", REQUESTOR_TYPE);
    // Opens by class, system name and requestor type; a null result means no such requestor
    // exists.
    final ClipboardPage requestor = tools.getDatabase().open(requestorKeys, false);
    if (requestor == null) {
      LOGGER.debug("No %s requestor defined for system %s.", REQUESTOR_TYPE, systemName);
      return Optional.empty();
    }

    // A missing or empty default access group ends the lookup without a log message, unlike the
    // other two empty cases.
    final String accessGroupName = requestor.getString("pyDefaultAccessGroup");
    if (accessGroupName == null || accessGroupName.isEmpty()) {
      return Optional.empty();
    }
    final StringMap accessGroupKeys = new HashStringMap();
    accessGroupKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
    accessGroupKeys.putString("pyAccessGroup", accessGroupName);
    final ClipboardPage accessGroup = tools.getDatabase().open(accessGroupKeys, false);
    if (accessGroup == null) {
      LOGGER.warn("Access group " + accessGroupName + " of the " + REQUESTOR_TYPE + " requestor of system " + systemName + " was not found.");
      return Optional.empty();
    }
    return Optional.of(new ConfigurationReader(tools, accessGroup));
  }

  /**
   * The access group's default application; empty when it names none.
   */
  Optional<SystemRuntimeContextApplication> getApplication() {
    final String appName = accessGroup.getString("pyDefaultAppName");
    final String appVersion = accessGroup.getString("pyDefaultAppVersion");
    // Both name and version must be non-empty, so a name without a version gives empty.
    if (appName == null || appName.isEmpty() || appVersion == null || appVersion.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(new SystemRuntimeContextApplication(appName, appVersion));
  }

  /**
   * The access group's user roles that exist as Rule-Access-Role-Name; the others are left out.
   */
  Collection<SystemRuntimeContextUserRole> readUserRoles() {
    final List<SystemRuntimeContextUserRole> roles = new ArrayList<>();
    final ClipboardProperty roleNames = accessGroup.getProperty("pyUserRoles");
    // Each element of pyUserRoles is a property holding one role name; the roles keep this order,
    // and a name listed twice is read twice.
    for (final Iterator it = roleNames.iterator(); it.hasNext(); ) {
      final String roleName = ((ClipboardProperty) it.next()).getStringValue();
      readRole(tools, roleName).ifPresent(roles::add);
    }
    return roles;
  }

  /**
   * The role of that name; empty when it does not exist or cannot be read.
   */
  static Optional<SystemRuntimeContextUserRole> readRole(final PublicAPI tools, final String roleName) {
    if (roleName == null || roleName.isEmpty()) {
      return Optional.empty();
    }
    final StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Access-Role-Name");
    keys.putString("pyAccessRole", roleName);
    try {
      // A null result maps to empty; otherwise the role page is wrapped in
      // SystemRuntimeContextUserRole.
      return Optional.ofNullable(tools.getDatabase().open(keys, false)).map(SystemRuntimeContextUserRole::new);
    } catch (final DatabaseException e) {
      LOGGER.error("Exception when reading role " + roleName, e);
      return Optional.empty();
    }
  }
}
