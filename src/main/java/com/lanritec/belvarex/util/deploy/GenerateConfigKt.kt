/*
 * Command-line entry point for generating deploy configuration. main maps the first argument to a
 * ToolType, prints usage and stops for help, parses the remaining flags into GenerateConfigArgs,
 * and runs GenerateConfig with the default deploy jar. Unknown tools or flags print usage and then
 * throw, while a help flag returns without running.
 */
@file:JvmName("GenerateConfigKt")

package com.lanritec.belvarex.util.deploy

import com.google.common.annotations.VisibleForTesting
import java.io.File

private const val PRDEPLOY_JAR_RELATIVE_PATH = "prdeploy.jar"
internal val PRDEPLOY_JAR = File(PRDEPLOY_JAR_RELATIVE_PATH)

const val RESULT_FILE_ARG = "--resultFile"
const val RULES_SCHEMA_ARG = "--rulesSchema"
const val HELP_ARG = "--help"

fun main(args: Array<String>) {
  val tool = try {
    // An empty argument array also fails here; usage is printed before the exception is rethrown.
    getToolType(args[0])
  } catch (e: Exception) {
    printUsage()
    throw e
  }

  if (tool == ToolType.HELP) {
    printUsage()
    return
  }

  // A null result means a help flag was seen, so nothing is generated.
  val parsedArgs = parseArguments(args.sliceArray(1 until args.size)) ?: return

  val generator = GenerateConfig(tool, parsedArgs)
  generator.run()
}

@VisibleForTesting
fun parseArguments(args: Array<String>): GenerateConfigArgs? {
  var resultFile: String? = null
  var rulesSchema: String? = null

  var idx = 0
  while (idx < args.size) {
    when (val arg = args[idx]) {
      // Each value flag consumes the next argument, so a flag at the end with no value throws an
      // index exception. If a flag is repeated, its last value wins.
      RESULT_FILE_ARG -> resultFile = args[++idx]
      RULES_SCHEMA_ARG -> rulesSchema = args[++idx]
      HELP_ARG -> {
        printUsage()
        return null
      }
      else -> {
        printUsage()
        throw RuntimeException("Unknown setting $arg")
      }
    }

    ++idx
  }

  return GenerateConfigArgs(resultFile, rulesSchema)
}

@VisibleForTesting
fun getToolType(argString: String): ToolType =
  ToolType.values().firstOrNull { it.toolStrings.contains(argString) } ?: throw RuntimeException("Unknown tool type $argString")

private fun printUsage() {
  println("generateConfig.sh install | upgrade | install-deploy | upgrade-deploy | pre-upgrade | post-upgrade | help [options...]")
  println()
  println("Options:")
  println("  $RESULT_FILE_ARG         The result file which the environment variables will be written to")
  println("  $RULES_SCHEMA_ARG        Sets the rules schema for config generation")
}
