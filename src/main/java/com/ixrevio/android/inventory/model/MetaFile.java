/*
 * Metadata entry whose content is a list of linked files. Each file is read as an ID and a name
 * from the files array of the same JSON object that Meta's constructor reads.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaFile extends Meta implements Serializable {

    public static class FileLink implements Serializable {

        private static final long serialVersionUID = -7304615398422826425L;

        private int fileID;
        private String name;

        FileLink(JSONObject file) throws JSONException {
            fileID = file.getInt("fileID");
            name = file.getString("name");
        }

        public int getFileID() {
            return fileID;
        }

        public String getName() {
            return name;
        }
    }

    private static final long serialVersionUID = 1324210413779248689L;

    private List<FileLink> files = new ArrayList<>();

    MetaFile(JSONObject meta) throws JSONException {
        super(meta);

        // getJSONArray throws when files is missing; Meta.fromJSON calls this constructor only
        // after checking that the array is present and non-empty.
        JSONArray jsonFiles = meta.getJSONArray("files");

        if (jsonFiles != null) {
            for (int i = 0; i < jsonFiles.length(); i++) {
                // Each element must have an integer fileID and a string name, or FileLink throws
                // and the whole entry fails.
                files.add(new FileLink(jsonFiles.getJSONObject(i)));
            }
        }
    }

    public List<FileLink> getFiles() {
        return files;
    }
}
