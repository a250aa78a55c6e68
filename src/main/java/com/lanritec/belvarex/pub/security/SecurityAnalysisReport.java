package com.lanritec.belvarex.pub.security;

/**
 * The report on one security analysis task: the settings recommended for it and the ones in
 * force. Returned by PegaSecurityTaskManager.getCurrentSecurityTaskDetails() and judged by the
 * task evaluators; no caller reads its details yet.
 */
public class SecurityAnalysisReport
{
}
