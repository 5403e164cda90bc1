/*
 * Tests Align in two ways. In one test it aligns a read pair twice: first with an explicit SAM
 * path, read-group fields and bwa found on PATH, then with relative paths and bwa given by its
 * full path. The other test checks how createBatchFile quotes a command line.
 */
package com.telvizo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlignTest {

    // In the current directory, so that paths relative to it do not climb to the root.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("").getAbsoluteFile());

    @Test
    public void alignsReadsIntoSamWithReadGroup() throws Exception {
        File ref = folder.newFile("ref.fa");
        File fq1 = new File(folder.getRoot(), "r_1.fastq");
        File fq2 = new File(folder.getRoot(), "r_2.fastq");
        TestData.reads(TestData.reference(ref), fq1, fq2);
        File sam = new File(folder.getRoot(), "out.sam");

        Align.main(new String[] {"-gb", ref.getPath(), "-fq1", fq1.getPath(), "-fq2", fq2.getPath(),
                "-sam", sam.getPath(), "-bwa_path", "bwa", "-sample_name", "S1", "-design_name", "D1",
                "-platform", "P1"});

        // ID and SM both come from -sample_name, LB from -design_name and PL from -platform, PU is
        // fixed to Unknown, and the fields are separated by tabs.
        assertTrue(Files.readAllLines(sam.toPath()).contains("@RG\tID:S1\tSM:S1\tLB:D1\tPL:P1\tPU:Unknown"));
        TestData.assertMapped(sam);

        // Relative paths resolve against the current directory, also when bwa is given by its full
        // path; the SAM file goes beside -fq1.
        Path cwd = Paths.get("").toAbsolutePath();
        // Checks each PATH entry in order for an executable bwa; get throws and fails the test if
        // no entry has one.
        String bwa = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).map(d -> new File(d, "bwa"))
                .filter(File::canExecute).findFirst().get().getPath();
        // Without -sam the output is expected at the -fq1 path plus .sam, here r_1.fastq.sam.
        Align.main(new String[] {"-gb", cwd.relativize(ref.toPath()).toString(), "-fq1",
                cwd.relativize(fq1.toPath()).toString(), "-fq2", cwd.relativize(fq2.toPath()).toString(),
                "-bwa_path", bwa});
        TestData.assertMapped(new File(fq1.getPath() + ".sam"));
    }

    @Test
    public void batchFileQuotesEveryTokenButRedirection() throws Exception {
        // The token with a space stays one quoted argument, while > is written bare so that it
        // still redirects.
        String[] written = Align.createBatchFile(folder.getRoot().getPath(),
                new String[] {"bwa", "mem", "my ref.fa", ">", "out.sam"});

        File batch = new File(folder.getRoot(), "CommandExecutor.bat");
        assertEquals(batch.getAbsolutePath(), written[0]);
        // Each token, the last included, is followed by one space.
        assertEquals("\"bwa\" \"mem\" \"my ref.fa\" > \"out.sam\" ", new String(Files.readAllBytes(batch.toPath())));
    }
}
