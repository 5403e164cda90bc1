/*
 * Prepares one folder per split part for AlignService by writing params.txt and then an empty
 * trigger.txt into it. main parses flags over defaults, takes the part count from -SPLIT_PARTS and
 * the folders from -out_loc or from the first FASTQ's folder. For each folder it finds the single
 * file whose name contains each FASTQ's base name. The two resolved paths go into params.txt as
 * four lines, each flag and value on its own line, which matches how AlignService turns lines into
 * arguments. An unresolved name ends the process with status 1.
 */
package com.telvizo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;

public class TriggerAlignService {

    /**
     * 1 unless -SPLIT_PARTS is given, so without it one part is written, into the -fq1 folder or
     * the one -out_loc folder.
     */
    private static int numWriters = 1;
    /**
     * One folder per part, each ending in / or \, so file names can be appended directly.
     */
    private static String[] outputLocation;


    public static void main(String args[]) throws IOException {

        if (null == args || args.length < 3 || args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("--help"))
            showHelp();

        HashMap<String, String> arguments = parseArgs(args);
        String pair1fastq = arguments.get("-fq1");
        String pair2fastq = arguments.get("-fq2");

        // -halo is set, to true or false, by each of -halo, -hs, -xt and -qxt, so this check
        // passes when any one of those four switches is given.
        if(pair1fastq==null || pair2fastq==null || arguments.get("-halo")==null){
            showHelp();
        }

        if (arguments.get("-SPLIT_PARTS") != null) {
            int splitParts = 1;
            // A non-numeric value prints the stack trace and leaves one part, e.g. -SPLIT_PARTS
            // two writes a single folder.
            try {
                splitParts = Integer.parseInt(arguments.get("-SPLIT_PARTS"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            numWriters = splitParts;
        }

        if (arguments.get("-out_loc") != null) {
            outputLocation = arguments.get("-out_loc").split(",");
            // The folder count must equal the part count, e.g. -SPLIT_PARTS 2 -out_loc /a,/b
            // passes. -out_loc /a,/b alone fails because the part count defaults to 1.
            if (outputLocation.length != numWriters) {
                System.out.println("-out_loc size cannot be defferent from -SPLIT_PARTS");
                showHelp();
            }
            for (int i = 0; i < outputLocation.length; i++) {
                // A missing trailing separator is added, so /a becomes /a/, while a path already
                // ending in a backslash is kept.
                if (!outputLocation[i].endsWith("\\") && !outputLocation[i].endsWith("/")) {
                    outputLocation[i] += "/";
                }
            }

        } else {
            // Every part gets the same folder, the absolute parent of -fq1, so each pass of the
            // loop below rewrites the same two files. For example, -fq1 data/r1.fq run from /work
            // gives /work/data/ for every part.
            outputLocation = new String[numWriters];
            for (int i = 0; i < outputLocation.length; i++) {
                outputLocation[i] = new File(pair1fastq).getAbsoluteFile().getParent() + "/";
            }
        }
        for (int i = 0; i < outputLocation.length; i++) {
            // FileWriter creates or truncates params.txt before the inputs are resolved. A failed
            // lookup below therefore exits with params.txt emptied and no trigger written.
            BufferedWriter writer = new BufferedWriter(new FileWriter(outputLocation[i] + AlignService.PARAMS));
            File folder = new File(outputLocation[i]);
            File fq1 = null;
            File fq2 = null;

            //RESOLVE RESPECTIVE FILENAMES WITH NEW LOCATIONS
            File[] listFiles = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains(new File(pair1fastq).getName());
                }
            });

            if (listFiles != null && listFiles.length == 1) {
                fq1 = listFiles[0];
            } else {
                System.out.println("Cnnot resolve filenames");
                System.exit(1);
            }

            listFiles = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains(new File(pair2fastq).getName());
                }
            });
            if (listFiles != null && listFiles.length == 1) {
                fq2 = listFiles[0];
            } else {
                System.out.println("Cnnot resolve filenames");
                System.exit(1);
            }

            if (fq1 == null || fq2 == null) {
                System.out.println("Cnnot resolve filenames");
                System.exit(1);
            }
            // Each path is the folder string plus the matched name, one token per line, which
            // AlignService reads back as -fq1 path -fq2 path.
            writer.write("-fq1\n");
            writer.write(outputLocation[i] + fq1.getName() + "\n");
            writer.write("-fq2\n");
            writer.write(outputLocation[i] + fq2.getName() + "\n");

            writer.close();
            // The trigger is created only after params.txt is closed, because AlignService reads
            // params.txt as soon as it sees the trigger.
            new FileOutputStream(outputLocation[i] + AlignService.TRIGGER).close();

        }
    }

    private static void showHelp() {
        System.out.println("Mandatory Parameters:");
        System.out.println("-fq1 filename\t\tPair1 FASTQ file");
        System.out.println("-fq2 filename\t\tPair1 FASTQ file");
        System.out.println("");

        System.out.println("Atleast One of these switch is mandatory:");
        System.out.println("-halo\tif its Haloplex sample");
        System.out.println("-hs\tif its Haloplex HS sample");
        System.out.println("-xt\tif its SureSelect XT");
        System.out.println("-qxt\tif its SureSelect QXT");
        System.out.println("");

        System.out.println("Other optional parameters:");
        System.out.println("-minAdaptorOverlapinBases");
        System.out.println("-numMasked");
        System.out.println("-fracRead");
        System.out.println("-similarityTh");
        System.out.println("-scoreThreshold");
        System.out.println("-minOverlap");
        System.out.println("-IDEE_FIXE");
        System.out.println("-out_loc\tcomma seperated list of directories for output files.");
        System.out.println("-SPLIT_PARTS");

        System.exit(0);
    }

    /**
     * Flags are matched lower-cased but, unlike in Align, not trimmed. The four sample-type
     * switches take no value and overwrite each other's entries, so the last one given decides.
     * For example, -hs sets -hs and -halo to true, and a later -xt sets -halo and -hs back to
     * false.
     */
    private static HashMap<String, String> parseArgs(String args[]) {

        HashMap<String, String> map = getDefaultArgs();

        for (int i = 0; i < args.length; i++) {
            switch (args[i].toLowerCase()) {
                case "-fq1":
                    map.put("-fq1", stripLeadingAndTrailingQuotes(args[++i]));
                    break;
                case "-fq2":
                    map.put("-fq2", stripLeadingAndTrailingQuotes(args[++i]));
                    break;
                case "-halo":
                    map.put("-halo", "true");
                    map.put("-xt", "false");
                    map.put("-qxt", "false");
                    break;
                case "-xt":
                    map.put("-xt", "true");
                    map.put("-halo", "false");
                    map.put("-hs", "false");
                    break;
                case "-hs":
                    map.put("-hs", "true");
                    map.put("-halo", "true");
                    map.put("-xt", "false");
                    map.put("-qxt", "false");
                    break;
                case "-qxt":
                    map.put("-qxt", "true");
                    map.put("-halo", "false");
                    map.put("-hs", "false");
                    break;

                case "-minadaptoroverlapinbases":
                    // Value options consume the next argument and use the same mixed-case keys as
                    // getDefaultArgs, so a given value replaces its default.
                    map.put("-minAdaptorOverlapinBases", args[++i]);
                    break;
                case "-nummasked":
                    map.put("-numMasked", args[++i]);
                    break;
                case "-fracread":
                    map.put("-fracRead", args[++i]);
                    break;
                case "-similarityth":
                    map.put("-similarityTh", args[++i]);
                    break;
                case "-scorethreshold":
                    map.put("-scoreThreshold", args[++i]);
                    break;
                case "-minoverlap":
                    map.put("-minOverlap", args[++i]);
                    break;
                case "-idee_fixe":
                    map.put("-IDEE_FIXE", args[++i]);
                    break;
                case "-out_loc":
                    map.put("-out_loc", stripLeadingAndTrailingQuotes(args[++i]));
                    break;
                case "-split_parts":
                    map.put("-SPLIT_PARTS", args[++i]);
                    break;
            }
        }

        return map;
    }

    private static HashMap<String, String> getDefaultArgs() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("-minAdaptorOverlapinBases", "1");
        map.put("-numMasked", "5");
        map.put("-fracRead", "0.3");
        map.put("-similarityTh", "0.8");
        map.put("-scoreThreshold", "0.5");
        map.put("-minOverlap", "5");
        map.put("-IDEE_FIXE", "false");
        return map;
    }

    /**
     * Same quote handling as in Align: one enclosing pair is removed only when no quote lies
     * inside it.
     */
    private static String stripLeadingAndTrailingQuotes(String str) {
        int length = str.length();
        if (length > 1 && str.startsWith("\"") && str.endsWith("\"")
                && str.substring(1, length - 1).indexOf('"') == -1)
            str = str.substring(1, length - 1);

        return str;
    }

}
