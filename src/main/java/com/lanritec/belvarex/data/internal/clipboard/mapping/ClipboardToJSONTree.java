package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;

import java.util.LinkedList;
import java.util.List;

/**
 * Indexes mappings by the clipboard side's name, depth and context path. The lookups below all
 * resolve through those three values.
 */
class ClipboardToJSONTree extends MappingTree<JSONEntity>
{

  public void addMapping(Mapping<JSONEntity> aMapping)
  {
    ClipboardEntity clip = aMapping.getClipboard();
    setMapping(clip.getName(), clip.getDepth(), clip.getContext(), aMapping);
  }

  Mapping<JSONEntity> find(Mapping<JSONEntity> aMapping)
  {
    ClipboardEntity clip = aMapping.getClipboard();
    return find(clip.getName(), clip.getDepth(), clip.getContext(), aMapping);
  }

  List<Mapping<JSONEntity>> lookup(ClipboardEntity aClipboard)
  {
    return lookup(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
  }

  Mapping<JSONEntity> lookup1st(ClipboardEntity aClipboard)
  {
    return lookupFirst(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
  }

  ClipboardEntity getClipboard(ClipboardEntity aClipboard)
  {
    return getClipboard(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
  }

  JSONEntity getDataStream(ClipboardEntity aClipboard)
  {
    return getDataStream(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
  }

  boolean isAutoMap(ClipboardEntity aClipboard)
  {
    return isAutoMap(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
  }

  /**
   * Collects the Clipboard entities of the direct children of the node whose mappings map to a CURRENT
   * (array positional) DataStream element.
   */

  List<ClipboardEntity> findArrayChildren(MappingNode<JSONEntity> node)
  {
    // Only direct children are inspected, and only mappings whose JSON side is the CURRENT
    // array-position type. A null or leaf node yields an empty list.
    List<ClipboardEntity> arrayChildren = new LinkedList<>();

    if ((null != node) && (node.hasChildren()))
    {

      for (MappingNode<JSONEntity> child : node.mChildren.values())
      {
        List<Mapping<JSONEntity>> mappings = child.getMappings();
        if (hasData(mappings))
        {
          for (Mapping<JSONEntity> mapping : mappings)
          {
            // If any of the mappings map to a CURRENT elment type (i.e. array positional reference)
            // add the Clipboard entity from the mapping to the list.

            if (ElementType.CURRENT == mapping.getDataStream().getJSONPropertyType())
            {
              arrayChildren.add(mapping.getClipboard());
            }
          }
        }
      }
    }
    return arrayChildren;
  }

  /**
   * Utility method: Find the Clipboard mappings to a DataStream's Array Children mappings
   */
  List<Mapping> findArrayChildrenMappings(MappingTree.MappingNode<JSONEntity> node)
  {
    // Unlike the CURRENT-only variant, this collects every mapping in the subtree depth-first. It
    // stops descending below a child whose mappings include an append-and-map-to, although that
    // child's earlier mappings and the append mapping itself are still added.
    List<Mapping> arrayChildren = new LinkedList<>();

    if ((null != node) && (node.hasChildren()))

    {
      for (MappingTree.MappingNode<JSONEntity> child : node.mChildren.values())
      {
        boolean skip = false;
        List<Mapping<JSONEntity>> mappings = child.getMappings();
        if (hasData(mappings))
        {
          for (Mapping<JSONEntity> mapping : mappings)
          {
            arrayChildren.add(mapping);
            if (mapping.isAppendAndMapTo())
            {
              skip = true; // Don't search children of APPEND mappings
              break;
            }
          }
        }
        if (!skip)
        {
          arrayChildren.addAll(findArrayChildrenMappings(child));
        }
      }
    }
    return arrayChildren;
  }

  /**
   * List the Clipboard entities of the array children of the specified Clipboard entry
   */

  List<ClipboardEntity> findArrayChildren(ClipboardEntity aClipboard)
  {
    MappingNode<JSONEntity> node = lookupNode(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
    return findArrayChildren(node);
  }

  /**
   * List the mappings of all the children of the specified Clipboard entry
   */

  List<Mapping> findArrayChildrenMappings(ClipboardEntity aClipboard)
  {
    MappingNode<JSONEntity> node = lookupNode(aClipboard.getName(), aClipboard.getDepth(), aClipboard.getContext());
    return findArrayChildrenMappings(node);
  }

  List<ClipboardEntity> findArraySiblings(ClipboardEntity aClipboard)
  {
    // Looks up the node at the entity's context, not at the entity itself. Its children are
    // therefore the entity's siblings, and the entity itself is included among them.
    MappingNode<JSONEntity> node = lookupNodeAtContext(aClipboard.getDepth(), aClipboard.getContext());
    return findArrayChildren(node);
  }

  List<Mapping> findArraySiblingsMappings(ClipboardEntity aClipboard)
  {
    MappingNode<JSONEntity> node = lookupNodeAtContext(aClipboard.getDepth(), aClipboard.getContext());
    return findArrayChildrenMappings(node);
  }
}
