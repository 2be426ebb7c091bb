package com.obdatra.app.Business;

import com.obdatra.app.Business.ImageHandling.ImageModifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File operations on the app's book, cover and audio files.
 */
public class FileHandler {
    private static FileHandler fileHandler;

    private FileHandler() {
    }

    public static FileHandler getInstance() {
        if (fileHandler == null)
            fileHandler = new FileHandler();
        return fileHandler;
    }

    public void createDirectory(String path) {
        new File(path).mkdirs();
    }

    /**
     * Removes a book folder with everything in it.
     */
    public void deleteDirectory(String path) {
        ImageModifier.deleteDirectory(new File(path));
    }

    /**
     * Deletes one file. A null or empty path, or a file that is not there, is left alone.
     */
    public void deleteFile(String path) {
        if (path != null && path.length() > 0) {
            new File(path).delete();
        }
    }

    public byte[] getByteArrayFromMemory(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public void setByteArrayToFile(String path, byte[] data) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(path);
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
    }
}
