/*
 * Wraps a role page, keeping its pyAccessRole string as the role name and the page itself as the
 * source for later copies. Equality and hashing use only that name, so roles built from different
 * pages with the same name are interchangeable in sets and maps.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Objects;

public class SystemRuntimeContextUserRole {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String roleName;

  private final ClipboardPage source;

  public SystemRuntimeContextUserRole(final ClipboardPage rolePage) {
    this.source = Objects.requireNonNull(rolePage);
    // The name is read once, so later changes to the source page's pyAccessRole do not change
    // getName, equals or hashCode.
    this.roleName = rolePage.getString("pyAccessRole");
  }

  public String getName() {
    return this.roleName;
  }

  public ClipboardPage toClipboardPage(final PublicAPI tools) {
    // Builds a fresh page, sets pyAccessRole from the captured name, then copies the source page's
    // contents into it with putAll.
    final ClipboardPage page = tools.createPage("Rule-Access-Role-Name", "");

    page.getProperty("pyAccessRole").setValue(this.roleName);
    page.putAll(this.source, (byte) 0);

    return page;
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final SystemRuntimeContextUserRole userRole = (SystemRuntimeContextUserRole) o;
    return Objects.equals(getName(), userRole.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName());
  }
}
