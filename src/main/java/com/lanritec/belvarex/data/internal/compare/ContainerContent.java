package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.Difference;

/**
 * This interface represents a property or sub-page within a clipboard property page.  This is for use when doing a
 * recursive compare to see the changes within the page.
 */
public interface ContainerContent 
{
    String VERSION = ModuleVersion.register("$Id: ContainerContent.java 164423 2015-11-19 19:59:47Z AlexMorgan $");
    /**
     * Get the wrapped property reference.
     * @return  The path reference, such as .pyName or (1).addressList()10.
     */
    String getReference();

    /**
     * The name of this doc reference.  Much the same as reference, but excludes the subscripts of the index.  Used for
     * matching.
     *
     * @return  The path reference.
     */
    String getName();

    /**
     * The hashcode takes into account the contents.  It is used for potential content matching.
     *
     * @return  The hash code.
     */
    @Override
    int hashCode();


    /**
     * Compare the contents and provide the closeness of these files.
     *   0.1 represents that these are only mildly related, whereas 0.90 or so shows that they are nearly the same.
     *
     * @param aDoc        The compared doc
     * @return      The likelyness of a match.
     */
     float caluculateContentDifference( ContainerContent aDoc );

    Difference generateInsert();

    Difference generateRemove();

    /**
     * Caller and argument are compared as previous and current, in that order.
     */
    Difference generateChangeAgainst( ContainerContent aDoc );

    String getLabel();
}
