package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Report (report definition, report set, report browser) subclasses determine 
 * details for each of the report types supported by Pega Platform.
 * <p>
 * Any type of component of a report is represented by this class.
 */
public class ReportItemComponent extends BaseProcessor {
    /** Version if specified */
    public static final String VERSION = ModuleVersion
            .register("$Id: ReportItemComponent.java 0 2019-10-10 14:59:51Z - $");
    static final LogHelper oLog = new LogHelper(ReportItemComponent.class);

    /**
     * Normal constructor. Copies the id and UI component definition keys of
     * the given store component.
     * 
     * @param storeComponent - the component whose id and definition keys are used
     */
    public ReportItemComponent(IComponent storeComponent) {
        // Takes its id and UI component definition keys from the given component, and records
        // usage under the report category.
        super(storeComponent.id(),ComponentStore.ComponentCategory.REPORT);

        setUICmpntDefKeys(
        		storeComponent.uiComponentDefinitionPyCategory(),
        		storeComponent.uiComponentDefinitionPyPurpose(),
        		storeComponent.uiComponentDefinitionPxInsName(), 
        		storeComponent.uiComponentDefinitionPzInsKey()); 

        this.cssFormats = new HashSet<String>(1);
    }

    @Override
    public Set<String> getCSSFormats() {
        return this.cssFormats;
    }

    /**
     * Always counts one use. Only a non-null, non-empty format is added to the formats.
     */
    public void setUsed(String format) {
        oLog.info("setUsed(" + format + ")");

        super.setUsed();
     
        // If a format is defined, keep track of it
        if (format!=null && format.length()!=0) {
            this.cssFormats.add(format);
        }
    }
}
