/*
 * Checks how TriggerAlignService prepares part folders for the alignment service. In each folder
 * it must write AlignService.PARAMS, which holds -fq1 and -fq2 one per line, each followed by a
 * path to that folder's own read file, and it must create AlignService.TRIGGER. Three cases run in
 * order: no -out_loc, a bare file name, and two folders.
 */
package com.telvizo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TriggerAlignServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesParamsAndTriggerIntoEachPartFolder() throws Exception {
        // Without -SPLIT_PARTS and -out_loc, the one part goes into the -fq1 folder.
        File input = folder.newFolder("input");
        File fq1 = new File(input, "r_1.fastq");
        File fq2 = new File(input, "r_2.fastq");
        fq1.createNewFile();
        fq2.createNewFile();
        TriggerAlignService.main(new String[] {"-fq1", fq1.getPath(), "-fq2", fq2.getPath(), "-halo"});
        assertPart(input, "r_");

        // A bare -fq1 name is a file in the current directory, which the tests run in.
        new File("bare_r_1.fastq").createNewFile();
        new File("bare_r_2.fastq").createNewFile();
        TriggerAlignService.main(new String[] {"-fq1", "bare_r_1.fastq", "-fq2", "bare_r_2.fastq", "-halo"});
        // The bare name resolves against the absolute current directory, so the params hold
        // absolute paths.
        assertPart(new File("").getAbsoluteFile(), "bare_r_");

        File a = folder.newFolder("a");
        File b = folder.newFolder("b");
        for (File part : new File[] {a, b}) {
            new File(part, part.getName() + "_r_1.fastq").createNewFile();
            new File(part, part.getName() + "_r_2.fastq").createNewFile();
        }
        // -out_loc lists the part folders separated by commas, one for each of the 2 split parts;
        // each part's params name files derived from that folder's name, such as a/a_r_1.fastq,
        // not the -fq1 file.
        TriggerAlignService.main(new String[] {"-fq1", fq1.getPath(), "-fq2", fq2.getPath(), "-halo",
                "-out_loc", a.getPath() + "," + b.getPath(), "-SPLIT_PARTS", "2"});
        assertPart(a, "a_r_");
        assertPart(b, "b_r_");
    }

    /**
     * The params file must hold exactly four lines, a flag followed by its path, each path being
     * the folder, a slash, then the prefix with 1.fastq or 2.fastq; for folder input and prefix r_
     * that gives input/r_1.fastq, and the trigger only has to exist.
     */
    private static void assertPart(File part, String prefix) throws Exception {
        String dir = part.getPath() + "/";
        assertEquals(Arrays.asList("-fq1", dir + prefix + "1.fastq", "-fq2", dir + prefix + "2.fastq"),
                Files.readAllLines(new File(part, AlignService.PARAMS).toPath()));
        assertTrue(new File(part, AlignService.TRIGGER).exists());
    }
}
