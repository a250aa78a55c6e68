package com.lanritec.platform.integrationengine.automation;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class defines available Automation proxies.
 * Platform automation proxies are defined as enum types which implement the interface IAutomation.
 * Each proxy is defined as a group of actions or an action to perform, e.g., EMAIL includes SEND_EMAIL, GET_EMAIL_STATUS, etc.
 */
public class AutomationResource {
    public static final String VERSION = ModuleVersion.register("$Id: AutomationResource.java 0 2019-10-10 14:59:57Z - $");

    /**
     * Each constant is one email action a proxy can execute; adding an action means adding a
     * constant here.
     */
    public static enum EMAIL implements IAutomation {
        CREATE_EMAIL, SEND_EMAIL, GET_EMAIL_STATUS, READ_EMAIL; 
    }

    /**
     * The automations of UI components: create a component's schema, synchronise a component,
     * get a component's definition.
     */
    public static enum COMPONENT implements IAutomation {
        CREATE_SCHEMA, SYNC_COMPONENT, GET_COMPONENT_DEFINITION;
    }

    /**
     * The automations of pages: show a page.
     */
    public static enum PAGE implements IAutomation {
        SHOW_PAGE;
    }
}
