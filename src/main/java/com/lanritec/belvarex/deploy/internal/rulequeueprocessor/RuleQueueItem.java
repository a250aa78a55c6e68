package com.lanritec.belvarex.deploy.internal.rulequeueprocessor;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/** 
 * Base class for all rule queue items. Handles low level persistence methods for saving/reading/deleting
 * from the database. Also handles ID assignment.
 * 
 *
 */
public abstract class RuleQueueItem
{

    private static final String ID_PREFIX = "RULEQUEUEITEM"; //RuleQueueItemNode IDs
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClipboardPage page;
    
    /**
     * Creates a new item with a fresh database-generated ID; needs a database on the current
     * thread's context.
     */
    public RuleQueueItem() throws DatabaseException
    {
        page = ClipboardPageFactory.acquire();
        Database db = ThreadContainer.get().getDatabase();
        // IDs are drawn with the RULEQUEUEITEM prefix so every queued item gets a distinct key.
        page.putString("pyItemId", db.getDataUniqueID("", ID_PREFIX, "")); // assign ID
        // Calls an abstract method during construction, so subclass fields are not yet set when
        // getPxObjClass runs.
        page.putString("pxObjClass", getPxObjClass()); 
    }
    
    /**
     * constructor for reading from the database
     * @param page
     */
    public RuleQueueItem(ClipboardPage page)
    {
        // Wraps an existing page as-is; pyItemId and pxObjClass are expected to be on it already.
        this.page = page;
    }
    
    /**
     * save the object properties on the page for saving to the db
     * @param page
     */
    protected abstract void saveFieldsToPage(ClipboardPage page);
    
    protected abstract String getPxObjClass();
    
    /**
     * Called by RuleQueueProcessor, this is where the specific processing is performed
     * @param thread
     * @throws PRException
     */
    protected abstract void dispatch(PRThread thread) throws PRException;
    
    
    public String getID()
    {
        return page.getString("pyItemId");
    }
    
    ClipboardPage getPage() 
    {
        return page;
    }
    
    public void save(PRThread thread) throws PRException
    {
        // Subclass fields are copied onto the page first, so the stored record reflects current
        // object state.
        saveFieldsToPage(page);
        Database db = thread.getDatabase();
        db.save(page, false,false);
    }
    
    public void delete(PRThread thread) throws DatabaseException 
    {
        Database db = thread.getDatabase();
        db.delete(page, false);
    }

    
    
    
}
