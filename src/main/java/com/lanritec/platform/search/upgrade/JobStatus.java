/*
 * The five states in which a job's status is reported, including UNKNOWN.
 */
package com.lanritec.platform.search.upgrade;

public enum JobStatus
{
  READY_TO_START, STOPPED, FINISHED, RUNNING, UNKNOWN
}
