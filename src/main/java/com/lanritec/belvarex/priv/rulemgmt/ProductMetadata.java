/*
 * Holds a dependent product's name, version and object class, each checked at construction, and
 * offers no setters. The constructor also builds a NAME:VERSION key, and equals and hashCode use
 * only that key. As a result, two instances with the same name and version but different object
 * classes compare equal. The Getter annotations tag three accessors with property names.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * POJO class to hold the Product dependency metadata
 */
public class ProductMetadata implements PRWrappable
{
    public static final String VERSION = ModuleVersion.register("$Id: ProductMetadata.java 0 2019-10-10 14:59:48Z - $");

    public static final String COPYRIGHT =
            "Copyright (c) 2015  Example Software Co.";

    private static final long serialVersionUID = 55377734L;

    private String productName;

    private String productVersion;

    private String productObjClass;

    // product name and version in the format PRODUCTNAME:PRODUCTVERSION
    private String productNameAndVersion;

    public ProductMetadata(final String aProductName,
            final String aProductVersion,
            final String aProductObjClass)
    {
        // Rejects any argument that StringUtils.isBlank reports blank, with
        // IllegalArgumentException, so every constructed instance has all three fields set.
        if (StringUtils.isBlank(aProductName) || StringUtils.isBlank(aProductVersion)
                || StringUtils.isBlank(aProductObjClass))
        {
            throw new IllegalArgumentException("Product name or " + "productversion or objclass cannot be null or empty");
        }
        productName = aProductName;
        productVersion = aProductVersion;
        productObjClass = aProductObjClass;
        // Example: the name App and the version 01.01 give App:01.01. A colon inside a name is
        // accepted, so the pair a:b and c builds the same key as the pair a and b:c, and the two
        // then compare equal.
        productNameAndVersion = productName + ":" + productVersion;
    }

    @Getter(propertyName = "pyDependentProductName")
    public String getProductName()
    {
        return productName;
    }

    @Getter(propertyName = "pyDependentProductVersion")
    public String getProductVersion()
    {
        return productVersion;
    }

    @Getter(propertyName = "pyDependentObjClass")
    public String getProductObjClass()
    {
        return productObjClass;
    }

    public String getProductNameAndVersion()
    {
        return productNameAndVersion;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same single field as equals, which keeps the hash consistent with equality.
        result = prime * result + ((productNameAndVersion == null) ? 0 : productNameAndVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // This instanceof test also accepts subclasses, since the class is not final, so a
        // subclass instance with the same key compares equal.
        if (!(obj instanceof ProductMetadata))
        {
            return false;
        }
        ProductMetadata other = (ProductMetadata) obj;
        if (productNameAndVersion == null)
        {
            if (other.productNameAndVersion != null)
            {
                return false;
            }
        }
        else if (!productNameAndVersion.equals(other.productNameAndVersion))
        {
            return false;
        }
        return true;
    }
}
