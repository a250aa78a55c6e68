/*
 * Single-operation contract for creating the objects of a generated application.
 */
package com.lanritec.belvarex.priv.newapplication.generate;

public interface GenerateApplicationUtils {
	String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
	String VERSION = "$Id: GenerateApplicationUtils.java 0 2019-10-10 14:59:47Z - $";

    void createObjects();
}
