/*
 * Classifies file names and performs basic file operations for the download code. getFormatType
 * maps a path to a FILE_TYPE_* label, and getFileTypeOrderIndex turns that label into a
 * FILE_ORDER_* rank. getFileType classifies by extension alone and reports gdv on its own. The
 * remaining methods move, copy, read, write and delete files. Most of them log failures rather
 * than throw. No state is kept.
 */
package me.vd.lib.download.utils;

import android.text.TextUtils;

import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashReportUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文件工具类
 *
 */
public final class FileUtils {

    /**
     * Labels returned by getFormatType and getFileType. getFileTypeOrderIndex switches on them, so
     * their values must stay distinct.
     */
    public static final String FILE_TYPE_FOLDER = "folder";
    public static final String FILE_TYPE_VIDEO = "video";
    public static final String FILE_TYPE_AUDIO = "audio";
    public static final String FILE_TYPE_IMAGE = "image";
    public static final String FILE_TYPE_APK = "apk";
    public static final String FILE_TYPE_TEXT = "text";
    public static final String FILE_TYPE_ZIP = "zip";
    public static final String FILE_TYPE_DOC = "doc";
    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_TYPE_OTHER = "other";// 未知文件类型

    public static final String FILE_GODAP_VIDEO_TYPE = "gdv";// gdv视频文件扩展名

    /**
     * Ranks returned by getFileTypeOrderIndex, one per label that has a case there.
     */
    public static final int FILE_ORDER_VIDEO = 1;// 视频文件排序
    public static final int FILE_ORDER_AUDIO = 2;// 音频文件排序
    public static final int FILE_ORDER_IMAGE = 3;// 图片文件排序
    public static final int FILE_ORDER_APK = 4;// apk文件排序
    public static final int FILE_ORDER_DOC = 5;// 　文档文件排序
    public static final int FILE_ORDER_PDF = 6;// 　pdf文档文件排序
    public static final int FILE_ORDER_ZIP = 7;// 　zip文件排序
    public static final int FILE_ORDER_OTHER = 8;// 　其它文件排序

    public static int getFileTypeOrderIndex(String fileName) {
        // Folder, text and empty names all fall through to FILE_ORDER_OTHER, because only the
        // listed labels have cases.
        String format = getFormatType(fileName);
        if(TextUtils.isEmpty(format)) {
            return FILE_ORDER_OTHER;
        }
        switch(format) {
            case FileUtils.FILE_TYPE_VIDEO:
                return FILE_ORDER_VIDEO;
            case FileUtils.FILE_TYPE_AUDIO:
                return FILE_ORDER_AUDIO;
            case FileUtils.FILE_TYPE_IMAGE:
                return FILE_ORDER_IMAGE;
            case FileUtils.FILE_TYPE_APK:
                return FILE_ORDER_APK;
            case FileUtils.FILE_TYPE_DOC:
                return FILE_ORDER_DOC;
            case FileUtils.FILE_TYPE_PDF:
                return FILE_ORDER_PDF;
            case FileUtils.FILE_TYPE_ZIP:
                return FILE_ORDER_ZIP;
            default:
                return FILE_ORDER_OTHER;


        }
    }

    /**
     * 获取文件格式化类型
     */
    public static String getFormatType(String fileName) {
        // Checks the filesystem first, so an existing directory is a folder whatever its name.
        // ".gdv.temp" is tested before the extension, because its last extension is "temp".
        if(TextUtils.isEmpty(fileName)) {
            return "";
        }
        File file = new File(fileName);
        if(file.isDirectory()) {// 文件夹
            return FILE_TYPE_FOLDER;
        }
        if(fileName.endsWith(".gdv.temp")) {
            return FILE_TYPE_VIDEO;
        }
        // The extension is everything after the last dot, lowercased. A name without a dot uses
        // the whole name, so "Clip.MKV" gives "mkv" and the bare name "mp4" also counts as video.
        String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        if(end.equals("apk")) {
            return FILE_TYPE_APK;

        } else if(end.equals("mp4") || end.equals("avi") || end.equals("3gp") || end.equals("rmvb") || end.equals("gdv")
                || end.equals("ts") || end.equals("f4v") || end.equals("mkv") || end.equals("mov") || end.equals("wmv") || end.equals("mpg") ) {// 视频
            return FILE_TYPE_VIDEO;

        } else if(end.equals("mp3") || end.equals("mid") || end.equals("wav") || end.equals("flac") || end.equals("m4a")
                || end.equals("ogg") || end.equals("amr") || end.equals("mpeg") || end.equals("aac")) {// 音频
            return FILE_TYPE_AUDIO;

        } else if(end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {// 图片
            return FILE_TYPE_IMAGE;

        } else if(end.equals("txt") || end.equals("log")) {// 文本
            return FILE_TYPE_TEXT;

        } else if(end.equals("zip") || end.equals("rar")) {// 压缩包
            return FILE_TYPE_ZIP;

        } else if(end.equals("doc") || end.equals("docx") || end.equals("ppt") || end.equals("pptx") || end.equals("els")
                || end.equals("elsx")) {
            return FILE_TYPE_DOC;

        } else if(end.equals("pdf")) {
            return FILE_TYPE_PDF;

        } else {// 未知格式
            return FILE_TYPE_OTHER;

        }
    }

    /**
     * 获取文件格式化类型
     */
    public static String getFileType(String fileName) {
        // Unlike getFormatType, this never touches the filesystem. It returns "gdv" instead of
        // video for .gdv, and it has no mkv entry, so mkv is reported as other.
        if(TextUtils.isEmpty(fileName)) {
            return "";
        }
        String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        if(end.equals("apk")) {
            return "apk";

        } else if(end.equals("mp4") || end.equals("avi") || end.equals("3gp") || end.equals("rmvb") || end.equals("ts")
                || end.equals("f4v") || end.equals("mov") || end.equals("wmv") || end.equals("mpg")) {
            return FILE_TYPE_VIDEO;

        } else if(end.equals("mp3") || end.equals("mid") || end.equals("wav") || end.equals("flac") || end.equals("m4a")
                || end.equals("ogg") || end.equals("amr") || end.equals("mpeg") || end.equals("aac")) {
            return FILE_TYPE_AUDIO;

        } else if(end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
            return FILE_TYPE_IMAGE;

        } else if(end.equals("txt") || end.equals("log")) {
            return FILE_TYPE_TEXT;

        } else if(end.equals("zip") || end.equals("rar")) {
            return FILE_TYPE_ZIP;

        } else if(end.equals("doc") || end.equals("docx") || end.equals("ppt") || end.equals("pptx") || end.equals("els")
                || end.equals("elsx")) {
            return FILE_TYPE_DOC;

        } else if(end.equals("pdf")) {
            return FILE_TYPE_PDF;

        } else if(end.equals(FILE_GODAP_VIDEO_TYPE)) {// gdv视频格式
            return FILE_GODAP_VIDEO_TYPE;

        } else {
            return FILE_TYPE_OTHER;

        }
    }

    /**
     * 移动文件到另个地方
     */
    public static boolean moveFile(File oldFile, File targetFile) throws Exception {
        // Rename only, after creating the target's parent folders. It returns false rather than
        // throwing when the rename fails, for example across storage volumes. A target with no
        // parent, such as a bare file name, throws NullPointerException.
        if(!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        return oldFile.renameTo(targetFile);

    }

    public static void deleteFile(String path) {
        // Missing files are skipped and the delete result is discarded. A directory is removed
        // only when it is already empty.
        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
    }

    public static String getMp3FileSuffix(String downloadUrl) {
        int index = downloadUrl.lastIndexOf("?");
        if(index != -1) {
            downloadUrl = downloadUrl.substring(0, index);
        }
        return downloadUrl.substring(downloadUrl.lastIndexOf("."), downloadUrl.length());
    }

    public static void moveFile(String oldPath, String targetPath) {
        // Copies in 1 KB chunks and deletes the source only after the target is flushed and
        // closed, so it works where a rename cannot. Failures are logged, and there is no return
        // value to check.
        try {
            File file = new File(targetPath);
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            InputStream inputStream = new FileInputStream(oldPath);
            FileOutputStream fileOutputStream = new FileOutputStream(targetPath);
            byte[] buffer = new byte[1024];
            int byteread = 0;
            while((byteread = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, byteread);
            }
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            new File(oldPath).delete();
        } catch (final Exception ex) {
            GLog.e("More file exception: " + CrashReportUtils.getCrashReport(ex));
        }
    }

    /**
     * Read from file.使用默认编码
     */
    public static String readFromFile(String filePath) {
        // Sizes the buffer from file.length(), does a single read, and decodes with the platform
        // default charset. On failure the exception is logged and the buffer is decoded anyway.
        GLog.v("Read from file: " + filePath);
        File file = new File(filePath);
        byte[] input_buffer = new byte[(int)file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(input_buffer);
            fis.close();
        } catch (Exception e) {
            GLog.v("Read from file Exception. " + CrashReportUtils.getCrashReport(e));
        }
        return new String(input_buffer);
    }

    /**
     * Read the first line from file.支持UTF8编码
     */
    public static String readFromFileUTF8(String filePath) {
        // Returns only the first line, without its terminator. An empty file gives null, because
        // readLine returns null at the end. If opening or reading fails, the initial "" is
        // returned.
        GLog.v("Read from file: " + filePath);
        String data = "";
        File file = new File(filePath);
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br  = new BufferedReader(isr);
            data = br.readLine();
            br.close();
        } catch (Exception e) {
            GLog.v("Read from file Exception. " + CrashReportUtils.getCrashReport(e));
        }
        return data;
    }

    public static void writeToFile(String content, String filePath) {
        // Creates the parent folders, then truncates and overwrites the file with content in the
        // platform default charset. Errors are logged, not thrown.
        File file = new File(filePath);
        try {
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception ex) {
            GLog.e("Write to file exception: " + CrashReportUtils.getCrashReport(ex));
        }
    }

    public static byte[] readBytesFromFile(String filePath) {
        // The array length is fixed from file.length(), cast to int, before the file is opened,
        // and it is filled by one read.
        File file = new File(filePath);
        int length = (int)file.length();
        byte[] content = new byte[length];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(content, 0, length);
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 删除目录下所有的文件与文件夹
     *
     * @param file 要删除的目录
     */
    public static void deleteDirectory(File file) {
        // Deletes children depth first, then the directory itself. When listFiles gives null,
        // which happens for a regular file or an unreadable directory, it returns without deleting
        // anything.
        if(file.exists()) {
            File[] children = file.listFiles();
            if(children == null) {
                return;
            }
            for (int i = 0; i < children.length; i++) {
                if(children[i].isDirectory()) {
                    deleteDirectory(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }
        file.delete();
    }

    /**
     * Delete file.
     */
    public static void deleteFile(File file) {
        // Recursive like deleteDirectory, but it also removes plain files and still tries to
        // delete a directory whose listing is null. Delete results are ignored, so a child that
        // fails to delete keeps its parent in place.
        if(file.exists() == false)
            return;
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null && files.length > 0) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
            file.delete();
        } else {
            file.delete();
        }
    }

}
