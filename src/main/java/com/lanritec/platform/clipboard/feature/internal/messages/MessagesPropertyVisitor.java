/*
 * Gathers the messages held in a property's runtime subtree. The visitor is passed to a property's
 * accept, and every visit callback goes to examine. examine skips the root, notes the references
 * of nodes flagged UNSUPPORTED, and passes nodes with a non-empty MESSAGES list to the handler.
 * appendAllMessages writes the root's own messages, lets a handler append one line per nested
 * property, and throws after the walk if any unsupported node was met. The references pile up in
 * the visitor, so each instance serves one walk.
 */
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.AbstractPropertyVisitor;
import com.lanritec.platform.clipboard.utils.internal.ReduxUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Walks the properties below a property (not the property itself) and hands each one that has
 * messages of its own to a handler. A property whose node is marked UNSUPPORTED cannot tell its
 * messages: its reference is collected instead.
 */
public class MessagesPropertyVisitor extends AbstractPropertyVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Receives a property below the visited one and its raw messages ({source, text} pairs).
   */
  public interface MessageHandler
  {
    void handle(PropertyInternal aProperty, java.util.List<String[]> aMessages);
  }

  private final PropertyInternal mRoot;

  private final MessageHandler mHandler;

  /**
   * Keeps insertion order and drops duplicates, so references come out in visit order and a node
   * met twice is listed once.
   */
  private final Set<String> mUnsupportedRefs = new LinkedHashSet<>();

  public MessagesPropertyVisitor(PropertyInternal aRoot, MessageHandler aHandler)
  {
    mRoot = aRoot;
    mHandler = aHandler;
  }

  /**
   * The references of the properties met whose messages could not be read.
   */
  public Set<String> getUnsupportedReferences()
  {
    return mUnsupportedRefs;
  }

  /**
   * Appends the messages of the property and of every property below it, as the legacy page
   * does: one line each, the property's own messages first with no reference, the others after
   * their reference relative to the property and ": ".
   */
  public static void appendAllMessages(PropertyInternal aProperty, StringBuilder aMessageBuffer)
  {
    appendAllMessages(aProperty, aMessageBuffer, "");
  }

  /**
   * As {@link #appendAllMessages(PropertyInternal, StringBuilder)}, each reference being put after
   * the given prefix (the name of the top level page, say).
   *
   * @throws MessagesUnsupportedFeatureException when some property could not tell its messages;
   *           it carries the buffer as filled so far and the references of those properties
   */
  public static void appendAllMessages(PropertyInternal aProperty, StringBuilder aMessageBuffer, String aTopLevelPagePrefix)
  {
    // A null prefix acts as no prefix.
    String prefix = aTopLevelPagePrefix == null ? "" : aTopLevelPagePrefix;
    // The root's messages go first with a null reference, so their line has no "reference: "
    // label.
    appendLine(aMessageBuffer, null, messagesOf(aProperty));
    MessagesPropertyVisitor visitor = new MessagesPropertyVisitor(aProperty,
        (property, messages) -> appendLine(aMessageBuffer, prefix + relativeReference(aProperty, property), messagesOf(property)));
    aProperty.accept(visitor);
    // The check comes after the whole walk, so the exception carries a buffer that already holds
    // every readable message.
    if (!visitor.getUnsupportedReferences().isEmpty())
    {
      throw new MessagesUnsupportedFeatureException(aMessageBuffer, visitor.getUnsupportedReferences());
    }
  }

  private static String messagesOf(PropertyInternal aProperty)
  {
    // A new MessagingFeatureImpl is built on each call from the property and its factory's
    // clipboard utility.
    return new MessagingFeatureImpl(aProperty, aProperty.getFeatureFactory().getClipboardUtility()).getMessagesAsAString();
  }

  private static void appendLine(StringBuilder aBuffer, String aReference, String aMessages)
  {
    // Empty message text adds nothing, not even a separator, so properties without messages leave
    // no blank lines.
    if (aMessages.length() == 0)
    {
      return;
    }
    // Newlines go only between lines, so the first line in an empty buffer has none in front.
    if (aBuffer.length() > 0)
    {
      aBuffer.append('\n');
    }
    if (aReference != null)
    {
      aBuffer.append(aReference).append(": ");
    }
    aBuffer.append(aMessages);
  }

  private static String relativeReference(PropertyInternal aRoot, PropertyInternal aProperty)
  {
    // With a page root and an ancestor link on the property, the reference is taken relative to
    // that page; otherwise the absolute reference with an empty prefix is used.
    if (aRoot instanceof Page && aProperty.hasFeature(Feature.ANCESTORLINK))
    {
      return ((AncestorLinkFeature) aProperty.getFeature(Feature.ANCESTORLINK)).getReference((Page) aRoot);
    }
    return ReduxUtils.getAbsoluteReference("", aProperty);
  }

  private void examine(Property aProperty)
  {
    // The identity check keeps the root out of the handler, because appendAllMessages writes the
    // root's messages itself.
    if (aProperty == mRoot || !(aProperty instanceof PropertyInternal))
    {
      return;
    }
    PropertyInternal property = (PropertyInternal) aProperty;
    FeatureDataTree.FeatureData data = property.getRuntimeTree().getNodeInfo();
    // A bit test on the node's feature combination: a node with the UNSUPPORTED bit is reported by
    // reference, and its messages are never read.
    if ((data.getFeaturesCombination() & Feature.UNSUPPORTED.featureID()) != 0)
    {
      mUnsupportedRefs.add(relativeReference(mRoot, property));
      return;
    }
    java.util.List<String[]> messages = data.getFeatureData(Feature.MESSAGES);
    // A null or empty list means the node has no messages of its own, so the handler is called
    // only for non-empty lists.
    if (messages != null && !messages.isEmpty())
    {
      mHandler.handle(property, messages);
    }
  }

  @Override
  public void visitStart(Page aPage)
  {
    // Every entry callback, for the starting page, keyed or indexed pages, lists and scalars, goes
    // through examine, so all nodes get the same checks.
    examine(aPage);
  }

  @Override
  public void visitStart(String aKey, Page aPage)
  {
    examine(aPage);
  }

  @Override
  public void visitStart(int aIndex, Page aPage)
  {
    examine(aPage);
  }

  @Override
  public <T extends Property> void visitStart(String aKey, List<T> aList)
  {
    examine(aList);
  }

  @Override
  public <T> void visit(String aKey, Scalar<T> aScalar)
  {
    examine(aScalar);
  }

  @Override
  public <T> void visit(int aIndex, Scalar<T> aScalar)
  {
    examine(aScalar);
  }
}
