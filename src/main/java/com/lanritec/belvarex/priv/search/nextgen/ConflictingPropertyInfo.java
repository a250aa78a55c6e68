package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Class ConflictingPropertyInfo. This is to encapsulate conflicting property info during Mapping fix
 */
public class ConflictingPropertyInfo {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Declared but not used by any code in this class.
     */
    private static final LogHelper oLog = new LogHelper(ConflictingPropertyInfo.class);

    /** The property name. */
    private String propertyName;

    /** The property type. */
    private String propertyType;

    /** The applies to class. */
    private String appliesToClass;

    /** The page class. */
    private String pageClass;

    /** The property mode. */
    private String propertyMode;

    /** The type less. */
    private boolean typeLess;

    /** The property path. */
    private String propertyPath;

    /**
     * Instantiates a new conflicting property info.
     *
     * @param propertyName the property name
     * @param propertyType the property type
     * @param propertyMode the property mode
     * @param pageClass the page class
     * @param appliesToClass the applies to class
     */
    public ConflictingPropertyInfo(String propertyName, String propertyType, String propertyMode,
            String pageClass, String appliesToClass) {
        // Every field except typeLess is taken from the arguments; typeLess starts false.
        super();
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.propertyMode = propertyMode;
        // The parameter order is pageClass then appliesToClass, while the fields are assigned in
        // the opposite order; check argument order at call sites.
        this.appliesToClass = appliesToClass;
        this.pageClass = pageClass;
        this.typeLess = false;
        // The path starts equal to the bare name and stays that way until setPropertyPath is
        // called.
        this.propertyPath = propertyName;
    }

    /**
     * Gets the property name.
     *
     * @return the property name
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Gets the property type.
     *
     * @return the property type
     */
    public String getPropertyType() {
        return propertyType;
    }

    /**
     * Gets the property mode.
     *
     * @return the property mode
     */
    public String getPropertyMode() {
        return propertyMode;
    }

    /**
     * Gets the applies to class.
     *
     * @return the applies to class
     */
    public String getAppliesToClass() {
        return appliesToClass;
    }

    /**
     * Gets the page class.
     *
     * @return the page class
     */
    public String getPageClass() {
        return pageClass;
    }

    /**
     * Checks if is type less.
     *
     * @return true, if is type less
     */
    public boolean isTypeLess() {
        return typeLess;
    }

    /**
     * Gets the property path.
     *
     * @return the property path
     */
    public String getPropertyPath() {
        return propertyPath;
    }

    /**
     * Sets the type less.
     *
     * @param isTypeLess the new type less
     */
    public void setTypeLess(boolean isTypeLess) {
        // Only this setter and setPropertyPath change the object after construction.
        this.typeLess = isTypeLess;
    }

    /**
     * Sets the property path.
     *
     * @param propertyPath the new property path
     */
    public void setPropertyPath(String propertyPath) {
        // No check is made here, so null or empty values are stored as given.
        this.propertyPath = propertyPath;
    }

    /**
     * Lists every field, so keep it in step when fields are added.
     */
    @Override
    public String toString() {
        return "ConflictingPropertyInfo [propertyName=" + this.propertyName + ", propertyType=" + this.propertyType
               + ", appliesToClass=" + this.appliesToClass + ", pageClass=" + this.pageClass + ", propertyMode="
               + this.propertyMode + ", typeLess=" + this.typeLess + ", propertyPath=" + this.propertyPath + "]";
    }

}
