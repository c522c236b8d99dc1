/*
 * Static helpers that hash a file's contents with SHA-256, delete a file tree depth-first, and
 * replace characters unsafe in file names.
 */
package com.brabera.appcenter.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/** 通用文件工具（SHA256 / 递归删除 / 文件名安全化）。 */
public final class FileUtils {
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {}

    /** 计算文件的 SHA256（小写十六进制）。 */
    public static String sha256Of(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException("计算 SHA256 失败: " + e.getMessage(), e);
        }
        // Reads in 8 KB chunks, so large APKs are hashed without being loaded whole; a missing
        // file makes FileInputStream throw IOException.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lower-case hex digits, giving 64 characters in total; a
            // negative byte prints in unsigned form, for example -1 as ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** 递归删除文件/目录，返回根节点是否删除成功。 */
    public static boolean deleteRecursively(File file) {
        // Returns false for null or a path that does not exist.
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Results for children are ignored; the root's delete then fails if any child
                    // remains, because a non-empty directory cannot be deleted.
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    /** 文件名安全化：非字母数字.-_ 替换为 _；空值回落为 bundle。 */
    public static String safeName(String value) {
        if (value == null || value.isEmpty()) {
            return "bundle";
        }
        // Each disallowed character is replaced on its own, non-ASCII letters included; for
        // example "my app/v1.2" becomes "my_app_v1.2".
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
