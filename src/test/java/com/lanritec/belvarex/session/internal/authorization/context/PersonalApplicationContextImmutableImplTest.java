/*
 * Checks that a deregistration made while a personal application context has no uses does not stop
 * the next registerUse from registering the context with its parent.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.mockito.Mockito;

/** The use count of a personal edition of an application context. */
public class PersonalApplicationContextImmutableImplTest
{
  @Test
  public void aDeregistrationAtZeroUsesLeavesTheNextUseRegisteredWithTheParent() throws Exception {
    LocalizedApplicationContext parent = mock(LocalizedApplicationContext.class);
    // the context without its constructor, which reads the engine's ruleset caches
    PersonalApplicationContextImmutableImpl context = mock(PersonalApplicationContextImmutableImpl.class, Mockito.CALLS_REAL_METHODS);
    // The mock skipped the constructor, so the private parent field is set through reflection to
    // let the context reach the parent.
    Field parentField = PersonalApplicationContextImmutableImpl.class.getDeclaredField("mParent");
    parentField.setAccessible(true);
    parentField.set(context, parent);
    when(parent.registerPersonalEdition(context)).thenReturn(true);

    context.deregisterUse(false); // a second deregistration, or one after a refused registration
    assertTrue(context.registerUse());

    // Exactly one call shows that registerUse went to the parent once and took its true result.
    verify(parent, times(1)).registerPersonalEdition(context);
  }
}
