package com.telvizo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertEquals;

/**
 * Writes a small random reference, indexed with bwa index, and read pairs taken from it, and
 * checks the reads in a SAM file that bwa wrote.
 */
final class TestData {

    private static final Random RANDOM = new Random(7);

    /**
     * Writes a 2000 base reference to fasta, indexes it and returns its sequence.
     */
    static String reference(File fasta) throws IOException, InterruptedException {
        StringBuilder sequence = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            sequence.append("ACGT".charAt(RANDOM.nextInt(4)));
        }
        Files.write(fasta.toPath(), (">chr1\n" + sequence + "\n").getBytes());
        Process p = new ProcessBuilder("bwa", "index", fasta.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(fasta.getPath() + ".log")).start();
        assertEquals(0, p.waitFor());
        return sequence.toString();
    }

    /**
     * Writes 20 pairs of 70 base reads from fragments of 200 bases: the first read forward, the
     * second reverse-complemented, as paired-end reads face each other.
     */
    static void reads(String reference, File fq1, File fq2) throws IOException {
        try (PrintWriter w1 = new PrintWriter(fq1); PrintWriter w2 = new PrintWriter(fq2)) {
            for (int i = 0; i < 20; i++) {
                int start = RANDOM.nextInt(reference.length() - 200);
                String read2 = new StringBuilder(reference.substring(start + 130, start + 200)).reverse().toString()
                        .replace('A', 't').replace('T', 'a').replace('C', 'g').replace('G', 'c').toUpperCase();
                w1.print("@read" + i + "/1\n" + reference.substring(start, start + 70) + "\n+\n" + "I".repeat(70) + "\n");
                w2.print("@read" + i + "/2\n" + read2 + "\n+\n" + "I".repeat(70) + "\n");
            }
        }
    }

    /**
     * Asserts that the SAM file holds all 40 reads and none has flag 4 (unmapped) set.
     */
    static void assertMapped(File sam) throws IOException {
        int reads = 0;
        for (String line : Files.readAllLines(sam.toPath())) {
            if (!line.startsWith("@")) {
                assertEquals(line, 0, Integer.parseInt(line.split("\t")[1]) & 4);
                reads++;
            }
        }
        assertEquals(40, reads);
    }
}
