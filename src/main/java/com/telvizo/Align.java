/*
 * Builds and runs a paired-end bwa mem alignment from command-line flags. main parses the flags
 * over a table of defaults, fills in the output path and the bwa executable, and then getCommand
 * turns the map into an argument array that ends with a '>' token and the output path.
 * startProcess runs everything before that token, sends the process's standard output to the
 * output file, and main waits for it to finish. getCommand reads the static BWA_PATH, so main must
 * set it first. showHelp ends the JVM, so each check that calls it stops the run.
 */
package com.telvizo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 Usage:

   -gb filename //genome build fasta file path
   -fq1 filename //Pair1 FASTQ file
   -fq2 filename //Pair1 FASTQ file
   -sam filename //Output sam file. Default will be same as fq1 with .sam extension
   -bwa_path path //Path for bwa executable (Default is read from GENALIGNERS_HOME environment variable)

   //Optional parameters
   -sample_name name
   -design_name name
   -platform name
   -I
   -B
   -A
   -w
   -k
   -t
 */

public class Align {


    /**
     * Path of the bwa executable, set once by main from -bwa_path or GENALIGNERS_HOME, and read by
     * getCommand as the first element of the command.
     */
    private static String BWA_PATH;
    public static final String BLANK = " ";

    public static void main(String[] args) throws IOException {

        // Fewer than three arguments, or a leading -h or --help, shows the help and exits. A full
        // run takes at least six arguments (three flags, each with a value), and the null checks
        // below enforce that.
        if (null == args || args.length < 3 || args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("--help")) {
            showHelp();
        }

        HashMap<String, String> arguments = parseArgs(args);
        String pair1fastq = arguments.get("-fq1");
        String pair2fastq = arguments.get("-fq2");
        String genomeBuild = arguments.get("-gb");

        //Output filename
        String sam = arguments.get("-sam");
        // Without -sam, the output is the first FASTQ path with .sam appended, e.g. reads_1.fq
        // gives reads_1.fq.sam. It is stored back in the map because getCommand reads -sam from
        // there.
        if (null == sam) {
            sam = pair1fastq + ".sam";
            arguments.put("-sam", sam);
        }

        //BWA_PATH
        BWA_PATH = arguments.get("-bwa_path") == null ? getGeneAlignerPath() : arguments.get("-bwa_path");
        // An explicit -bwa_path wins over the environment variable, and with neither the run stops
        // here.
        if (null == BWA_PATH) {
            System.out.println("GENALIGNERS_HOME not set");
            showHelp();
        }

        // The three input paths have no defaults in getDefaultArgs, so a missing flag leaves null
        // and ends the run here.
        if (null == pair1fastq || null == pair2fastq || null == genomeBuild) {
            System.out.println("Mandatory arguments missing.");
            showHelp();
        }

        String[] command = getCommand(arguments);

        System.out.println();
        for (String key : command) {
            System.out.print(key + " ");
        }
        System.out.println();

        // The aligner runs in the current directory, so relative -gb, -fq1, -fq2, -sam and
        // -bwa_path paths resolve where they were given.
        Process p = startProcess(command, null, new File(sam));
        try {
            // Blocks until bwa exits. The exit code is not read, and an interrupt only prints the
            // stack trace.
            p.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the argument array unchanged in workingDir, shares all three standard streams with this
     * JVM, and returns without waiting.
     */
    public static Process startProcess(String args[], String workingDir) throws IOException {

        ProcessBuilder pb = new ProcessBuilder(args);

        //Sets destination of standard input, output, and error streams to be that of the Java process that created this process.
        pb.inheritIO();
        pb.directory(new File(workingDir));

        return pb.start();
    }

    /**
     * Runs the tokens up to the first '>' and drops that token and everything after it, because
     * the output path arrives separately as output. A null workingDir keeps this JVM's current
     * directory.
     */
    private static Process startProcess(String[] command, String workingDir, File output) throws IOException {
        List<String> args = new ArrayList<String>();
        for (String cmd : command) {
            if (cmd.equals(">")) {
                break;
            }
            args.add(cmd);
        }

        ProcessBuilder pb = new ProcessBuilder(args);

        //Standard input and error are inherited; standard output goes to the output file.
        pb.inheritIO();
        File dir = workingDir == null ? null : new File(workingDir);
        pb.directory(dir);
        // A relative output is resolved against the working directory. With dir null, new
        // File(null, path) leaves the path unchanged, so it stays relative to the current
        // directory.
        if (!output.isAbsolute()) {
            output = new File(dir, output.getPath());
        }
        // redirectOutput after inheritIO overrides only the output stream. Calling inheritIO after
        // this line would send output back to the console.
        pb.redirectOutput(output);

        return pb.start();
    }

    /**
     * Writes the command as one line of CommandExecutor.bat in jobFolderPath, replacing any
     * existing file. Returns a one-element array holding its absolute path, or null when writing
     * fails. Every token is wrapped in double quotes except '>', which stays bare so the batch
     * interpreter treats it as redirection, e.g. bwa, mem, >, out.sam becomes "bwa" "mem" >
     * "out.sam".
     */
    public static String[] createBatchFile(String jobFolderPath, String[] command) {

        File executorFile = new File(jobFolderPath, "CommandExecutor.bat");

        if (executorFile.exists()) {
            executorFile.delete();
        }

        try {
            executorFile.createNewFile();
            PrintWriter writer = new PrintWriter(executorFile);
            for (String cmd : command) {

                if (cmd.equalsIgnoreCase(">")) {
                    writer.append(cmd + " ");
                } else {
                    writer.append("\"" + cmd + "\" ");
                }
            }

            writer.flush();
            writer.close();

            System.out.println("Executing " + executorFile.getAbsolutePath());
            return new String[] {executorFile.getAbsolutePath()};

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * GENALIGNERS_HOME may end with a separator or not: /opt/aligners and /opt/aligners/ both
     * give /opt/aligners/BWA_MEM/bwa.exe. Returns null when the variable is unset.
     */
    public static String getGeneAlignerPath() {
        String home = System.getenv("GENALIGNERS_HOME");
        if (null == home) {
            return null;
        }
        return new File(home, "BWA_MEM/bwa.exe").getPath();
    }

    private static void showHelp() {
        System.out.println("Mandatory Parameters:");
        System.out.println("-fq1 filename\t\tPair1 FASTQ file");
        System.out.println("-fq2 filename\t\tPair1 FASTQ file");
        System.out.println("-gb filename\t\tGenome Build fasta file path");
        System.out.println("");

        System.out.println("Other optional parameters:");
        System.out.println("-sam filename\t\tOutput sam file. Default will be same as fq1 with .sam extension");
        System.out.println("-bwa_path path\t\tPath for bwa executable (Default is read from GENALIGNERS_HOME environment variable)");
        System.out.println("-sample_name name");
        System.out.println("-design_name name");
        System.out.println("-platform name");
        System.out.println("-I");
        System.out.println("-B");
        System.out.println("-A");
        System.out.println("-w");
        System.out.println("-k");
        System.out.println("-t");

        System.exit(0);
    }

    /**
     * Starts from the defaults, so given flags override them. Flags are matched after trim and
     * lower-casing, so -GB equals -gb, and unknown tokens are skipped. Each value flag consumes
     * the next argument, and a repeated flag keeps its last value, so arguments appended later (as
     * AlignService does) override earlier ones.
     */
    private static HashMap<String, String> parseArgs(String args[]) {
        HashMap<String, String> map = getDefaultArgs();

        for (int i = 0; i < args.length; i++) {
            switch (args[i].trim().toLowerCase()) {
                case "-gb":
                    map.put("-gb", stripLeadingAndTrailingQuotes(args[++i]));
                    break;

                case "-fq1":
                    map.put("-fq1", stripLeadingAndTrailingQuotes(args[++i]));
                    break;

                case "-fq2":
                    map.put("-fq2", stripLeadingAndTrailingQuotes(args[++i]));
                    break;

                case "-sam":
                    map.put("-sam", stripLeadingAndTrailingQuotes(args[++i]));
                    break;

                case "-bwa_path":
                    map.put("-bwa_path", stripLeadingAndTrailingQuotes(args[++i]));
                    break;

                // These options are stored without quote stripping or validation, under the exact
                // keys getCommand reads, e.g. -i 300,150 is stored under -I.
                case "-i":
                    map.put("-I", args[++i]);
                    break;
                case "-b":
                    map.put("-B", args[++i]);
                    break;
                case "-a":
                    map.put("-A", args[++i]);
                    break;
                case "-w":
                    map.put("-w", args[++i]);
                    break;
                case "-k":
                    map.put("-k", args[++i]);
                    break;
                case "-t":
                    map.put("-t", args[++i]);
                    break;
                case "-sample_name":
                    map.put("-sample_name", stripLeadingAndTrailingQuotes(args[++i]));
                    break;
                case "-design_name":
                    map.put("-design_name", stripLeadingAndTrailingQuotes(args[++i]));
                    break;
                case "-platform":
                    map.put("-platform", stripLeadingAndTrailingQuotes(args[++i]));
                    break;
            }
        }

        return map;
    }

    /**
     * Removes one pair of enclosing double quotes only when no other quote lies between them. A
     * value typed as "ref genome.fa", quotes included, becomes ref genome.fa, while a lone quote
     * or "a"b" stays unchanged.
     */
    private static String stripLeadingAndTrailingQuotes(String str) {
        int length = str.length();
        if (length > 1 && str.startsWith("\"") && str.endsWith("\"")
                && str.substring(1, length - 1).indexOf('"') == -1)
            str = str.substring(1, length - 1);

        return str;
    }

    /**
     * -gb, -fq1, -fq2, -sam and -bwa_path get no default here, so they stay null unless given.
     */
    private static HashMap<String, String> getDefaultArgs() {
        HashMap<String, String> map = new HashMap<String, String>();

        //default values
        map.put("-I", "200,100");
        map.put("-B", "4");
        map.put("-A", "1.0");
        map.put("-w", "100");
        map.put("-k", "19");
        map.put("-sample_name", "Unknown");
        map.put("-design_name", "Unknown");
        map.put("-platform", "Unknown");
        map.put("-t", "4");

        return map;
    }

    /**
     * Lays out the bwa mem arguments in a fixed order: executable, options with their values, read
     * group, thread count, reference, the two FASTQ files, then '>' and the output path. Each
     * value it reads comes from main's checks or from getDefaultArgs.
     */
    static String[] getCommand(HashMap<String, String> map) {
        ArrayList<String> list = new ArrayList<String>();

        list.add(BWA_PATH);
        list.add("mem");
        list.add("-M");
        list.add("-I");
        list.add(map.get("-I"));
        list.add("-B");
        list.add(map.get("-B"));
        list.add("-A");
        list.add(map.get("-A"));
        list.add("-w");
        list.add(map.get("-w"));
        list.add("-k");
        list.add(map.get("-k"));

        // The sample name fills both ID and SM, and PU is fixed. Each separator is a backslash
        // followed by t, not a tab character. With defaults the string is
        // @RG\tID:Unknown\tSM:Unknown\tLB:Unknown\tPL:Unknown\tPU:Unknown.
        String readGroup = "@RG\\tID:" + map.get("-sample_name") + "\\tSM:" + map.get("-sample_name") + "\\tLB:" + map.get("-design_name") + "\\tPL:" + map.get("-platform") + "\\tPU:Unknown";
        list.add("-R");
        list.add(readGroup);

        list.add("-t");
        list.add(map.get("-t"));

        list.add(map.get("-gb"));
        list.add(map.get("-fq1"));
        list.add(map.get("-fq2"));

        // This is a marker, not an operator: startProcess cuts the list here, while
        // createBatchFile writes it bare.
        list.add(">");

        list.add(map.get("-sam"));

        return list.toArray(new String[0]);
    }

}
