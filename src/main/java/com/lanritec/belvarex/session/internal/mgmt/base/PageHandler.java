package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PageHandler {

                public static final String VERSION = ModuleVersion.register("$Id: PageHandler.java 96379 2014-07-03 10:51:56Z UserEcho $");

                /**
                 * Add {@link PageDirEventListener} to the Page Handler list of events to call {@link PageDirEventListener#onRemove(String, ClipboardPage)}
                 * and {@link PageDirEventListener#onAdd(String, ClipboardPage)}.
                 * 
                 * @param aDirEventListener
                 */
                public void addPageDirEventListener(PageDirEventListener aDirEventListener);

                /**
                 * Remove a {@link PageDirEventListener} from the Page Handler list of events to call {@link PageDirEventListener#onRemove(String, ClipboardPage)}
                 * and {@link PageDirEventListener#onAdd(String, ClipboardPage)}. 
                 * 
                 * @param aDirEventListener
                 */
                public void removePageDirEventListener(PageDirEventListener aDirEventListener);

                /**
                 * Clears the data held by the handler.
                 */
                public void clearData();

}
