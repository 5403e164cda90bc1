/*
 * Runs Align once, after a trigger file appears in a watched folder. main takes the folder from
 * the first argument. monitorFileSystem either finds trigger.txt already present or blocks on a
 * WatchService until it is created, then reads params.txt from that folder and appends the
 * remaining command-line arguments. The combined array goes straight to Align.main. An empty
 * result, from an interrupt or a missing params.txt, reaches Align's fewer-than-three check, which
 * prints help and exits.
 */
package com.telvizo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Waits for trigger.txt to appear in a folder, then runs Align with the arguments read from
 * params.txt in that same folder, followed by those given after the folder.
 */
public class AlignService {

    /**
     * Both names are shared with TriggerAlignService, which writes these two files into each
     * output folder.
     */
    public static final String TRIGGER = "trigger.txt";
    public static final String PARAMS = "params.txt";

    public static void main(String[] args) throws IOException {
        // showUsage ends the JVM, so args[0] below is read only when at least one argument exists.
        if(null==args || args.length==0){
            System.out.println("No input folder specied.");
            showUsage();
        }

        // trigger is passed by value, so changes made inside monitorFileSystem stay local to it.
        boolean trigger = false;
        String path = stripLeadingAndTrailingQuotes(args[0]);

        String arguments[] = monitorFileSystem(args, trigger, path);
        Align.main(arguments);
    }

    private static String[] monitorFileSystem(String[] args, boolean trigger, String path) throws IOException, FileNotFoundException {
        Path inputFolder = Paths.get(path);
        // These checks only print, and the method goes on with the same path.
        if(!inputFolder.toFile().exists()) {
            System.out.println("Cannot find directory: "+args[0]);
        }
        if(!inputFolder.toFile().isDirectory()) {
            System.out.println(args[0]+" is not a valid directory.");
        }

        File[] listFiles = inputFolder.toFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals(TRIGGER);
            }
        });

        // A folder holds at most one entry named trigger.txt, so a length of 1 means it is already
        // present and no watch is needed.
        boolean exists = listFiles != null && listFiles.length == 1;

        if(exists) {
            trigger = true;
        }
        else {
            WatchService watchService = FileSystems.getDefault().newWatchService();

            // Only creations directly inside the folder are watched, not inside its subfolders.
            WatchKey key = inputFolder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

            WatchKey k = null;
            while (!trigger) {
                try {
                    k = watchService.take();
                } catch (InterruptedException e) {
                    return new String[0];
                }

                // Only one key is registered, so this skips anything else.
                if (!key.equals(k)) {
                    continue;
                }

                for (final WatchEvent<?> event : key.pollEvents()) {
                    final WatchEvent.Kind<?> kind = event.kind();

                    final WatchEvent<Path> ev = cast(event);
                    final Path name = ev.context();
                    final Path child = inputFolder.resolve(name);

                    System.out.format("%s: %s\n", kind.name(), child);

                    // The context is the created entry's name relative to the folder, so other
                    // files created in the meantime are ignored. The break drops any remaining
                    // events in the batch.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE &&
                            TRIGGER.equals(name.toFile().getName())) {
                        trigger = true;
                        break;
                    }
                }

                // Resetting returns the key to the ready state. Without it, no further events
                // arrive and take() blocks for good.
                key.reset();
            }
            watchService.close();


        }

        if(trigger) {
            listFiles = inputFolder.toFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals(PARAMS);
                }
            });

            // params.txt must already exist when the trigger appears, which is why
            // TriggerAlignService closes it before creating the trigger.
            if(listFiles==null || listFiles.length==0){
                System.err.println("Parameters file not found. Exiting.");
                return new String[0];
            }

            BufferedReader reader = new BufferedReader(new FileReader(listFiles[0]));

            // Each non-empty line becomes one argument, so a flag and its value go on separate
            // lines, as TriggerAlignService writes them. The arguments given after the folder
            // follow them, so the service carries the aligner's settings and the trigger each
            // part's reads.
            List<String> lines = Stream.concat(reader.lines().filter(l -> !l.isEmpty()).map(String::trim),
                    Arrays.stream(args).skip(1)).collect(Collectors.toList());
            reader.close();

            return lines.toArray(new String[0]);
        }
        else {
            return new String[0];
        }
    }

    private static String stripLeadingAndTrailingQuotes(String str) {
        int length = str.length();
        if (length > 1 && str.startsWith("\"") && str.endsWith("\"")
                && str.substring(1, length - 1).indexOf('"') == -1)
            str = str.substring(1, length - 1);

        return str;
    }

    /**
     * An unchecked cast so that context() is typed as Path. ENTRY_CREATE events on the default
     * file system carry a Path context.
     */
    static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>)event;
    }

    private static void showUsage() {
        System.out.println("AlignService INPUT_FOLDER_PATH [Align parameters, such as -gb filename -bwa_path path]");
        System.exit(0);
    }
}
