package com.lanritec.platform.testautomation;

/**
 * The test automation module's service, handed out by ModulesBridge.getTestAutomation(); no caller uses a member of it yet.
 */
public interface TestAutomation
{
}
