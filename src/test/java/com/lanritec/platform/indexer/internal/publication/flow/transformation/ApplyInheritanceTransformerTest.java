/*
 * Checks the inheritance transform over a published data model, with the class hierarchy answered
 * by a mocked class info session. In the first test the child's key property reaches the parent,
 * the parent's own property moves to the child and leaves the parent, and afterwards the model
 * accepts only purely virtual classes. In the second test the parent is added after the child and
 * the model factory could import an engine copy of it, yet the model keeps the instance that was
 * published, and the child links to that same instance.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.Lists;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;

import java.util.Optional;

import org.junit.Test;

/**
 * Inheritance of a published model: a class is linked to its parent, its key property is handed
 * up to the parent, the parent's properties that no descendant holds move down to the
 * descendants, and afterwards only purely virtual classes may join the model.
 */
public class ApplyInheritanceTransformerTest {

  @Test
  public void keysMoveUpPropertiesMoveDownAndTheModelIsLocked() {
    PublishedClass work = new PublishedClass("Work-");
    work.addProperty(new ScalarProperty("pyStatusWork"));
    PublishedClass order = new PublishedClass("Sales-Work-Order");
    // pyID is both the order's class key and one of its properties.
    order.addClassKey("pyID").addProperty(new ScalarProperty("pyID"));
    PublishedDataModel model = new PublishedDataModel("Sales", "01.01.01", "track-1");
    model.addClass(work).addClass(order);

    // Work- has no parents and the order class has no descendants, so the hierarchy is exactly two
    // levels deep.
    ClassInfoFacade.ClassInfoSession session = mock(ClassInfoFacade.ClassInfoSession.class);
    when(session.findParentCodes("Sales-Work-Order")).thenReturn(Lists.newArrayList("Work-"));
    when(session.findParentCodes("Work-")).thenReturn(Lists.newArrayList());
    when(session.findDescendantCodes("Work-")).thenReturn(Lists.newArrayList("Sales-Work-Order"));
    when(session.findDescendantCodes("Sales-Work-Order")).thenReturn(Lists.newArrayList());
    ClassInfoFacade facade = mock(ClassInfoFacade.class);
    when(facade.newSession()).thenReturn(session);

    // The model factory is a bare mock with nothing configured for any import.
    new ApplyInheritanceTransformer(mock(ModelFactory.class), facade).transform(model);

    PublishedClass resolvedOrder = model.fetchClass("Sales-Work-Order");
    PublishedClass resolvedWork = model.fetchClass("Work-");
    assertEquals("Work-", resolvedOrder.getParents().iterator().next().getClassName());
    // The order's class key is now held by the parent as well.
    assertTrue(resolvedWork.hasProperty("pyID"));
    assertTrue(resolvedOrder.hasProperty("pyStatusWork"));
    // pyStatusWork moved down: the child holds it and the parent no longer does.
    assertFalse(resolvedWork.hasProperty("pyStatusWork"));

    // A purely virtual class is still accepted after the transform.
    model.addClass(new PublishedClass("@Virtual").setPurelyVirtualClass(true));
    try {
      // Any other class must throw IllegalStateException; reaching the next line means the model
      // was not locked.
      model.addClass(new PublishedClass("Sales-Work-Refund"));
      throw new AssertionError("an engine class was added after inheritance was applied");
    } catch (IllegalStateException expected) {
      // The failed add must leave no trace of the class in the model.
      assertFalse(model.hasClass("Sales-Work-Refund"));
    }
  }

  @Test
  public void aParentPublishedAfterItsChildKeepsItsOwnDefinition() {
    PublishedClass order = new PublishedClass("Sales-Work-Order");
    PublishedClass work = new PublishedClass("Work-");
    PublishedDataModel model = new PublishedDataModel("Sales", "01.01.01", "track-1");
    model.addClass(order).addClass(work);

    ClassInfoFacade.ClassInfoSession session = mock(ClassInfoFacade.ClassInfoSession.class);
    when(session.findParentCodes("Sales-Work-Order")).thenReturn(Lists.newArrayList("Work-"));
    when(session.findParentCodes("Work-")).thenReturn(Lists.newArrayList());
    when(session.findDescendantCodes("Work-")).thenReturn(Lists.newArrayList("Sales-Work-Order"));
    when(session.findDescendantCodes("Sales-Work-Order")).thenReturn(Lists.newArrayList());
    ClassInfoFacade facade = mock(ClassInfoFacade.class);
    when(facade.newSession()).thenReturn(session);

    ModelFactory engine = mock(ModelFactory.class);
    // The factory offers a separate Work- instance, so the identity checks below tell the
    // published class from an imported one.
    when(engine.importEngineClass("Work-", model)).thenReturn(Optional.of(new PublishedClass("Work-")));

    new ApplyInheritanceTransformer(engine, facade).transform(model);

    assertSame(work, model.fetchClass("Work-"));
    // The child's parent link points at the published instance too, not at a copy.
    assertSame(work, model.fetchClass("Sales-Work-Order").getParents().iterator().next());
  }
}
