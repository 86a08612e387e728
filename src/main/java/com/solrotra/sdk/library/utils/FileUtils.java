/*
 * Creates, writes and reads text files by path, making missing parent folders first and turning
 * every IO failure into a logged false or null result. Writing and reading take an explicit
 * charset name, so a reader must pass the same one the writer used.
 */
package com.solrotra.sdk.library.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers working on paths.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Deletes the file if it exists, makes its parent folders and creates it empty.
     */
    public static boolean createFileByDeleteOldFile(String filePath) {
        File file = new File(filePath);
        // A file that exists but can't be deleted ends with false here, so the old content never
        // passes as a fresh empty file.
        if (file.exists() && !file.delete()) {
            return false;
        }
        File parent = file.getParentFile();
        // mkdirs is only tried when the folder is missing, because mkdirs returns false for a
        // folder that already exists and that would be read as failure.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            LogUtils.e("createFileByDeleteOldFile failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the text to the file (appended or replacing it) in the given charset.
     */
    public static boolean writeFileFromString(String filePath, String content, boolean append, String charsetName) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // append true adds to the end and false truncates first; try-with-resources closes the
        // writer, flushing the encoded text, even when write throws. An unsupported charset name
        // throws UnsupportedEncodingException, an IOException, so it also ends in false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), charsetName)) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            LogUtils.e("writeFileFromString failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the file's text in the given charset, or null when it can't be read
     */
    public static String readFile2String(String filePath, String charsetName) {
        File file = new File(filePath);
        // isFile is false both for a missing path and for a folder, so either returns null before
        // any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName))) {
            // Reading in 1024-char chunks keeps line breaks exactly as in the file, which readLine
            // would drop.
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            LogUtils.e("readFile2String failed: " + e.getMessage());
            return null;
        }
    }
}
