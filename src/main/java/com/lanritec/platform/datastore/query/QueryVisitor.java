/*
 * Walks the element chain of a segmented list, summary or slice definition from the outermost
 * element down to the one with no source; all three visit methods start the walk on the segment.
 * Subclasses decide through push whether to go below an element. They get one popThis for every
 * push, so they can keep a stack that mirrors the nesting.
 */
package com.lanritec.platform.datastore.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.datastore.query.util.SegmentedQueryVisitor;

/**
 * Walks the segment of a segmented query definition from the outermost query element inwards.
 * Each list, summary or terminal element is pushed; when push returns true the walk goes on into
 * the element's source, and once that is done (or skipped) popThis closes the element. Elements
 * that only decorate their source (a slice, a source wrapper) are passed through.
 */
public abstract class QueryVisitor implements SegmentedQueryVisitor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public abstract boolean push(ListQueryElement element);

  public abstract boolean push(SummaryQueryElement element);

  public abstract boolean push(TerminalQueryElement element);

  /**
   * Closes the element pushed last.
   */
  protected abstract void popThis();

  @Override
  public <T extends ListQueryDefinition & SegmentedQueryDefinition> void visit(T segmentedDef) {
    walk(segmentedDef.getSegment());
  }

  @Override
  public <T extends SummaryQueryDefinition & SegmentedQueryDefinition> void visit(T segmentedDef) {
    walk(segmentedDef.getSegment());
  }

  @Override
  public <T extends SliceQueryDefinition & SegmentedQueryDefinition> void visit(T segmentedDef) {
    walk(segmentedDef.getSegment());
  }

  private void walk(QueryElement element) {
    // A null source ends the recursion. The recursion depth grows with the length of the chain.
    if (element == null) {
      return;
    }

    // Pushes and pops pair up: popThis runs even when push returned false. For example, a list
    // over a terminal gives push(list), push(terminal), popThis for the terminal, then popThis for
    // the list.
    boolean descend;
    if (element instanceof ListQueryElement) {
      descend = push((ListQueryElement) element);
    } else if (element instanceof SummaryQueryElement) {
      descend = push((SummaryQueryElement) element);
    } else if (element instanceof TerminalQueryElement) {
      descend = push((TerminalQueryElement) element);
    } else {
      // A pass-through element is neither pushed nor popped, so the subclass's stack never holds
      // one.
      walk(element.getSourceElement().orElse(null));
      return;
    }

    if (descend) {
      walk(element.getSourceElement().orElse(null));
    }
    popThis();
  }
}
