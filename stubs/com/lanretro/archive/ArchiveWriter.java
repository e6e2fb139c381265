// Stand-in for the maker's library: a UTC day's records as JSON lines in yyyy-MM-dd.json, and in
// yyyy-MM-dd.idx a line a record with its offset in the data file and its indexed fields.
package com.lanretro.archive;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArchiveWriter {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);

    private final Archive archive;
    private String day;
    private long offset;
    // File streams, since an interrupt would close a channel.
    private OutputStream data, index;

    public ArchiveWriter(Archive archive) {
        this.archive = archive;
    }

    public void init() throws IOException {
        open(System.currentTimeMillis());
    }

    public void write(long time, Map<String, Object> record) throws IOException {
        open(time);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("offset", offset);
        for(String field : archive.indexed)
            if(record.containsKey(field))
                entry.put(field, record.get(field));
        byte[] line = mapper.writeValueAsBytes(record);
        data.write(line);
        data.write('\n');
        index.write(mapper.writeValueAsBytes(entry));
        index.write('\n');
        offset += line.length + 1;
    }

    public void flush(long time) throws IOException {
        open(time);
        data.flush();
        index.flush();
    }

    public void close() throws IOException {
        if(data != null) {
            data.close();
            index.close();
            data = null;
            day = null;
        }
    }

    // Opens the files of time's day, closing the previous day's.
    private void open(long time) throws IOException {
        String d = DAY.format(Instant.ofEpochMilli(time));
        if(d.equals(day))
            return;
        close();
        File file = new File(archive.home, d + ".json");
        offset = file.length();
        data = new BufferedOutputStream(new FileOutputStream(file, true));
        index = new BufferedOutputStream(new FileOutputStream(new File(archive.home, d + ".idx"), true));
        day = d;
    }
}
