// Stand-in for a SnappyDB store: one Gson JSON file per key in a directory.
package com.snappydb;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DB {
    private final File dir;
    private final Gson gson = new Gson();

    DB(File dir) {
        this.dir = dir;
    }

    /**
     * Each key is used as a file name here, while the real store keeps its keys inside one
     * database.
     */
    private File file(String key) {
        return new File(dir, key + ".json");
    }

    public void put(String key, Object value) throws SnappydbException {
        try {
            Files.write(file(key).toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SnappydbException(e.toString());
        }
    }

    public <T> T getObject(String key, Class<T> type) throws SnappydbException {
        if (!exists(key)) throw new SnappydbException("Key not found: " + key);
        try {
            return gson.fromJson(new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8), type);
        } catch (IOException | RuntimeException e) {
            throw new SnappydbException(e.toString());
        }
    }

    public boolean exists(String key) throws SnappydbException {
        return file(key).isFile();
    }

    /** Deleting a missing key is not an error. */
    public void del(String key) throws SnappydbException {
        file(key).delete();
    }
}
