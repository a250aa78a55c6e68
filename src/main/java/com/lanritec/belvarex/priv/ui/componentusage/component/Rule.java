package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule subclasses determine details about the keyed UI Category Rules that
 * are used by the layout rules that are used by the UI component instances
 * found in the application.
 *
 * This scanner is coded to look at certain layout instance attributes to
 * determine if a feature appears to be used or not.
 *
 */
public class Rule extends BaseProcessor {
    /** Version if specified */
    public static final String VERSION = ModuleVersion
            .register("$Id: Rule.java 0 2019-10-10 14:59:51Z - $");
    static final LogHelper oLog = new LogHelper(Rule.class);

    public Rule() {
        // is completely unuseable
        super("dummy",null);
    }

    /**
     * Only this constructor creates the feature map; instances from the no-argument constructor
     * have none.
     */
    public Rule(String name) {
        super(name,ComponentStore.ComponentCategory.RULE);

        this.usedFeatures = new HashMap<String, Integer>(1);
    }

    @Override
    public boolean isRule() {
        return true;
    }

    @Override
    public Map<String, Integer> getFeatures() {
        return this.usedFeatures;
    }

    /**
     * Note that in this case, the "used" value is not essential, but we
     * keep track of it. We increment it here, and *Clear* the features in
     * the reset().
     * 
     */
    @Override
    public String setUsed(ClipboardPage model)  {
        // A null model is only tolerated in this log line. Subclasses that override
        // getFeaturesFromModel dereference it.
        oLog.info("Rule.setUsed(" + (model!=null?model.getReference():"") +")");
        super.setUsed();
        String format = null;

        incrementFeatureCount(getFeaturesFromModel(model));

        oLog.info(id() + "Rule.setUsed() ... done.  uses=" + getUsedCount());
        return format;
    }

    @Override
    public void reset() {
        super.reset();
        usedFeaturesClear();
    }

    protected List<String> getFeaturesFromModel(ClipboardPage model) {
        return null;
    }

    /**
     * Class that determines component and format used in model, and updates component
     * store to indicate that they are used
     */
    public class Flow extends Rule {

        public Flow() {
            super("Flow");

            /** List expected features. */
            this.usedFeatures.put("screenflow", 0);
        }

        /**
         * Examine other relevant fields in rule and supporting page to capture
         * and return values for the features that are used.
         * 
         */
        @Override
        public List<String> getFeaturesFromModel(ClipboardPage model) {
            // The match is case-sensitive: only the exact category "ScreenFlow" marks the flow as
            // a screen flow.
            List<String> feature = new ArrayList<String>(1);

            if ("ScreenFlow".equals(model.getStringIfPresent("pyCategory"))) {
                feature.add("screenflow");
            }

            return feature;
        }

    }

    public class Harness extends Rule {

        public Harness() {
            super("Harness");

            /** List expected features. */
            this.usedFeatures.put("expressions", 0);
            this.usedFeatures.put("clientvalidation", 0);
            this.usedFeatures.put("localize", 0);
            this.usedFeatures.put("buttonarea", 0);
            this.usedFeatures.put("containericons", 0);
            this.usedFeatures.put("workarea", 0);

        }

        /**
         * Examine other relevant fields in rule and supporting page to capture
         * and return values for the features that are used.
         * 
         */
        @Override
        public List<String> getFeaturesFromModel(ClipboardPage model) {
            // Reads pzInsKey from the top-level page for logging only.
            oLog.debug("Harness.getFeaturesFromModel(" + model.getReference() + ") from rule " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
            List<String> feature = new ArrayList<String>(6);

            if (model.getBoolean("pyClientValidation"))        feature.add("clientvalidation");
            if (model.getBoolean("pyExpressionCalculation"))   feature.add("expressions");
            if (model.getBoolean("pyLocalized"))               feature.add("localize");
            if (model.getBoolean("pyShowContainerIcons")) 	 feature.add("containericons");
            // workarea comes from pyCategory "pageview", while buttonarea comes from pyLayoutType
            // "harness".
            if ("pageview".equals(model.getStringIfPresent("pyCategory"))) feature.add("workarea");

            String layoutType = model.getStringIfPresent("pyLayoutType");
            if ("harness".equals(layoutType)) feature.add("buttonarea");

            return feature;
        }

        /**
         * Reports Modaldialog unless pyIgnoreDirty is set, and adds Screenlayout for portal
         * harnesses. Returns null when neither applies.
         */
        @Override
        public List<String> additionalComponents(ClipboardPage model) {
            oLog.debug("Harness().additionalComponents(" + model.getReference() +")");

            /** Check if we should report additional sub-component usage. */
            ArrayList<String> addnCmpnts = null;
            if (!model.getBoolean("pyIgnoreDirty")) {
                addnCmpnts = new ArrayList<String>(
                        Arrays.asList(new String[]{"Modaldialog:layout"}));
            }

            String layoutType = model.getStringIfPresent("pyLayoutType");
            if ("portal".equals(layoutType)) {
                // The list may still be null here when pyIgnoreDirty is set, so it is created
                // before the add.
                if (addnCmpnts==null) {
                  addnCmpnts = new ArrayList<String>(1);
                }
                addnCmpnts.add("Screenlayout:layout");
            }

            return addnCmpnts;
        }

    }

}
