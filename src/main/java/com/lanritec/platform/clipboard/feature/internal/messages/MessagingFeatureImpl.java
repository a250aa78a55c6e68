package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.feature.StacklessUnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Properties including UnsupportedFeature invalidate messages in property hierarchy
 */
public class MessagingFeatureImpl implements MessagingFeature {

  private final static String VERSION = ModuleVersion.register("$Id:$");

  final PropertyInternal mProperty;
  final ClipboardUtilities.StaticI mClipboardUtility;

  public MessagingFeatureImpl(PropertyInternal aProperty, ClipboardUtilities.StaticI aClipboardUtility) {
    this.mProperty = aProperty;
    this.mClipboardUtility = aClipboardUtility;
  }

  /**
   * Add a message to the internal message list.
   * This method does not add the message to any message list attached to the 
   * receiver's parent properties. This functionality is performed by the 
   * {@link #getMessagesMap(boolean, boolean)} method, which looks at the list of messages attached to a property, 
   * and propagates them to its parents using parent relationships.
   * @param aSourceID - The source of the message (for example, a string identifying the rule
   *      that added the message)
   * @param aMsgDesc - message to be added to the list.
   * @return true when the message was added to the list.
   * @exception InvalidParameterException is thrown if aMsgDesc is null
   */
  @Override
  public boolean addMessage(final String aSourceID, final String aMsgDesc) {
    return addMessage(aSourceID, aMsgDesc, null, null, null);
  }

  /**
   * Clears the internal message list associated with the Receiver
   */
  @Override
  public void clearMessages() {
    List<String[]> messages = getMessagesList();
    if (null != messages) {
      messages.clear();
    }
  }

  /**
   * <p>
   * Gets the list of messages added to this properties message list.
   * </p>
   *
   * @return A list of the messages added to this properties message list.
   */
  @Override
  public List<String> getMessages() {
    List<String[]> messages = getMessagesList();
    if (messages == null) {
      return Collections.emptyList();
    }
    List<String> messList = new LinkedList<String>();
    for (String[] mess : messages) {
      messList.add(mess[1]);
    }

    return messList;
  }

  /**
   * Checks whether this property has messages of its own in its list.
   *
   * @return boolean to indicate there are messages attached to this property
   */
  @Override
  public boolean hasMessages() {
    return hasMessages(false);
  }

  /**
   * Add a message to the internal message list.
   * This method does not add the message to any message list attached to the 
   * receiver's parent properties. This functionality is performed by the 
   * getMessagesMap method, which looks at the list of messages attached to a property, 
   * and propagates them to its parents using parent relationships.
   * The stored message is prefixed with the class and property name (or the class name)
   * and postfixed with the instance key when one is given.
   * @param aSourceID - The source of the message (for example, a string identifying the rule
   *      that added the message)
   * @param aMsgDescr - message to be added to the list.
   * @param aPropName - name of the property the message refers to, may be null
   * @param aPzInsKey - instance key appended to the message, may be null
   * @param aClassName - class name used as message prefix, may be null
   * @return true when the message was added to the list.
   * @exception InvalidParameterException is thrown if aMsgDescr is null
   */
  public boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aPzInsKey, String aClassName) {

    // A null description is rejected before the list is created, so a failed call never attaches
    // an empty message list to the runtime tree.
    if (aMsgDescr == null) {
      throw new InvalidParameterException("aMsgDescr", this.getClass().getName(), "addMessage(String)", "cannot be null.");
    }

    // Passing true creates and registers the list in the runtime tree when none exists yet, so the
    // add below never sees null.
    List<String[]> messages = getMessagesList(true);

    // If aMessage contains a leading "(...)" this is the "prompt" and we need
    // to strip it off here.
    // format looks like this:
    //    (prompt)message desc
    StringBuilder msg = StringBuilderFactory.acquire();

    // With a property name the message becomes tab, "[Class.Prop]", then the text, e.g.
    // "\t[Work.Name]is required"; a null class name is appended as "null".
    if (aPropName != null && aPropName.length() != 0) {
      msg.append('\t').
          append('[').append(aClassName).append('.').append(aPropName).append(']').append(aMsgDescr);
    }
    else {
      String msgg = aMsgDescr;
      // A leading "(prompt)" is replaced by "(ClassName)": "(x)bad value" with class "Work"
      // becomes "(Work)bad value". Without a ')' indexOf gives -1, so the index is 0 and the whole
      // text is kept.
      if (aMsgDescr.startsWith("(") && aClassName != null) {
        int msgStringIdx = aMsgDescr.indexOf(")") + 1;
        msgg = aMsgDescr.substring(msgStringIdx);
        msg.append("(").append(aClassName).append(")");
      }
      else if (!StringUtils.isBlank(aClassName)){
        msg.append("(").append(aClassName).append(")");
      }
      msg.append(msgg);
    }

    // The instance key follows a '|', e.g. "(Work)bad value|KEY-1".
    if (aPzInsKey != null && aPzInsKey.length() > 0) {
      msg.append('|').append(aPzInsKey);
    }

    // Each entry is {source, text}; getMessages reads index 1.
    messages.add(new String[]{aSourceID, StringBuilderFactory.exchangeForString(msg)});

    return true;
  }

  public Map getMessagesMap(final boolean returnEntryHandles, final boolean separatePageMessages)
      throws UnsupportedFeatureException {

    final HashMap msgsMap = new HashMap();
    String objectMsgs = getMessagesAsAString();

    // This property's own messages are keyed by its reference, or by "" when it has no parent.
    if (objectMsgs.length() > 0) {
      String thisRef = "";
      AncestorLinkFeature feature = (AncestorLinkFeature) mProperty.getFeature(Feature.ANCESTORLINK);

      Property parent = feature.getParentProperty();
      if (parent != null) {
        if (returnEntryHandles) {
          thisRef = feature.getEntryHandle();
        }
        else {
          thisRef = feature.getReference(feature.getTopLevelPage());
        }
      }

      // Separate entries are only made for references, not entry handles; each message is
      // evaluated on its own under key reference+index, e.g. "ref0", "ref1".
      if (separatePageMessages && !returnEntryHandles) {
        List l = getMessages();
        List tempList = new ArrayList(1);
        Iterator<String> li = l.iterator();
        int idx = 0;
        while (li.hasNext()) {
          String message = li.next();
          tempList.add(message);
          String processedMessage = getMessageStringFromListUsingMessageEvaluator(tempList);
          msgsMap.put(StringUtils.concat(0, thisRef, idx), processedMessage);
          tempList.clear();
          idx++;
        }
      }
      else {
        msgsMap.put(thisRef, objectMsgs);
      }
    }

    // The visitor adds the messages of descendant properties into the same map.
    mProperty.accept(new MessagesPropertyVisitor(mProperty,
        new MessagingFeatureImplClosure(this, returnEntryHandles, separatePageMessages, msgsMap)));

    // An empty result is reported as null, never as an empty map.
    if (msgsMap.isEmpty()) {
      return null;
    }
    else {
      return msgsMap;
    }
  }

  /**
   * Get all messages for this object as a String.
   * @return messages as a single string.
   */
  String getMessagesAsAString() {
    return getMessageStringFromListUsingMessageEvaluator(getMessages());
  }

  /**
   * Gets the raw message list from the internal runtime tree.
   * @return - raw messages as a list of function source and descriptions.
   */
  @Override
  public List<String[]> getMessagesList() {
    return getMessagesList(false);
  }

  private List<String[]> getMessagesList(boolean aForMutation) {
    FeatureDataTree rTree = mProperty.getRuntimeTree();

    List<String[]> messages = (List<String[]>) (rTree.getNodeInfo()).getFeatureData(Feature.MESSAGES);

    // Reads never create the list; only mutating callers register a new one so that empty lists
    // are not stored for every property read.
    if (aForMutation && messages == null) {
      messages = new LinkedList<String[]>();
      rTree.getWithFeatureAndData(Feature.MESSAGES, mProperty, messages);
    }

    return messages;
  }

  /**
   * Clears all Messages for this Property and it's children recursively
   */
  @Override
  public void clearEmbeddedMessages() {
    mProperty.getRuntimeTree().accept(new MessagingFeatureImplClosure2(this));
  }

  /**
   * Retrieves a String with all of the messages attached to this and to sub-properties too
   */
  public String getMessagesAll() {
    StringBuilder messagesStrBuilder = StringBuilderFactory.acquire();
    MessagesPropertyVisitor.appendAllMessages(mProperty, messagesStrBuilder);
    return StringBuilderFactory.exchangeForString(messagesStrBuilder);
  }

  /**
   * Retrieves number of all messages attached to this and to sub-properties too
   */
  public int getMessagesCountAll() {
    final AtomicInteger count = new AtomicInteger(0);
    mProperty.getRuntimeTree().accept(new MessagingFeatureImplClosure3(this, count));
    return count.get();
  }

  /**
   * If there are messages in the list to be passed back to the
   * client application - note the current logic is that if any of the
   * subpages or pagelists have messages then this will return true as well.
   *
   * @param aConsiderPropMessages - true if should forward search
   * @return boolean to indicate there are messages (base or embedded)
   * @throws MessagesUnsupportedFeatureException if no messages were found and an unsupported feature was encountered
   */
  public boolean hasMessages(boolean aConsiderPropMessages) {
    // An unsupported node is only reported when no messages were found, because any message
    // short-circuits the walk and returns true.
    AtomicBoolean hasUnSupported = new AtomicBoolean(false);
    List<String[]> mess = getMessageDataFromTree(mProperty);
    if (mess != null && !mess.isEmpty()) {
      return true;
    }
    if (aConsiderPropMessages) {
      try {
        // The visitor throws to stop the walk at the first node with messages; the catch below
        // turns that into true.
        mProperty.getRuntimeTree().accept(new FeatureDataTreeVisitor() {
          @Override
          public void visit(int aIndex, FeatureDataTree aNode) {
            if (hasMessages(aNode)) {
              throw new StacklessUnsupportedClipboardOperationException("", "");
            }
          }

          @Override
          public void visit(String aKey, FeatureDataTree aNode) {
            if (hasMessages(aNode)) {
              throw new StacklessUnsupportedClipboardOperationException("", "");
            }
          }

          private boolean hasMessages(FeatureDataTree aNode) {
            // The node is flagged as unsupported before its messages are checked, so a node that
            // has both still ends with true.
            if ((aNode.getNodeInfo().getFeaturesCombination() & Feature.UNSUPPORTED.featureID()) > 0) {
              hasUnSupported.set(true);
            }
            List<String[]> messages = (List<String[]>) aNode.getNodeInfo().getFeatureData(Feature.MESSAGES);
            return messages != null && !messages.isEmpty();
          }
        });
      } catch (StacklessUnsupportedOperationException e) {
        return true;
      }
    }
    // Reaching here means no messages were found; with an unsupported node the answer is unknown,
    // so an exception replaces false.
    if (hasUnSupported.get()) {
      throw new MessagesUnsupportedFeatureException();
    }
    return false;
  }

  //--------------------------------------------------------------------------
  //INTERNALS
  //--------------------------------------------------------------------------

  /**
   * Retrieves message data from the runtime tree
   *
   * @return holder of message data (message, function source) or null if no messages associated with this property
   * @param aProp - property to retrieve message from
   */
  List<String[]> getMessageDataFromTree(PropertyInternal aProp) {
    RuntimeTreeImpl rTree = (RuntimeTreeImpl) aProp.getRuntimeTree();
    return (List<String[]>) rTree.getNodeInfo().getFeatureData(Feature.MESSAGES);
  }

  private String getMessageStringFromListUsingMessageEvaluator(List<String> aMessageList) {
    // With a clipboard utility the message evaluator formats the list; otherwise the texts are
    // joined with '\n' and an empty or null list gives "".
    if (mClipboardUtility != null) {
      return mClipboardUtility.messageListToString(aMessageList, true);
    }
    else {
      // Without a clipboard utility the messages are joined with new lines.
      StringBuilder msgBuff = StringBuilderFactory.acquire(256);
      if (aMessageList != null) {
        Iterator iterator = aMessageList.iterator();
        boolean firstIteration = true;
        while (iterator.hasNext()) {
          if (!firstIteration) {
            msgBuff.append('\n');
          }
          String msg = (String) iterator.next();
          msgBuff.append(msg);
          firstIteration = false;
        }
      }
      return StringBuilderFactory.exchangeForString(msgBuff);
    }
  }

}
