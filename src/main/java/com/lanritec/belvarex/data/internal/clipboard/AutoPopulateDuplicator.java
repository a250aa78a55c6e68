/*
 * Contract for collecting deferred page-copy requests and running them later: addCopyOperation
 * records the target page, source property and copy options, and execute performs the recorded
 * copies.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;

public interface AutoPopulateDuplicator
{

   void execute();

   void addCopyOperation(ClipboardPageImpl        aTargetPage,
         ClipboardPropertyAPI aSourceProperty,
         boolean              aAvoidChangeTracking,
         ClipboardPageBase    pagePassedDownForDuplication,
         ReferencePropertyDuplicator referencePropertyDuplicator,
         ClipboardObject prospectiveParent );

}
