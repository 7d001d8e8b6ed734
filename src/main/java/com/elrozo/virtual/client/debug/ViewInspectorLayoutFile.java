/*
 * Saves view properties as a JSON object with version 1 and a "views" map from locator to property
 * name and value, stored through AtomicFile. Each read and write runs under a class-wide monitor
 * and a non-blocking lock on a ".lock" sibling, and fails at once if another process holds that
 * lock. save() merges edits into the current contents, and every write is checked by reading it
 * back. Any JSON error becomes an IOException.
 */
package com.elrozo.virtual.client.debug;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores saved view properties as a versioned JSON file. */
final class ViewInspectorLayoutFile {
    private final File path;
    private final AtomicFile file;

    ViewInspectorLayoutFile(File path) {
        this.path = path;
        file = new AtomicFile(path);
    }

    boolean exists() {
        // Also counts AtomicFile's backup, so a write that was cut off still loads.
        return path.isFile() || new File(path + ".bak").isFile();
    }

    JSONObject load() throws IOException {
        return exists() ? withLock(this::read) : new JSONObject();
    }

    JSONObject save(Map<String, Map<String, String>> edits) throws IOException {
        return withLock(() -> {
            JSONObject views = read();
            for (Map.Entry<String, Map<String, String>> viewEdit : edits.entrySet()) {
                String locator = viewEdit.getKey();
                JSONObject attributes = views.optJSONObject(locator);
                if (attributes == null) attributes = new JSONObject();
                for (Map.Entry<String, String> property : viewEdit.getValue().entrySet()) {
                    // A null value deletes the property, and a view left with no properties is
                    // dropped.
                    if (property.getValue() == null) attributes.remove(property.getKey());
                    else attributes.put(property.getKey(), property.getValue());
                }
                if (attributes.length() == 0) views.remove(locator);
                else views.put(locator, attributes);
            }
            write(views);
            return views;
        });
    }

    void clear() throws IOException {
        if (exists()) withLock(() -> {
            write(new JSONObject());
            return null;
        });
    }

    private JSONObject read() throws IOException, JSONException {
        try {
            JSONObject root = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            // A missing version reads as 0 and is rejected.
            if (root.optInt("version") != 1) throw new IOException("Unsupported layout format");
            JSONObject views = root.getJSONObject("views");
            Iterator<String> locators = views.keys();
            while (locators.hasNext()) {
                // Each entry must be an object; otherwise getJSONObject throws and withLock turns
                // that into an IOException.
                views.getJSONObject(locators.next());
            }
            return views;
        } catch (FileNotFoundException e) {
            // A missing file reads as empty unless exists() still sees it, in which case the error
            // is passed on.
            if (exists()) throw e;
        }
        return new JSONObject();
    }

    private void write(JSONObject views) throws IOException, JSONException {
        byte[] content = new JSONObject()
                .put("version", 1)
                .put("views", views)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(content);
            // Synced before finishWrite so the bytes are on disk before AtomicFile commits them.
            stream.getFD().sync();
        } catch (IOException | RuntimeException e) {
            file.failWrite(stream);
            throw e;
        }
        file.finishWrite(stream);
        // Reads the file back and fails if the stored bytes differ from what was written.
        if (!Arrays.equals(content, file.readFully())) {
            throw new IOException("Layout write did not commit");
        }
    }

    private <T> T withLock(Operation<T> operation) throws IOException {
        try {
            // The monitor serialises threads in this process first, since overlapping FileLocks
            // within one JVM throw instead of waiting.
            synchronized (ViewInspectorLayoutFile.class) {
                try (RandomAccessFile lockFile = new RandomAccessFile(path + ".lock", "rw");
                     FileLock lock = lockFile.getChannel().tryLock()) {
                    if (lock == null) {
                        throw new IOException("Layout is being saved in another process");
                    }
                    return operation.run();
                }
            }
        } catch (JSONException e) {
            throw new IOException("Invalid layout file", e);
        }
    }

    private interface Operation<T> {
        T run() throws IOException, JSONException;
    }
}
