/*
 * Runs the alignment service end to end: AlignService watches a part folder on its own thread,
 * TriggerAlignService writes the trigger for that folder, and the test expects the service to
 * align the part's read pair with bwa and then stop.
 */
package com.telvizo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;

public class AlignServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void triggerStartsAlignmentOfThePart() throws Exception {
        File ref = folder.newFile("ref.fa");
        String reference = TestData.reference(ref);
        File part = folder.newFolder("part1");
        File fq1 = new File(part, "part1_r_1.fastq");
        TestData.reads(reference, fq1, new File(part, "part1_r_2.fastq"));

        // The service runs on its own thread so that the test can write the trigger while it
        // waits; checked exceptions are rethrown unchecked because a Runnable cannot throw them.
        Thread service = new Thread(() -> {
            try {
                AlignService.main(new String[] {part.getPath(), "-gb", ref.getPath(), "-bwa_path", "bwa"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        service.start();
        // Gives the service time to start watching before the trigger is written.
        Thread.sleep(1000);

        // The -fq1 and -fq2 paths need not exist, since the params name the part's own files, here
        // part1/part1_r_1.fastq.
        TriggerAlignService.main(new String[] {"-fq1", "/data/r_1.fastq", "-fq2", "/data/r_2.fastq", "-halo",
                "-out_loc", part.getPath(), "-SPLIT_PARTS", "1"});
        // join returns after at most 60 seconds even if the service still runs, so only isAlive
        // shows that it stopped.
        service.join(60000);

        assertFalse(service.isAlive());
        TestData.assertMapped(new File(fq1.getPath() + ".sam"));
    }
}
