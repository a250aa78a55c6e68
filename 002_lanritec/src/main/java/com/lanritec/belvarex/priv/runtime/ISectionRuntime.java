/*
 * Declares the section rendering contract on top of IAutoStreamRuleRuntime. It covers style string
 * getters, inspector data, begin, end and abort calls, gadget inclusion, and access to the layout,
 * control and cell runtimes.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * This is the interface for SectionRuntime
 */
public interface ISectionRuntime extends IAutoStreamRuleRuntime {

    public final static String VERSION             = ModuleVersion.register("$Id: ISectionRuntime.java 0 2019-10-10 14:59:49Z - $");

    public String getLabelStyle();

    public String getValueStyle();

    public String getSeparatorStyle();

    public String getRepeatStyle();

    public String getRepeatPageStyle();

    public String getLabelForStyle();

    public String getCustomStyle(boolean prop, String cssName, String pcssName, String style);

    public void includeExpressions();

    /**
     * The ILayoutRuntime returned here declares its own getCell and getControl, with the same
     * return types as the two getters below.
     */
    public ILayoutRuntime getLayout();

    public IControlRuntime getControl();

    public ICellRuntime getCell();

    public String getDynamicAttributes();

    public void deleteOldAdvParams(ClipboardProperty propPage);

    public String getInspectorData();

    public String getInspectorData(String appendText);

    public void beginSection(String formName, int templateMode, String ruleName);

    /**
     * The four-argument beginSection names its int parameter appName, while the three-argument
     * form names it templateMode.
     */
    public void beginSection(String action, int appName, String name, String webActionRule);

    public void endSection();

    public void abortComponent();

    public void includeGadget(String gadgetName, String style, Integer position);

    /**
     * style is second in the three-argument includeGadget but last in this one. The Integer
     * parameter admits null, unlike an int.
     */
    public void includeGadget(String gadgetName, String gadgetPosition, Integer id, String style);

    public String getSectionUniqueId();

    public boolean isCircularReferenced();

}
