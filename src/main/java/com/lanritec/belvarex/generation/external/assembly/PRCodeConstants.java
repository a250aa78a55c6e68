package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.ibm.icu.text.DateFormat;
import com.lanritec.ibm.icu.text.SimpleDateFormat;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public class PRCodeConstants
{
    private static final String VERSION =
        ModuleVersion.register ("$Id: PRCodeConstants.java 184393 2016-03-29 19:37:08Z DevUserC $");

    /**
     * Assigned once in the static block. The StringBuffer itself can still be appended to.
     */
    public static final StringBuffer sCopyright;

    /**
     * Must stay declared above the static block, since static initializers run in source order and
     * the block reads this array.
     */
    public static final String sArStandardPRImports[] =
        { "com.lanritec.belvarex.pub.*", "com.lanritec.belvarex.pub.clipboard.*", "com.lanritec.belvarex.pub.context.*",
          "com.lanritec.belvarex.pub.database.*", "com.lanritec.belvarex.pub.dictionary.Dictionary",
          "com.lanritec.belvarex.pub.dictionary.*", "com.lanritec.belvarex.pub.infengine.*", "com.lanritec.belvarex.pub.pal.*",
          "com.lanritec.belvarex.pub.runtime.*", "com.lanritec.belvarex.pub.util.*", "com.lanritec.belvarex.priv.*", "Pega.*"
    };

    public static final StringBuffer sPRImports;

    static {
        StringBuffer buff = new StringBuffer ();
        for (String one : sArStandardPRImports) {
            // Example: "com.lanritec.belvarex.pub.*" becomes import com.lanritec.belvarex.pub.*;
            // followed by a newline.
            buff.append ("import ").append (one).append (";\n");
        }

        sPRImports = buff;

        // Copyright
        DateFormat df = new SimpleDateFormat ("yyyy");
        // The four-digit year comes from the clock at class initialization, so a process running
        // past a year boundary keeps the older year.
        String year = df.format (new Date ());

        sCopyright = new StringBuffer ()
            .append ("/*\n")
            .append (" * Copyright (c) ")
            .append (year).append (" Example Corp.\n")
            .append (" * All rights reserved.\n")
            .append (" *\n")
            .append (" * This software is governed by a License Agreement that restricts its\n")
            .append (" * use.  The software contains valuable trade secrets and proprietary\n")
            .append (" * information of Example Corp and is protected by federal copyright\n")
            .append (" * law.  It may not be copied, modified, translated or distributed in any\n")
            .append (" * form or medium, disclosed to third parties or used in any manner not\n")
            .append (" * expressly provided for in said License Agreement except with written\n")
            .append (" * authorization from Example Corp.\n")
            .append ("*/\n");
    }
}
