/*
 * Command kinds; a store keeps at most one command of each kind.
 */
package com.lanritec.platform.web.session.requestor;

public enum CommandType
{
  THREAD_SPECIALIZATION, REQUESTOR_SPECIALIZATION;
}
