/*
 * Each constant carries one or more command-line names; HELP also answers to HELP_ARG as a second
 * name.
 */
package com.lanritec.belvarex.util.deploy

/**
 * The deploy tools that configuration is generated for, each with the names it is given on the
 * command line of generateConfig.
 */
enum class ToolType(vararg val toolStrings: String) {
    INSTALL("install"),
    UPGRADE("upgrade"),
    INSTALL_DEPLOY("install-deploy"),
    UPGRADE_DEPLOY("upgrade-deploy"),
    PRE_UPGRADE("pre-upgrade"),
    POST_UPGRADE("post-upgrade"),
    HELP("help", HELP_ARG)
}
