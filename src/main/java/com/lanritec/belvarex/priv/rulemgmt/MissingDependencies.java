/*
 * Holds the product and hotfix dependencies found missing, together with an archive version and a
 * flag saying whether that version differs from the system's, and renders them as text. Both list
 * getters return Collections.emptyList() whenever EmptyUtils.isNull reports the field null.
 * toString joins a product section and a hotfix section, each added only when its has method is
 * true. The hotfix section ends with a note when the version flag is set. All state comes from
 * setters, so whatever has been set before toString runs decides the output.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * POJO class to hold the Product and Hotfix dependencies which are missing on the system
 */
public final class MissingDependencies implements Serializable
{
    public static final String VERSION = ModuleVersion
            .register("$Id: MissingDependencies.java 0 2019-10-10 14:59:48Z - $");

    /**
     * MISSING_DEPS_NON_FATAL ends with a newline, and MISSING_DEPS_FATAL starts and ends with one.
     */
    public static final String MISSING_DEPS_NON_FATAL =
            "The rules imported might not work " + "properly because of the following missing dependencies \n";

    public static final String MISSING_DEPS_FATAL =
            "\n" + "Stopping the archive import process due to missing dependencies. The best practice is to "
                    + "import the following missing dependencies and then import the archive. If you do not "
                    + "import the missing dependencies, the rules being imported may not work correctly.\n";

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize
     * into this class.
     */
    private static final long serialVersionUID = -1954467315980961482L;

    /**
     * Null until set. The setter stores the caller's list reference itself, so later changes to
     * that list show up here.
     */
    private List<ProductMetadata> missingProductDependencies;

    private List<HFixMetadata> missingHotfixDependencies;

    /**
     * Starts false, so the note about another version appears only after the setter turns it on.
     */
    private boolean isArchiveVersionDifferentFromSystemVersion = false;

    private String archiveVersion;

    public List<ProductMetadata> getMissingProductDependencies()
    {
        // Collections.emptyList() is immutable, so callers must not add to the result; a non-null
        // field is returned itself, not a copy.
        if (EmptyUtils.isNull(missingProductDependencies))
        {
            return Collections.emptyList();
        }
        return missingProductDependencies;
    }

    public void setMissingProductDependencies(List<ProductMetadata> missingProductDependencies)
    {
        this.missingProductDependencies = missingProductDependencies;
    }

    public List<HFixMetadata> getMissingHotfixDependencies()
    {
        if (EmptyUtils.isNull(missingHotfixDependencies))
        {
            return Collections.emptyList();
        }
        return missingHotfixDependencies;
    }

    public void setMissingHotfixDependencies(List<HFixMetadata> missingHotfixDependencies)
    {
        this.missingHotfixDependencies = missingHotfixDependencies;
    }

    public boolean hasProductDependencies()
    {
        // Checks the raw field rather than the getter, and is negated so that it reports true only
        // when EmptyUtils.isNullOrEmpty does not.
        return !EmptyUtils.isNullOrEmpty(missingProductDependencies);
    }

    public boolean hasHotfixDependencies()
    {
        return !EmptyUtils.isNullOrEmpty(missingHotfixDependencies);
    }

    public boolean hasDependencies()
    {
        return hasProductDependencies() || hasHotfixDependencies();
    }

    public boolean isArchiveVersionDifferentFromSystemVersion()
    {
        return isArchiveVersionDifferentFromSystemVersion;
    }

    public void setArchiveVersionDifferentFromSystemVersion(boolean isArchiveVersionDifferentFromSystemVersion)
    {
        this.isArchiveVersionDifferentFromSystemVersion = isArchiveVersionDifferentFromSystemVersion;
    }

    public String getArchiveVersion()
    {
        return archiveVersion;
    }

    public void setArchiveVersion(String archiveVersion)
    {
        this.archiveVersion = archiveVersion;
    }

    @Override
    public String toString()
    {
        // Each builder taken from StringBuilderFactory.acquire is handed back through
        // exchangeForString and not used afterwards, here and in both helpers. With no
        // dependencies, neither section is appended and the builder stays empty.
        final StringBuilder buffer = StringBuilderFactory.acquire();
        if (hasProductDependencies())
        {
            buffer.append(generateMissingProductDependenciesString());
        }

        if (hasHotfixDependencies())
        {
            buffer.append(generateMissingHotfixDependenciesString());
        }
        return StringBuilderFactory.exchangeForString(buffer);
    }

    private String generateMissingProductDependenciesString()
    {
        final List<ProductMetadata> missingProductDependencies = getMissingProductDependencies();
        final StringBuilder missingDependencies = StringBuilderFactory.acquire();
        missingDependencies.append("MISSING PRODUCT DEPENDENCIES: \n");
        for (final ProductMetadata missingDependency : missingProductDependencies)
        {
            // Example: for a product key P:1, %8s right-aligns the dash in 8 columns, giving seven
            // spaces and a dash. A space follows, then %-9s pads P:1 with six trailing spaces,
            // then a newline.
            missingDependencies.append(String.format("%8s %-9s\n", "-", missingDependency.getProductNameAndVersion()));
        }
        return StringBuilderFactory.exchangeForString(missingDependencies);
    }

    private String generateMissingHotfixDependenciesString()
    {
        final List<HFixMetadata> missingHotfixDependencies = getMissingHotfixDependencies();
        final StringBuilder missingDependencies = StringBuilderFactory.acquire();
        missingDependencies.append("MISSING HOTFIX DEPENDENCIES: \n");
        for (final HFixMetadata hFixMetadata : missingHotfixDependencies)
        {
            missingDependencies.append(String.format("%8s %-9s\n", "-", hFixMetadata.getHotFixId()));
        }

        // If the archive was built for a different version, note that the listed hotfixes
        // apply to that version.
        if (hasHotfixDependencies() && isArchiveVersionDifferentFromSystemVersion())
        {
            // Added once, after all hotfix lines. If setArchiveVersion was never called, string
            // concatenation renders the version as the text null.
            missingDependencies
                    .append("The listed hotfixes apply to Pega " + getArchiveVersion()
                            + ". Because this "
                            + "archive is built on another version of the Pega 7 Platform, ignore these "
                            + "missing dependencies.\n");
        }

        return StringBuilderFactory.exchangeForString(missingDependencies);
    }
}
