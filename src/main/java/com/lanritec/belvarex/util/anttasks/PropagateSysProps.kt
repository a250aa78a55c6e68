/*
 * Copies each -D argument in jvmargs into this JVM's system properties: it splits the string as a
 * command line, keeps the -D arguments, then sets each one.
 */
package com.lanritec.belvarex.util.anttasks

import org.apache.tools.ant.Task
import org.apache.tools.ant.types.Commandline

class PropagateSysProps : Task() {
    @Suppress("MemberVisibilityCanPrivate", "PropertyName")
    lateinit var jvmargs: String

    override fun execute() {
        splitArgs().let(::getDashDArgs).forEach(::processArg)
    }

    fun getDashDArgs(args:Collection<String>): Collection<String> = args.filter{it.startsWith("-D")}

    /**
     * The "java " prefix is parsed as the executable, so arguments holds only the jvmargs tokens.
     */
    fun splitArgs(): Collection<String> = Commandline("java $jvmargs").arguments.toList()

    fun processArg(arg: String) {
        arg.substring(2).let(::splitOnFirstEq).let { System.setProperty(it.first, it.second) }
    }

    /**
     * Splits at the first '=' only, so "a=b=c" gives a and "b=c"; a value with no '=' gets "".
     */
    fun splitOnFirstEq(s: String): Pair<String, String> =
        if (s.contains('=')) Pair(s.substringBefore('='), s.substringAfter('='))
        else Pair(s, "")

}
