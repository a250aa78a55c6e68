package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class will provide the details for the changed Declarative snapshot.
 *
 */
public final class DeclarativeLoggingContext
{
  /**
   * Registered for version tracking only; the class never reads it.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Fields are set once from the Builder and have no setters, so an instance is immutable after
   * construction.
   */
  private String pageName;
  private String pageClass;
  private String insKey;
  private String action;

  /**
   * Builds and instantiates instance based on the parameters provided in the form of object builder.
   * 
   * @param builder object builder.
   */
  private DeclarativeLoggingContext(Builder builder)
  {
    // Values are copied straight from the builder, so any field the builder left unset stays null.
    this.pageName = builder.pageName;
    this.pageClass = builder.pageClass;
    this.action = builder.action;
    this.insKey = builder.insKey;
  }

  /**
   * Getter for insKey field.
   * 
   */
  public String getInsKey()
  {
    return insKey;
  }

  /**
   * Getter for pageName field.
   * 
   */
  public String getPageName()
  {
    return pageName;
  }

  /**
   * Getter for action field.
   * 
   */
  public String getAction()
  {
    return action;
  }

  /**
   * Getter for pageClass field.
   * 
   */
  public String getPageClass()
  {
    return pageClass;
  }

  /**
   * Collects the values of a context; each with-method sets one and gives back the builder.
   */
  public static final class Builder
  {
    private String pageName;
    private String pageClass;
    private String insKey;
    private String action;

    public Builder withPageName(String aPageName)
    {
      pageName = aPageName;
      return this;
    }

    public Builder withPageClass(String aPageClass)
    {
      pageClass = aPageClass;
      return this;
    }

    public Builder withInsKey(String aInsKey)
    {
      insKey = aInsKey;
      return this;
    }

    public Builder withAction(String aAction)
    {
      action = aAction;
      return this;
    }

    public DeclarativeLoggingContext build()
    {
      return new DeclarativeLoggingContext(this);
    }
  }
}
