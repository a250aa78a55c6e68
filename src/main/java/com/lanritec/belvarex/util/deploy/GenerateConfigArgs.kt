package com.lanritec.belvarex.util.deploy

/**
 * Holds command-line arguments applicable to generate configuration
 */
data class GenerateConfigArgs(
  val resultFilePath: String?,
  val rulesSchema: String?,
)
