/*
 * Walks the arguments once from left to right, splits each option into a name and an optional
 * value, and runs the command that the given map holds for that name. A later option with the same
 * name overrides an earlier one.
 */
package com.lanritec.belvarex.deploy.internal.importable.commands;

import com.lanritec.belvarex.deploy.external.importable.commands.ImportOptionCommand;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;

import java.util.List;
import java.util.Map;

/**
 * Applies import options given as arguments: "--name=value", "--name value" or a flag "--name"
 * (one or two leading dashes), each by the command of its name.
 */
public class ImportCommandParser
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public void parseCommands(Map<String, ImportOptionCommand> commandMap, List<String> args, ImportOptions options)
    {
        for (int i = 0; i < args.size(); i++)
        {
            String arg = args.get(i);
            // A bare word where an option is expected stops the parse, but commands that ran
            // before it have already changed the options.
            if (!arg.startsWith("-"))
                throw new IllegalArgumentException("Not an import option: " + arg);
            String name = arg.replaceFirst("^--?", "");
            String value = null;
            int equals = name.indexOf('=');
            if (equals >= 0)
            {
                value = name.substring(equals + 1);
                name = name.substring(0, equals);
            }
            else if (i + 1 < args.size() && !args.get(i + 1).startsWith("-"))
            {
                // The next argument is taken as the value only if it has no leading dash, so a
                // value such as "-1" must be written as "--name=-1".
                value = args.get(++i);
            }
            ImportOptionCommand command = commandMap.get(name);
            if (command == null)
                throw new IllegalArgumentException("Unknown import option: " + name);
            command.execute(options, value);
        }
    }
}
