package com.lanritec.belvarex.monitor.internal.observability.pojo;

/**
 * Why a requestor was passivated; usage metrics report the constant's name.
 */
public enum PassivationReason
{
  /** The requestor was removed (deleted), not kept for later activation. */
  REMOVAL,
  /** Passivation was asked for on demand (pxOnDemandPassivation). */
  REQUEST,
  /** The requestor was passivated after a time without activity. */
  INACTIVITY
}
