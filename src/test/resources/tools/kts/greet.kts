// A script for KotlinJsr223Runner: the arguments after the script file are bound as `args`.
val names = args as Array<*>
println("Hello, " + names.joinToString(" and ") + " (" + names.size + " arguments)")
