/*
 * For each run log in a folder, looks up that run's share of the total runtime in a separate
 * listing file. It appends a URL line naming that share to the log and writes the share as a
 * YVALUE into a matching file under a "percents" subfolder. The listing is first read into a map
 * keyed by run name. The folder pass then matches each log by its file name up to the first dot.
 * Arguments are the log folder, then the listing file.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class AppendURL {

    private static final String VERSION = "$Id: AppendURL.java 69730 2013-09-24 20:45:58Z AlexDoe $";

    /*
     * Utility for adding the percent of the total runtime that a single run took (e.g. - this run took 5% of the total runtime).
     * @cmdln arg.0: folder containing the log files of the runs; each gets a URL line appended and a matching file in the "percents" subfolder
     * @cmdln arg.1: file listing the runs, with the percent as fourth field and the run name as last field
     */
    public static void main(String[] args) {

        System.out.print("Formatting properties files...");
        // Maps a run name (the last whitespace-separated field of a listing line) to its percent
        // text (the fourth field); a later line with the same run name replaces an earlier one.
        Hashtable<String, String> runtimePercents = new Hashtable<String, String>();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(args[1]);
            br = new BufferedReader(fr);
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                // Lines starting with "Runtime" are skipped as headings, and lines with fewer than
                // four fields are ignored.
                if (currentLine.startsWith("Runtime")) {
                    continue;
                }
                String[] s = currentLine.split("\\s+");
                if (s.length >= 4) {
                    runtimePercents.put(s[s.length - 1], s[3]);
                }
            }
        } catch (FileNotFoundException e1) {
            // A missing listing only prints a message. The folder pass still runs with an empty
            // map, so percent files are created empty and no URL lines are added.
            System.out.println("Cannot AppendURL's: " + args[1] + " could not be found");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        File folder = new File(args[0]);
        File percentFolder = new File(folder.getAbsolutePath() + "/percents");
        if (!percentFolder.exists()) {
            percentFolder.mkdir();
        }
        for (File f : folder.listFiles()) {
            if (args[1].endsWith(f.getName()) || f.getName().startsWith("percent")) { // skip the file containing the percents
                                                                                     // and the percents folder
                continue;
            }
            FileWriter fw = null;
            FileWriter fwPer = null;
            BufferedWriter bwPer = null;
            BufferedWriter bw = null;
            try {
                // Opened in append mode, so the URL line goes after the log's existing contents.
                fw = new FileWriter(args[0] + "/" + f.getName(), true);
                bw = new BufferedWriter(fw);
                File percentFile = new File(percentFolder.getAbsolutePath() + "/Percent" + f.getName());
                if (!percentFile.exists()) {
                    percentFile.createNewFile();
                }
                // Opened without append, so a percent file left from an earlier run is
                // overwritten.
                fwPer = new FileWriter(percentFile.getAbsoluteFile());
                bwPer = new BufferedWriter(fwPer);
                String runtimeFile = f.getName().split("\\.")[0];
                if (runtimePercents.containsKey(runtimeFile)) {
                    // Drops the last character of the percent text, e.g. "5%" becomes "5".
                    String percent = runtimePercents.get(runtimeFile).substring(0, runtimePercents.get(runtimeFile).length() - 1);
                    bwPer.write("#YVALUE gives the percent of the total runtime for " + runtimeFile);
                    bwPer.write("\nYVALUE=" + percent);
                    bw.write("\nURL=<--" + f.getName().split("\\.")[0] + "_took_" + percent + "_of_the_total_time-->");
                }
                bw.close();
                fw.close();
                bwPer.close();
                fwPer.close();
            } catch (IOException e) {
                System.out.println("Could not write URL to file");
                e.printStackTrace();
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                    if (bw != null) {
                        bw.close();
                    }
                    if (fwPer != null) {
                        fwPer.close();
                    }
                    if (bwPer != null) {
                        bwPer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.print("Done");
    }
}
