/*
 * Rewrites a two-line timestamp file in place. It reads the start and end timestamps from the
 * first two lines and converts each to a count of minutes. It then replaces the file's contents
 * with the minute difference as YVALUE, the two times in readable form, and a summary line that is
 * also printed to standard output. A file whose first or second line begins with "#YVALUE" is left
 * as is, so a file already rewritten this way is skipped on a later run.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class AddYVALUE {

    private static final String VERSION = "$Id: AddYVALUE.java 69730 2013-09-24 20:45:58Z AlexDoe $";
    private static final String tStampAM = "AM";

    /**
     * Reads a file searching for the YVALUE of the file, if not there, computes it and adds it to the file
     * 
     * @param file
     *            the log file
     */
    public static void addYVALUE(File file) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String currentLine;
            int lineNum = 0;
            double start = 0.0;
            double end = 0.0;
            double minInHr = 60;
            double minInDay = minInHr * 24;
            double minInYear = minInDay * 365; // not using leap years in this
            String startDate = "";
            String endDate = "";
            boolean skipFile = false;
            // Days per month indexed from 1, with index 0 holding 0, so summing indices 0 through
            // month-1 gives the days before that month; February is always 28.
            int[] daysInMonth = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
            // Field positions in a space-separated timestamp line: year, month, day, hour, minute,
            // second, millisecond, then an AM/PM marker at index 7.
            int yr = 0;
            int month = 1;
            int day = 2;
            int hr = 3;
            int min2 = 4;
            int sec = 5;
            int millisec = 6;
            int amPm = 7;
            // The read happens before the count check, so after two lines a third line is consumed
            // but never processed.
            while (((currentLine = br.readLine()) != null) && (lineNum <= 1)) {
                if (currentLine.startsWith("#YVALUE")) { // Don't add if there is a #YVALUE line
                    skipFile = true;
                    break;
                }
                lineNum++;
                String[] datesString = currentLine.split(" ");
                int[] dates = new int[datesString.length];
                // Parses every field except the last, which is the AM/PM marker; a non-numeric
                // field throws NumberFormatException, which this method does not catch.
                for (int i = 0; i < (dates.length - 1); i++) {
                    dates[i] = Integer.parseInt(datesString[i]);
                }
                // Converts to 24-hour time: 12 AM becomes 0, 12 PM becomes 12, and 3 PM becomes 3
                // + 12 = 15; any marker not starting with "AM" counts as PM.
                dates[hr] = dates[hr] % 12;
                if (!datesString[amPm].startsWith(tStampAM)) {
                    dates[hr] += 12;
                }
                double monthOffset = 0;
                // Adds the days of all months before the given one, e.g. month 3 gives 0 + 31 + 28
                // = 59, to which the day of the month is then added.
                for (int count = 0; count < dates[month]; count++) {
                    monthOffset += daysInMonth[count];
                }
                if (lineNum == 1) { // First line is the start time
                    // Total minutes as year * 525600 + day count * 1440 + hour * 60 + minute, with
                    // seconds and milliseconds as fractions of a minute; only the difference from
                    // the end value is used.
                    start = (dates[yr] * minInYear) + ((monthOffset + dates[day]) * minInDay) + (dates[hr] * minInHr)
                            + dates[min2] + (((double) dates[sec]) / 60) + (((double) dates[millisec]) / 60 / 1000);
                    startDate = "StartTime=" + dates[yr] + "-" + dates[month] + "-" + dates[day] + " " + dates[hr] + ":" + dates[min2] + ":"
                            + dates[sec] + "," + dates[millisec];
                }
                if (lineNum == 2) {
                    end = (dates[yr] * minInYear) + ((monthOffset + dates[day]) * minInDay) + (dates[hr] * minInHr) + dates[min2]
                            + (((double) dates[sec]) / 60) + (((double) dates[millisec]) / 60 / 1000);
                    endDate = "EndTime=" + dates[yr] + "-" + dates[month] + "-" + dates[day] + " " + dates[hr] + ":" + dates[min2] + ":"
                            + dates[sec] + "," + dates[millisec];
                }

            }
            if (!skipFile) { // Found no YVALUE so there will be only 2 lines, write to file
                // A file with a single timestamp line is left unchanged. Opening the PrintWriter
                // truncates the file, so the original timestamp lines are replaced.
                if (lineNum == 2) {
                    double deltaTimeInMinutes = end - start;
                    PrintWriter out = null;
                    try {
                        out = new PrintWriter(file);
                        out.println("#YVALUE is the delta time in minutes between the start and end timestamps");
                        out.println("YVALUE=" + deltaTimeInMinutes);
                        out.println(startDate);
                        out.println(endDate);
                        // Splits the minute total for display, e.g. 90.5 minutes gives 1 hour, 30
                        // minutes, a fraction of 0.5, 30 seconds and 0 milliseconds.
                        int hours = (int) (deltaTimeInMinutes / 60);
                        int minutes = (int) (deltaTimeInMinutes - (hours * 60));
                        double decimal = deltaTimeInMinutes - (int) deltaTimeInMinutes;
                        double seconds = decimal * 60;
                        int milliseconds = (int) (1000 * (seconds - (int) seconds));
                        System.out.println("************************************************************************");
                        System.out.println(file.getName().split("\\.")[0] + " took " + hours + " hours, " + minutes + " minutes, "
                                + (int) seconds + " seconds, and " + milliseconds + " milliseconds");
                        System.out.println("************************************************************************");
                        out.println(file.getName().split("\\.")[0] + " took " + hours + " hours, " + minutes + " minutes, " + (int) seconds
                                + " seconds, and " + milliseconds + " milliseconds");
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }

                }
            }
        } catch (IOException e) {
            // Read and write failures are only printed, so the caller cannot tell whether the file
            // was updated.
            e.printStackTrace();
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        File f = new File(args[0]);
        addYVALUE(f);
    }

}
