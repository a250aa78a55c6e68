/*
 * Walks the included-application pages of a product page and, for each application, turns its
 * listed class names into one revalidate-and-save entry on the export metadata the instance holds.
 * The constructor only stores the thread, the metadata and the page. setRevalidateAndSaveMetadata
 * does all the work and adds at most one entry per application.
 */
package com.lanritec.belvarex.deploy.internal.revalidate.export;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.IExportMetadata;
import com.lanritec.belvarex.priv.rulemgmt.RevalidateAndSaveMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Records in the export metadata of a product what its import must revalidate and save: for each
 * application the product includes (pyApplicationsIncluded), the classes it lists in
 * pyRevalidateAndSaveClasses that the system defines.
 */
public class CaptureRevalidateMetadata
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(CaptureRevalidateMetadata.class);

    private final PRThread mThread;
    private final IExportMetadata mExportMetadata;
    private final ClipboardPage mProductPage;

    public CaptureRevalidateMetadata(PRThread aThread, IExportMetadata aExportMetadata, ClipboardPage aProductPage)
    {
        mThread = aThread;
        mExportMetadata = aExportMetadata;
        mProductPage = aProductPage;
    }

    public void setRevalidateAndSaveMetadata()
    {
        // A product page without pyApplicationsIncluded records nothing, and the method simply
        // returns.
        ClipboardProperty applications = mProductPage.getIfPresent("pyApplicationsIncluded");
        if (applications == null)
            return;
        // Clipboard lists are indexed from 1, so both loops run from 1 through size() inclusive.
        for (int i = 1; i <= applications.size(); i++)
        {
            ClipboardPage application = applications.getPageValue(i);
            ClipboardProperty classList = application.getIfPresent("pyRevalidateAndSaveClasses");
            // An application with no class list, or with an empty one, adds no entry, so no
            // metadata ever carries an empty class list.
            if (classList == null || classList.size() == 0)
                continue;
            List<String> classes = new ArrayList<String>();
            for (int j = 1; j <= classList.size(); j++)
            {
                String className = classList.getStringValue(j);
                // Each name is resolved through the thread's database. The stored name is the
                // definition's own getName(), not the text as listed, and an unknown name is only
                // logged.
                ClassDefinition classDef = mThread.getDatabase().getClassDef(className);
                if (classDef != null)
                    classes.add(classDef.getName());
                else
                    oLog.warnForced("Not revalidating the unknown class " + className);
            }
            // Only applications with at least one known class produce an entry. For example, a
            // list of three names where one is unknown yields an entry of two classes, with the
            // application's name and version.
            if (!classes.isEmpty())
                mExportMetadata.addRevalidateAndSaveMetadata(new RevalidateAndSaveMetadata(classes,
                        application.getString("pyApplicationName"), application.getString("pyApplicationVersion")));
        }
    }
}
