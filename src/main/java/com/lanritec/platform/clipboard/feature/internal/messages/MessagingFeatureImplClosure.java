/*
 * Gives MessagesPropertyVisitor the handler that MessagingFeatureImpl uses to fill a map with the
 * messages of nested properties. For each property the visitor reports, it takes a key from the
 * property's ancestor link. It then stores either the joined message string under that key or,
 * when page messages are asked separately and handles are not, each evaluated message under the
 * key combined with its index. The map belongs to the caller, and entries with the same key
 * overwrite one another.
 */
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Puts the messages of a property below the one asked into the messages map of
 * {@link MessagingFeatureImpl#getMessagesMap(boolean, boolean)}, keyed as that property's own:
 * by entry handle or by reference from the top level page, the messages one entry each (reference
 * and index) when page messages are asked separately.
 */
class MessagingFeatureImplClosure implements MessagesPropertyVisitor.MessageHandler
{
  private final MessagingFeatureImpl mFeature;

  private final boolean mReturnEntryHandles;

  private final boolean mSeparatePageMessages;

  private final Map mMessagesMap;

  MessagingFeatureImplClosure(MessagingFeatureImpl aFeature, boolean aReturnEntryHandles, boolean aSeparatePageMessages, Map aMessagesMap)
  {
    mFeature = aFeature;
    mReturnEntryHandles = aReturnEntryHandles;
    mSeparatePageMessages = aSeparatePageMessages;
    mMessagesMap = aMessagesMap;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void handle(PropertyInternal aProperty, List<String[]> aMessages)
  {
    AncestorLinkFeature link = (AncestorLinkFeature) aProperty.getFeature(Feature.ANCESTORLINK);
    // Expects the property to carry an ANCESTORLINK feature; the reference is taken from the top
    // level page, not from the page being visited.
    String ref = mReturnEntryHandles ? link.getEntryHandle() : link.getReference(link.getTopLevelPage());
    MessagingFeatureImpl messaging = new MessagingFeatureImpl(aProperty, mFeature.mClipboardUtility);
    // Separate entries are made only for references; with entry handles the joined string is
    // always stored.
    if (mSeparatePageMessages && !mReturnEntryHandles)
    {
      int idx = 0;
      for (String message : messaging.getMessages())
      {
        // The key combines the reference and the running index through StringUtils.concat, so a
        // property's second message is stored under index 1.
        mMessagesMap.put(StringUtils.concat(0, ref, idx), evaluate(message));
        idx++;
      }
    }
    else
    {
      mMessagesMap.put(ref, messaging.getMessagesAsAString());
    }
  }

  /**
   * One message through the message evaluator, as the property's own separate messages are.
   */
  private String evaluate(String aMessage)
  {
    // Without a clipboard utility the message is stored as it is.
    return mFeature.mClipboardUtility != null ? mFeature.mClipboardUtility.messageListToString(Collections.singletonList(aMessage), true) : aMessage;
  }
}
