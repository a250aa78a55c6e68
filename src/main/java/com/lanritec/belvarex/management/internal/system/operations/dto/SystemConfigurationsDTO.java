/*
 * Carries one configuration setting of one node as plain serializable fields. The constructor
 * fills them once, and after that they are only read through getters. The configuration job builds
 * one per setting, and the JSON jobs read them back to render the setting's name, value, source
 * and per-source values.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One configuration setting of a node as the configuration job reports it: its name, the value in
 * force, the source that value comes from, the value each source gives, and the node.
 */
public class SystemConfigurationsDTO implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    private String settingName;
    private String settingValue;
    private String settingSource;
    /**
     * Keeps insertion order, so the per-source values stay in the order of the map handed to the
     * constructor. It starts empty, so getSettingSources never returns null.
     */
    private Map<String, String> settingSources = new LinkedHashMap<>();
    private String nodeId;

    public SystemConfigurationsDTO(String aSettingName, String aSettingValue, String aSettingSource,
                                   Map<String, String> aSettingSources, String aNodeId)
    {
        settingName = aSettingName;
        settingValue = aSettingValue;
        settingSource = aSettingSource;
        // A null sources map leaves this map empty instead of failing. Otherwise the entries are
        // copied in, so later changes to the caller's map do not show here.
        if (aSettingSources != null)
        {
            settingSources.putAll(aSettingSources);
        }
        nodeId = aNodeId;
    }

    public String getSettingName()
    {
        return settingName;
    }

    public String getSettingValue()
    {
        return settingValue;
    }

    public String getSettingSource()
    {
        return settingSource;
    }

    /**
     * Returns the internal map itself, not a copy, so a caller that modifies it changes this
     * object.
     */
    public Map<String, String> getSettingSources()
    {
        return settingSources;
    }

    public String getNodeId()
    {
        return nodeId;
    }
}
