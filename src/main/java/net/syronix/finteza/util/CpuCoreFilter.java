/*
 * Accepts the per-core entries of the CPU sysfs folder, named "cpu" followed by digits only
 * (cpu0, cpu1, ...), so SessionInfo can count the cores; cpufreq, cpuidle and the like are left out.
 */
package net.syronix.finteza.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class CpuCoreFilter implements FileFilter {
    private static final Pattern CORE = Pattern.compile("cpu[0-9]+");

    @Override
    public boolean accept(File pathname) {
        return CORE.matcher(pathname.getName()).matches();
    }
}
