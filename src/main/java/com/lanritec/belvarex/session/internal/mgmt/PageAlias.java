/*
 * A plain holder of two package-visible fields, which its users read and write directly, without
 * accessors.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A page alias as it stood before Executable.setPageAlias changed it: the alias name and the
 * page it named, for resetPageAlias to put back.
 */
final class PageAlias
{
  String mName;
  ClipboardPage mPage;
}
