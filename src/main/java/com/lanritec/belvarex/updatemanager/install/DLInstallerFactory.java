/*
 * Declares a factory contract whose three methods each return a DLInstaller, one per installer
 * variant.
 */
package com.lanritec.belvarex.updatemanager.install;

public interface DLInstallerFactory {
	
	public static final String VERSION = "$Id: $";
	
	public DLInstaller createStandardInstaller();
	
	public DLInstaller createCodeAndSchemaOnlyInstaller();
	
	public DLInstaller createRuleAndDataOnlyInstaller();
}
