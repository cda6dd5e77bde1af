package com.ixverix.javautilities;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

/**
 * Samples per-core counters from /proc/stat twice, 200 ms apart.
 */
public class CpuUsage {

    /**
     * Each core costs a 200 ms wait, so eight cores block for about 1.6 s.
     */
    public static float[] readCores() {

        int cores = getNumCores();
        float[] usages = new float[cores];

        for (int i = 0; i < cores; i++) {
            usages[i] = readCore(i);
        }

        return usages;
    }

    private static float readCore(int index) {

        try (RandomAccessFile reader = new RandomAccessFile( "/proc/stat", "r")) {

            // Read the CPU's sample 1 from the line named after the core, e.g. "cpu2 ", as offline
            // cores have no line and the lines after them move up.
            String load;
            do {
                load = reader.readLine();
            } while (load != null && !load.startsWith("cpu" + index + " "));
            // A missing line, as for an offline core, throws on null and is caught, giving 0.
            if (!load.contains("cpu"))
            {
                reader.close();
                return 0;
            }

            // Splits on single spaces. A line with doubled spaces yields empty tokens, fails to
            // parse and gives 0.
            String[] toks = load.split(" ");

            long idle1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]);

            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6])
                    + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Sleep 200ms between the two samples
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller and gives up the sample.
                Thread.currentThread().interrupt();
                return 0;
            }

            // Seeks to the beginning and reads the CPU's sample 2
            reader.seek(0);
            do {
                load = reader.readLine();
            } while (load != null && !load.startsWith("cpu" + index + " "));

            if (!load.contains("cpu")) {
                reader.close();
                return 0;
            }

            reader.close();
            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]);
            // The result is the growth of fields 1–3 over the growth of fields 1–8, e.g. 30 of 120
            // ticks gives 0.25. Float division, so zero elapsed ticks gives NaN rather than an
            // exception.
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6])
                    + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Returns the polled usage ratio
            return (float) (idle2 - idle1) / ((cpu2 - cpu1));

        } catch (Exception e) {

        }

        return 0;
    }

    private static int getNumCores() {
        // Private Class to display only CPU devices in the directory listing

        class CpuFilter implements FileFilter {

            /**
             * Only names like cpu0 or cpu12 count; siblings such as cpufreq or cpuidle do not
             * match.
             */
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        // listFiles returns null when the directory cannot be read. The resulting exception is
        // caught and one core is assumed.
        try {

            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;

        } catch (Exception e) {

            // Default to return 1 core
            return 1;
        }
    }
}
