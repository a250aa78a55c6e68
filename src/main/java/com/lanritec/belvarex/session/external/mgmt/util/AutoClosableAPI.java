/*
 * Lets a supplied PublicAPI be used in try-with-resources; close does nothing unless an
 * implementation overrides it.
 */
package com.lanritec.belvarex.session.external.mgmt.util;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;
import java.util.function.Supplier;

public interface AutoClosableAPI extends AutoCloseable, Supplier<PublicAPI>
{
  @Override
  default void close() { }

  default <T extends PublicAPI> Optional<T> get(final Class<T> clazz)
  {
    // Empty when the API is not an instance of clazz; Optional.of throws if get returns null.
    return Optional.of(get()).filter(clazz::isInstance).map(clazz::cast);
  }
}
