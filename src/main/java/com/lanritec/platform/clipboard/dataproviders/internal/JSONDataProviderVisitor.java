/*
 * Builds a Jackson tree during a data provider walk, using a stack of open nodes that the caller
 * owns. Each visitStart for a named or indexed page, or a named list, adds a child object or array
 * to the node on top and pushes it. The matching visitEnd pops it, so starts and ends must pair up
 * in order. Scalars are written straight into the top node. The unnamed root visits push a node
 * only when a root name was given.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.AbstractDataProviderVisitor;

import java.math.BigDecimal;
import java.util.Deque;

/**
 * Writes a visited provider tree as JSON nodes: pages become objects, lists arrays, values their
 * JSON value (numbers, booleans and strings as they are, other values as their text). The top of
 * the stack is the node being filled; the visited page's entries go into the node on top when no
 * name is given, into an object of that name in it otherwise.
 */
public class JSONDataProviderVisitor extends AbstractDataProviderVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Deque<JsonNode> mStack;

  private final ObjectMapper mMapper;

  private final String mRootName;

  /**
   * @param aRoot the provider visited
   */
  public JSONDataProviderVisitor(DataProvider aRoot, Deque<JsonNode> aStack, ObjectMapper aMapper, String aRootName)
  {
    mStack = aStack;
    mMapper = aMapper;
    mRootName = aRootName;
  }

  @Override
  public void visitStart(PageDataProvider aPageDataProvider)
  {
    // Without a root name, the caller's node on top receives the page's entries directly, so that
    // node must already be an object node.
    if (mRootName != null)
    {
      mStack.push(((ObjectNode) mStack.peek()).putObject(mRootName));
    }
  }

  @Override
  public void visitEnd(PageDataProvider aPageDataProvider)
  {
    if (mRootName != null)
    {
      mStack.pop();
    }
  }

  @Override
  public <T extends DataProvider, R> void visitStart(ListDataProvider<T> aListDataProvider)
  {
    if (mRootName != null)
    {
      mStack.push(((ObjectNode) mStack.peek()).putArray(mRootName));
    }
  }

  @Override
  public <T extends DataProvider, R> void visitEnd(ListDataProvider<T> aListDataProvider)
  {
    if (mRootName != null)
    {
      mStack.pop();
    }
  }

  @Override
  public void visitStart(String aName, PageDataProvider aPageDataProvider)
  {
    // Named children need an object node on top and indexed ones need an array node. Otherwise the
    // casts throw ClassCastException.
    mStack.push(((ObjectNode) mStack.peek()).putObject(aName));
  }

  @Override
  public void visitEnd(String aName, PageDataProvider aPageDataProvider)
  {
    mStack.pop();
  }

  @Override
  public <T extends DataProvider, R> void visitStart(String aName, ListDataProvider<T> aListDataProvider)
  {
    mStack.push(((ObjectNode) mStack.peek()).putArray(aName));
  }

  @Override
  public <T extends DataProvider, R> void visitEnd(String aName, ListDataProvider<T> aListDataProvider)
  {
    mStack.pop();
  }

  @Override
  public void visitStart(int aIndex, PageDataProvider aPageDataProvider)
  {
    mStack.push(((ArrayNode) mStack.peek()).addObject());
  }

  @Override
  public void visitEnd(int aIndex, PageDataProvider aPageDataProvider)
  {
    mStack.pop();
  }

  @Override
  public <T> void visit(String aName, ScalarDataProvider<T> aScalarDataProvider)
  {
    ((ObjectNode) mStack.peek()).set(aName, toNode(aScalarDataProvider.getValue()));
  }

  @Override
  public <T> void visit(int aIndex, ScalarDataProvider<T> aScalarDataProvider)
  {
    ((ArrayNode) mStack.peek()).add(toNode(aScalarDataProvider.getValue()));
  }

  private JsonNode toNode(Object aValue)
  {
    if (aValue == null)
    {
      // A null value is written as JSON null, not skipped.
      return mMapper.getNodeFactory().nullNode();
    }
    if (aValue instanceof BigDecimal)
    {
      // BigDecimal goes through numberNode so its exact digits and scale are kept.
      return mMapper.getNodeFactory().numberNode((BigDecimal) aValue);
    }
    if (aValue instanceof Number || aValue instanceof Boolean || aValue instanceof String)
    {
      // Example: Integer 5 becomes a numeric node 5, true a boolean node and "x" a text node.
      // Anything else, such as a date, is written as its String.valueOf text.
      return mMapper.valueToTree(aValue);
    }
    return mMapper.getNodeFactory().textNode(String.valueOf(aValue));
  }
}
