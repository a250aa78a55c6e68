/*
 * Declares how a builder for declarative-rule metadata is obtained and how metadata is added for a
 * given thread. It also defines change-scope constants.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadata;
import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadataBuilder;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Interface for adding various metadata to declarative rule
 */
public interface DeclarativeMetadataUtil
{
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
    public static final String VERSION = "$Id: DeclarativeMetadataUtil.java 0 2019-10-10 14:59:40Z - $";

    /**
     * Each change-scope value is a distinct power of two, so values can be ORed into one mask and
     * tested with AND, e.g. STEP|IMMEDIATE is 9.
     */
    public static final int CHANGESCOPE_STEP = 1;

    public static final int CHANGESCOPE_COMMIT_INDEX = 2;

    public static final int CHANGESCOPE_COMMIT_TRIGGER = 4;

    public static final int CHANGESCOPE_IMMEDIATE = 8;

    public static final int CHANGESCOPE_NOT_APPLICABLE = 16;

    /**
     * Get a builder for declarative rule metadata
     * @return the metadata builder
     */
    IDeclarativeRuleMetadataBuilder getDeclarativeRuleMetadataBuilder();
    
    void addDeclarativeMetadata(IDeclarativeRuleMetadata metaData, PRThread prThread);
    
  }
