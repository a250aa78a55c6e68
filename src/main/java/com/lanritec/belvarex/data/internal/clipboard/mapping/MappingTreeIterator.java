/*
 * Walks a MappingTree and yields its mappings in a fixed order. The constructor takes a snapshot:
 * generateMappingList does a depth-first walk from the tree root, copying each node's mappings
 * before visiting its children, which are taken in insertion order. Iteration then only steps an
 * index through that list, so mappings added to the tree after construction are not seen.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class MappingTreeIterator implements Iterator<Mapping> {

  private MappingTree mappingTree;
  List<Mapping> mappingList;
  int index;

  public MappingTreeIterator(MappingTree tree) {
    this.mappingTree = tree;
    this.mappingList = new ArrayList<>();
    index = 0;
    generateMappingList();
  }
  
  /**
   * Calling this again appends the whole tree a second time to the same list, because mappingList
   * is never cleared.
   */
  public void generateMappingList() {
    /*
     * Perform a depth first search of the MappingTree
     */
    Deque<MappingTree.MappingNode> nodeStack = new ArrayDeque<>();
    nodeStack.push(this.mappingTree.mRoot);
    while(!nodeStack.isEmpty()) {
      MappingTree.MappingNode curNode = nodeStack.pop();
      if (curNode.hasMappings()) {
        mappingList.addAll(curNode.getMappings());
      }
      
      if(curNode.hasChildren()) {
        /*
         * Push children in reverse order so that they are popped in insertion order.
         */
        List<MappingTree.MappingNode> children = new ArrayList<MappingTree.MappingNode>(curNode.getChildren().values());
        Collections.reverse(children);
        for (Object child : children) {
          nodeStack.push((MappingTree.MappingNode) child);
        }
      }
    }
  }
  
  @Override
  public boolean hasNext() {
    return index < this.mappingList.size();
  }

  @Override
  public Mapping next() {
    if (this.hasNext()) {
      // Once every snapshot entry has been handed out, null is returned.
      return this.mappingList.get(index++);
    }
    return null;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Removal is not supported in this iterator");
  }
  
}
