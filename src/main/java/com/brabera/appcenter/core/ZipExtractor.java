package com.brabera.appcenter.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 安全 ZIP 解压（防 ZIP Slip / 路径越界）
 *
 * <p>典型调用链路：
 * <pre>
 *   File stage = new File(bundlesDir, "id.stage");
 *   FileUtils.deleteRecursively(stage);
 *   stage.mkdirs();
 *   ZipExtractor.extract(zipFile, stage);  // 内部做 path traversal 校验
 * </pre>
 *
 * <p>zip 内含越界路径时抛出 {@link IOException}，调用方负责清理 stage。
 */
public final class ZipExtractor {

    private ZipExtractor() {}

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 解压 {@code zip} 到 {@code destRoot}，带 path traversal 校验。
     *
     * @param zip      待解压的 zip 文件，必须存在可读
     * @param destRoot 解压目标目录
     * @throws IOException 解压失败 / 越界路径 / 写盘异常
     */
    public static void extract(File zip, File destRoot) throws IOException {
        // Canonical paths resolve ".." and symlinks, so the prefix check compares real locations.
        String destRootPath = destRoot.getCanonicalPath();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[BUFFER_SIZE];
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destRoot, entry.getName());
                String outPath = out.getCanonicalPath();
                // The separator is appended so that a sibling such as "x.stage2" does not pass as
                // being inside "x.stage". An entry that resolves to the root itself is allowed.
                if (!outPath.equals(destRootPath)
                        && !outPath.startsWith(destRootPath + File.separator)) {
                    throw new IOException("zip 内含越界路径: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.exists() && !out.mkdirs()) {
                        throw new IOException("无法创建目录: " + entry.getName());
                    }
                    continue;
                }
                File parent = out.getParentFile();
                // Parent directories are created here because a zip may omit directory entries.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("无法创建目录: " + entry.getName());
                }
                // An existing file is overwritten. read returns only the current entry's bytes and
                // -1 at its end.
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
    }
}
