package com.lanritec.belvarex.util.deploy.jsr223

import java.io.File
import java.io.InputStreamReader
import javax.script.ScriptEngineManager
import kotlin.text.Charsets

/**
 * Run the kotlin script file (the first argument)
 *
 * The remaining command line arguments are passed to the script as an array
 * bound under the name `args`.
 */
fun main(args: Array<String>) {
	require(args.isNotEmpty()) { "Must specify the script file to run" }
	val script = File(args[0])
	with(ScriptEngineManager().getEngineByExtension("kts")) {
		val bindings = createBindings().apply {
			// args[0] is the script path, so drop it; the script sees only the trailing arguments,
			// e.g. "run.kts a b" binds ["a", "b"].
			this["args"] = args.drop(1).toTypedArray()
		}
		// Read as UTF-8 regardless of platform default; use closes the stream even when eval
		// throws.
		InputStreamReader(script.inputStream(), Charsets.UTF_8).use { scriptReader ->
			eval(scriptReader, bindings)
		}
	}
}
