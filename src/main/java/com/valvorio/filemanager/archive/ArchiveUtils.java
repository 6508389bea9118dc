/*
 * Wraps zip4j for checking, extracting and password-protecting zip files, turning failures from
 * the extract and password calls into a boolean or a result code instead of an exception.
 * applyPassword streams each entry of the old archive into an encrypted copy, then swaps the copy
 * in for the original.
 */
package com.valvorio.filemanager.archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Zip archive checks, extraction and password protection.
 */
public class ArchiveUtils {

    public static final int RESULT_OK = 0;
    /** The archive could not be read or written. */
    public static final int RESULT_FAILED = 3;
    /** The password does not open the archive. */
    public static final int RESULT_WRONG_PASSWORD = 5;

    public static boolean isArchive(String path) {
        return new ZipFile(path).isValidZipFile();
    }

    public static boolean extract(String zipPath, String destDir) {
        try {
            new ZipFile(zipPath).extractAll(destDir);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null password fails at toCharArray and is caught as RESULT_FAILED; only a ZipException of
     * type WRONG_PASSWORD yields RESULT_WRONG_PASSWORD.
     */
    public static int extractWithPassword(String zipPath, String destDir, String password) {
        try {
            new ZipFile(zipPath, password.toCharArray()).extractAll(destDir);
            return RESULT_OK;
        } catch (ZipException e) {
            return e.getType() == ZipException.Type.WRONG_PASSWORD ? RESULT_WRONG_PASSWORD : RESULT_FAILED;
        } catch (Exception e) {
            return RESULT_FAILED;
        }
    }

    /** Rewrites the zip with every entry encrypted by the password. */
    public static boolean applyPassword(String zipPath, String password) {
        File zip = new File(zipPath);
        // The copy sits beside the original, for example a.zip.tmp for a.zip, so the rename stays
        // within one folder.
        File encrypted = new File(zipPath + ".tmp");
        ZipInputStream in = null;
        ZipOutputStream out = null;
        try {
            in = new ZipInputStream(new FileInputStream(zip));
            out = new ZipOutputStream(new FileOutputStream(encrypted), password.toCharArray());
            byte[] buffer = new byte[8192];
            LocalFileHeader header;
            while ((header = in.getNextEntry()) != null) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(header.getFileName());
                // Folder entries carry no data and are written unencrypted, while files get
                // standard zip encryption.
                parameters.setEncryptFiles(!header.isDirectory());
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                out.putNextEntry(parameters);
                int read;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // each entry is copied separately.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.closeEntry();
            }
            in.close();
            out.close();
            // Returns true only when both the delete and the rename succeed; if the delete fails,
            // the .tmp file is left beside the untouched original.
            return zip.delete() && encrypted.renameTo(zip);
        } catch (Exception e) {
            // Cleanup for a failure midway: the streams are closed, possibly a second time, and
            // the partial copy is removed, while the original was only read.
            closeQuietly(in);
            closeQuietly(out);
            encrypted.delete();
            return false;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
