package com.yixia.videoedit.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * This device's CPU and memory, read from the kernel.
 */
public class YXHardwareInfo {

    public static int getCPUCoreNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest cpuinfo_max_freq among the CPUs, in kHz; 0 where the kernel gives no frequency.
     */
    public static int getMaxCpuFreqInKHz() {
        int max = 0;
        File[] cpus = new File("/sys/devices/system/cpu").listFiles();
        if (cpus == null) {
            return max;
        }
        for (File cpu : cpus) {
            if (cpu.getName().matches("cpu[0-9]+")) {
                String freq = readFirstLine(new File(cpu, "cpufreq/cpuinfo_max_freq"));
                if (freq != null) {
                    max = Math.max(max, Integer.parseInt(freq.trim()));
                }
            }
        }
        return max;
    }

    /**
     * MemTotal of /proc/meminfo ("MemTotal:  24683532 kB") in bytes; 0 where it can't be read.
     */
    public static long getTotalMemorySizeInBytes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static String readFirstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
