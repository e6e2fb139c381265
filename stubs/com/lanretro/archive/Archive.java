// Stand-in for the maker's library: day files in a home directory, purged by age and size.
package com.lanretro.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class Archive {
    final File home;
    final List<String> indexed = new ArrayList<>();
    private final String name;
    private final int purgeAfter, maxSize;
    private Timer monitor;

    private Archive(Map<String, Object> config) {
        name = (String)config.get("name");
        home = new File((String)config.get("home"));
        purgeAfter = (Integer)config.get("purge_after");
        maxSize = (Integer)config.get("max_archive_size");
        for(String field : ((String)config.get("indexed_fields")).split(","))
            if(!field.isBlank())
                indexed.add(field.trim());
    }

    public static Archive configure(Map<String, Object> config) {
        return new Archive(config);
    }

    public void init() throws IOException {
        Files.createDirectories(home.toPath());
    }

    public void startMonitor() {
        purge();
        monitor = new Timer(name + " monitor", true);
        monitor.schedule(new TimerTask() {
            public void run() {
                purge();
            }
        }, 3600000, 3600000);
    }

    public void stopMonitor() {
        monitor.cancel();
    }

    // Day files older than purgeAfter days go; then the oldest days, never today, while over maxSize.
    void purge() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        TreeMap<LocalDate, List<File>> days = new TreeMap<>();
        long size = 0;
        for(File f : home.listFiles()) {
            if(!f.getName().matches("\\d{4}-\\d\\d-\\d\\d\\.(json|idx)"))
                continue;
            LocalDate day = LocalDate.parse(f.getName().substring(0, 10));
            if(day.isBefore(today.minusDays(purgeAfter))) {
                f.delete();
            } else {
                days.computeIfAbsent(day, d -> new ArrayList<>()).add(f);
                size += f.length();
            }
        }
        while(maxSize > 0 && size > maxSize * 1048576L && days.firstKey().isBefore(today)) {
            for(File f : days.pollFirstEntry().getValue()) {
                size -= f.length();
                f.delete();
            }
        }
    }

    @Override
    public String toString() {
        return home.getPath();
    }
}
