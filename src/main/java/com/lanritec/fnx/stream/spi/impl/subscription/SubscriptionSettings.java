/*
 * Pairs a subscription name with a SubscriptionModel and serialises both in the same
 * marker-and-version layout as SubscriberMetadata: a marker object, the version long 1, then the
 * name and the model. readExternal fills the fields only when it reads version 1, and equals and
 * hashCode compare both fields.
 */
package com.lanritec.fnx.stream.spi.impl.subscription;

import com.lanritec.fnx.stream.spi.model.SubscriptionModel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

public class SubscriptionSettings implements Externalizable {

  private static final long serialVersionUID = 1L;

  private String name;
  private SubscriptionModel subscriptionModel;

  /**
   * Externalizable builds the object through this constructor and then calls readExternal.
   */
  public SubscriptionSettings() {
    // for externalizable
  }

  public SubscriptionSettings(String name, SubscriptionModel subscriptionModel) {
    this.name = name;
    this.subscriptionModel = subscriptionModel;
  }

  public String getName() {
    return name;
  }

  public SubscriptionModel getSubscriptionModel() {
    return subscriptionModel;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The marker's value is never checked when reading; only the version long that follows selects
    // the layout.
    out.writeObject("2");

    out.writeLong(1);
    out.writeObject(this.name);
    out.writeObject(this.subscriptionModel);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readObject(); // skip the leading marker written by writeExternal

    long version = in.readLong();

    // For any other version both fields stay null, and the object is still returned as read.
    if (version == 1) {
      this.name = (String) in.readObject();
      this.subscriptionModel = (SubscriptionModel) in.readObject();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SubscriptionSettings that = (SubscriptionSettings) o;
    return Objects.equals(name, that.name) &&
        subscriptionModel == that.subscriptionModel;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, subscriptionModel);
  }
}
