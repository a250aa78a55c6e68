/*
 * Carries the one storage whose data models are to be reset; the command is a value object, equal
 * to any other reset command for an equal storage.
 */
package com.lanritec.platform.indexer.publication.controller;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Objects;

/**
 * Asks the controller to drop the data models published to a storage and to publish the platform
 * and application models again.
 */
public class ResetDataModelCommand implements ControllerCommand {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ExternalStorageService storage;

  public ResetDataModelCommand(ExternalStorageService storage) {
    // A null storage is rejected here, so equals and hashCode can use storage without null checks.
    this.storage = Objects.requireNonNull(storage);
  }

  public ExternalStorageService getStorage() {
    return storage;
  }

  @Override
  public String toString() {
    return "ResetDataModelCommand{storage=" + storage + '}';
  }

  @Override
  public boolean equals(Object o) {
    // Two commands for equal storages compare equal, which matches hashCode below.
    return this == o || (o instanceof ResetDataModelCommand && storage.equals(((ResetDataModelCommand) o).storage));
  }

  @Override
  public int hashCode() {
    return storage.hashCode();
  }
}
