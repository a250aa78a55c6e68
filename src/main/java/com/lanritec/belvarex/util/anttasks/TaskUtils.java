package com.lanritec.belvarex.util.anttasks;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskUtils
{
  private static final String VERSION =
      "$Id: TaskUtils.java 142366 2015-06-30 20:25:18Z ChrisLee $";
  /**
   * The lazy ".*?" prefix makes group 1 start at the first "d.d.d" run, keeping every digit of its
   * first number: "Build 17.1.0-42" yields "17.1.0-42".
   */
  private static final String SEMVER_REGEX = "^.*?(\\d+\\.\\d+\\.\\d+.*)$";

  static public String parseSemanticVersion(String target)
  {
    Objects.requireNonNull(target);
    Pattern p = Pattern.compile(SEMVER_REGEX);
    Matcher m = p.matcher(target);
    // Input with no dotted triple is returned unchanged.
    return m.find() ? m.group(1) : target;
  }
}
