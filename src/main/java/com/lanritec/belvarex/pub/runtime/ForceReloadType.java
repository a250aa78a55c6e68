package com.lanritec.belvarex.pub.runtime;

/**
 * What a forced reload of a UI component asks for, as reported by
 * {@link IUIComponent#getForceReloadType()}. There is one kind per reload form of
 * {@link IUIComponent}: {@link IUIComponent#forceReload()},
 * {@link IUIComponent#forceReload(com.lanritec.belvarex.pub.util.StringMap)} and
 * {@link IUIComponent#forceReloadChildren(com.lanritec.belvarex.pub.util.StringMap)}; the
 * criteria of the last two are read through {@link IUIComponent#getForceReloadCriteria()}.
 */
public enum ForceReloadType
{
  /** The component itself is reloaded unconditionally. */
  SELF,

  /** The component itself is reloaded when the reload criteria match. */
  SELF_WITH_CRITERIA,

  /** The child components that match the reload criteria are reloaded. */
  CHILDREN;
}
