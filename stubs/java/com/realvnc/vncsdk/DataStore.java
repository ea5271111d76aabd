// Stand-in for com.realvnc.vncsdk.DataStore (the proprietary VNC SDK, not served): the session
// data store is a file at the given path, created when missing.
package com.realvnc.vncsdk;

import java.io.File;
import java.io.IOException;

public class DataStore {
    private static File sFile;

    public static void createFileStore(String path) throws Library.VncException {
        File file = new File(path);
        try {
            if (!file.exists() && !file.createNewFile()) {
                throw new Library.VncException("cannot create data store " + path);
            }
        } catch (IOException e) {
            throw new Library.VncException("cannot create data store " + path + ": " + e.getMessage());
        }
        if (!file.canWrite()) {
            throw new Library.VncException("data store not writable: " + path);
        }
        sFile = file;
    }
}
