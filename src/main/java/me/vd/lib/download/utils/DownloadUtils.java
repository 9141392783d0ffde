/*
 * Static helpers for the download code. They build destination paths from a download type and
 * check Wi‑Fi. They rewrite the ID3v2 tags of a finished audio file, or store the title and artist
 * on a task that has not finished. For HLS, they pick a variant from a master playlist, either by
 * scanning the raw text or through a parsed MasterPlaylist, and turn a media playlist's segment
 * URIs into absolute URLs. They also decrypt AES‑CBC segment files, using an IV that can be
 * derived from the segment sequence number. Other helpers format byte counts and grab a video
 * frame. Nothing is stored between calls.
 */
package me.vd.lib.download.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaData;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.model.DownloadTaskStatus;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.download.utils.filedownloader.util.DownloadStorage;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashReportUtils;

public final class DownloadUtils {

    /**
     * @return 下载目录
     */
    public static String getDownloadCacheAbsolutePath() {
        return DownloadStorage.getDefaultSaveRootPath();
    }

    /**
     * 根据任务类型获取下载到本地的绝对路径、包含文件名
     */
    public static String generateDownloadDestPath(int downloadType, String filename, String tag) {
        // Type 2 uses tag as the extension under the audio directory, type 1 always uses .mp4
        // under the video directory, and any other type uses tag under the file directory. For
        // example, type 2 with "song" and "m4a" gives the audio path + "song.m4a". The directory
        // strings are joined directly to the name, so they must end with a separator.
        if (downloadType == 2) {// Extra audio download
            return DownloadCallbacks.getAudioDownloadPath() + filename + "." + tag;
        } else if (downloadType == 1) {// 普通视频下载
            return DownloadCallbacks.getVideoDownloadPath() + filename + ".mp4";
        }// Other
        return DownloadCallbacks.getFileDownloadPath() + filename + "." + tag;
    }

    /**
     * @return 判断 wifi是否可用
     */
    public static boolean wifiIsConnected() {
        // Only an active network of type Wi‑Fi that is connected counts. Mobile data, or no active
        // network at all, returns false. This needs DownloadCallbacks.getContext() to return a
        // usable context.
        ConnectivityManager connectivityManager = (ConnectivityManager) DownloadCallbacks
                .getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * 修改MP3文件信息
     */
    public static void modifyMusicInfo(AbstractDownloadTask downloadTask, String title, String artist, String album) {
        // A finished file is first moved to a temp path, then read with mp3agic, tagged, and saved
        // back to the original path. Reading and writing therefore use different files.
        if (downloadTask.getDownloadTaskStatus() == DownloadTaskStatus.COMPLETED) {// 然后修改id3信息，保存文件到目标路径
            String filePath = downloadTask.getDestPath();
            // For example, filename "a" and a URL ending in "x.mp3?s=1" give the audio path +
            // "a_temp.mp3". getMp3FileSuffix keeps the dot.
            String targetFilePath = DownloadCallbacks.getAudioDownloadPath() + downloadTask.getFilename() + "_temp" + FileUtils.getMp3FileSuffix(downloadTask.getDownloadUrl());
            GLog.i("Modify music info. Path: " + filePath + ", title: " + title + ", artist: " + artist);
            try {
                // If the rename fails, opening the temp path below throws and control goes to the
                // catch block with the original still in place.
                FileUtils.moveFile(new File(filePath), new File(targetFilePath));
                Mp3File mp3file = new Mp3File(targetFilePath);
                GLog.i("Modify music info. hasV1Tag: " + mp3file.hasId3v1Tag() + ", hasV2Tag: " + mp3file.hasId3v2Tag());
                ID3v2 tag = null;
                // An existing ID3v2 tag is edited in place. Otherwise a new ID3v2.4 tag is
                // attached, so the saved file always carries an ID3v2 tag.
                if (mp3file.hasId3v2Tag()) {
                    tag = mp3file.getId3v2Tag();
                } else {
                    tag = new ID3v24Tag();
                    mp3file.setId3v2Tag(tag);
                }
                GLog.i("Read Tag: title=" + tag.getTitle() + ", artist=" + tag.getArtist() + ", album=" + tag.getAlbum() + ", albumImage=" + tag.getAlbumImage());
                // 设置文件信息
                if (!TextUtils.isEmpty(title)) {
                    // Empty or null arguments leave the tag's current values unchanged.
                    tag.setTitle(title);
                }
                if (!TextUtils.isEmpty(artist)) {
                    tag.setArtist(artist);
                }
                if (!TextUtils.isEmpty(album)) {
                    tag.setAlbum(album);
                }
                // The original path is cleared before save writes the retagged file there. The
                // temp copy is removed only after the save has succeeded.
                FileUtils.deleteFile(filePath);
                mp3file.save(filePath);
                FileUtils.deleteFile(targetFilePath);
                GLog.i("Modify music info success.");
            } catch (final Exception e) {
                GLog.e("Modify music info exception. " + CrashReportUtils.getCrashReport(e));
                // The temp copy is moved back to the original path so the audio is kept.
                try {
                    // Restores only if the temp copy still exists, which means the failure came
                    // after the move. A failure before the move leaves the original untouched.
                    if (new File(targetFilePath).exists()) {
                        FileUtils.deleteFile(filePath);
                        FileUtils.moveFile(new File(targetFilePath), new File(filePath));
                    }
                } catch (final Exception restoreException) {
                    GLog.e("Restore music file exception. " + CrashReportUtils.getCrashReport(restoreException));
                }
            }
        } else {// 正在下载或者下载未开始时，则需要把文件名和标签都设置上，下载完成时利用文件名
            boolean needModify = false;
            // needModify is true only when a non-empty title or artist differs from the current
            // value. The title is stored only when non-empty; the artist is stored even when empty.
            if (!TextUtils.isEmpty(title) && !title.equals(downloadTask.getFilename())) {
                needModify = true;
            }
            if (!(TextUtils.isEmpty(artist) || artist.equals(downloadTask.getTag()))) {
                needModify = true;
            }
            // The flag is set before the filename and tag change, so the comparisons above see the
            // old values.
            downloadTask.setNeedModifyFileInfo(needModify);
            // 设置title与artist
            if (!TextUtils.isEmpty(title)) {
                downloadTask.setFileName(title);
            }
            downloadTask.setTag(artist);
        }
    }

    /**
     * Resolve multi master playlist url.
     */
    public static String resolveMultiM3u8FileUrl(String multiMasterPlaylistContent, long targetMinBD) {
        // Scans the raw master playlist text. Each pass cuts to the next #EXT-X-STREAM-INF, reads
        // the number between BANDWIDTH= and the next comma, and then drops the tag line so the
        // text starts with that variant's URI line. The first variant at or above targetMinBD wins
        // at once, and so does a variant whose BANDWIDTH cannot be found. Otherwise the highest
        // bandwidth seen is used, and "" is returned if no variant qualifies.
        String resultUrl = "";
        long maxBandWidth = 0;// 记录多个码率，当都不在设定范围内时，取其中最大值
        String result = multiMasterPlaylistContent;
        String maxBandWidthUrl = "";
        while (TextUtils.isEmpty(resultUrl) && multiMasterPlaylistContent.contains("#EXT-X-STREAM-INF")) {
            int start = multiMasterPlaylistContent.indexOf("#EXT-X-STREAM-INF");
            result = multiMasterPlaylistContent.substring(start);
            int band = -1;
            String bandWidthStr = null;
            try {
                // If BANDWIDTH= is absent, band is -1 from indexOf. If it has no comma after it,
                // substring throws and the catch sets -1. Either way the variant is taken
                // immediately.
                band = result.indexOf("BANDWIDTH=");
                bandWidthStr = result.substring(band + 10, result.indexOf(",", band));
            } catch (final Exception e) {
                band = -1;
            }
            // Character 10 is the line feed, so the text after it begins with the variant's URI.
            int offset = result.indexOf((char) 10);

            if (offset >= 0) {
                result = result.substring(offset + 1);
            } else {
                GLog.d("path error");
                break;
            }
            if (band != -1) {
                try {
                    // Example: with variants of 800000 and 2000000 and a targetMinBD of 1500000,
                    // the first is remembered as the maximum and the second is returned. A value
                    // that does not parse is skipped by the empty catch.
                    long bandWidth = Long.parseLong(bandWidthStr);
                    GLog.i("Resolve bandwidth: " + bandWidth);
                    if (bandWidth >= targetMinBD) {
                        GLog.i("Bandwidth is over " + targetMinBD + ", resolve m3u8 file url.");
                        resultUrl = result;
                        try {
                            GLog.i("M3u8 file url: " + resultUrl);
                        } catch (final Exception e) {
                        }
                        break;
                    } else if (maxBandWidth < bandWidth) {
                        maxBandWidth = bandWidth;
                        maxBandWidthUrl = result;
                        try {
                            GLog.i("current max bandWidth url: " + resultUrl);
                        } catch (final Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            } else {// Cannot find bandwidth in m3u8 file, just return.
                resultUrl = result;
                break;
            }
            // Continuing from the text after the tag line makes the next indexOf find a later tag,
            // so the loop always advances.
            multiMasterPlaylistContent = result;
        }
        // Falls back to the highest bandwidth seen. This stays "" when no variant had a parsable
        // bandwidth greater than zero, because maxBandWidth starts at 0.
        if (TextUtils.isEmpty(resultUrl)) {
            GLog.d("use maxBandWidth = " + maxBandWidthUrl);
            resultUrl = maxBandWidthUrl;
        }
        if (!TextUtils.isEmpty(resultUrl)) {// resolve the real m3u8 file.
            // result still holds everything after the tag line. Cutting at the first line feed
            // leaves only the URI. With lineEnd == 0 nothing is cut.
            int lineEnd = resultUrl.indexOf((char) 10);
            if (lineEnd > 0) {
                resultUrl = resultUrl.substring(0, lineEnd);
            }
        }
        return resultUrl;
    }

    /**
     * Resolve m3u8 file url from multi master playlist.
     */
    public static PlaylistData resolveM3u8FileUrlFromMasterPlaylist(MasterPlaylist multiMasterPlaylist, long targetMinBD, int targetWidth, long targetHeight) {
        GLog.i("Resolve M3u8File. TargetMinBD: " + targetMinBD);
        // An exact resolution match is tried first, and only when both targets are nonzero.
        // Entries without a resolution are skipped in that pass.
        PlaylistData finalItem = null;
        List<PlaylistData> list = multiMasterPlaylist.getPlaylists();
        //如果方法传进来有要求指定的宽高，做最高优先判断
        if (targetWidth != 0 && targetHeight !=0){
            for (PlaylistData item : list) {
                if (item.getStreamInfo().getResolution() == null) {
                    continue;
                }
                int width = item.getStreamInfo().getResolution().width;
                long height = item.getStreamInfo().getResolution().height;
                if (height== targetHeight&& width==targetWidth){
                    return item;
                }
            }
        }

        int maxBandWidth = 0;
        PlaylistData maxItem = null;
        // Takes the first entry in list order with bandwidth at or above targetMinBD, not the
        // closest one. For example, 500000, 3000000 and 1200000 with a target of 1000000 picks the
        // 3000000 entry. With no such entry, the highest bandwidth wins. The result is null when
        // the list is empty or no bandwidth is above zero.
        for (PlaylistData item : list) {
            int bandWidth = item.getStreamInfo().getBandwidth();
            String url = item.getUri();
            GLog.i("Bandwidth: " + bandWidth);
            if (bandWidth >= targetMinBD) {// 找到码率在要求范围内的m3u8文件，作为下载源
                finalItem = item;
                GLog.i("Bandwidth is ok. Get Uri: " + url);
                break;
            } else if (bandWidth > maxBandWidth) {
                maxBandWidth = bandWidth;
                // 记录最大码率播放列表信息
                maxItem = item;
            }
        }
        if (finalItem == null) {
            finalItem = maxItem;
        }
        return finalItem;
    }

    /**
     * Resolve the audio url of the audio group attached to the given entry.
     */
    public static String resolveM3u8AudioFileUrlFromMasterPlaylist(MasterPlaylist multiMasterPlaylist, PlaylistData finalItem) {
        GLog.i("Resolve M3u8File audio url. TargetMinBD: ");
        // Matches media entries whose group id equals the chosen entry's AUDIO group. Each match
        // overwrites audioUrl, and the scan stops at the first match marked DEFAULT or AUTOSELECT.
        // Without such a flag, the last matching entry's URI is returned. The result is null when
        // no group is set or nothing matches.
        String audioUrl = null;
        if (TextUtils.isEmpty(finalItem.getStreamInfo().getAudio())) {
            GLog.d("no audio attach");
        } else {
            String audioGroupId = finalItem.getStreamInfo().getAudio();
            List<MediaData> audioMediaEntryList = multiMasterPlaylist.getMediaData();
            if (audioMediaEntryList != null) {
                for (MediaData ent : audioMediaEntryList) {
                    if (TextUtils.equals(ent.getGroupId(), audioGroupId)) {
                        audioUrl = ent.getUri();
                        if (ent.isDefault() || ent.isAutoSelect()) {
                            break;
                        }
                    }
                }
            }
        }
        return audioUrl;
    }

    /**
     * Resolve urls from m3u8 file.
     */
    public static List<String> resolveUrlsFromPlayList(String m3u8FilePath, Playlist mediaPlaylist) {
        List<TrackData> trackSegmentList = mediaPlaylist.getMediaPlaylist().getTracks();
        List<String> resultList = new ArrayList<String>();
        for (TrackData trackSegment : trackSegmentList) {
            String uri = trackSegment.getUri();
            if (!TextUtils.isEmpty(uri)) {
                if (!(uri.startsWith("http") || TextUtils.isEmpty(m3u8FilePath))) {
                    if (uri.charAt(0) != '/') {
                        uri = m3u8FilePath + uri;
                    } else {//得到域名
                        Uri fullUrl = Uri.parse(m3u8FilePath) ;
                        uri = fullUrl.getScheme() + "://" + fullUrl.getAuthority() + uri;
                    }
                }
                GLog.i("HLS get url from m3u8: " + uri);
                resultList.add(uri);
            }
        }
        return resultList;
    }

    /**
     * Parses leniently as EXT_M3U in UTF‑8. The result may be a master or a media playlist. Parser
     * and file errors propagate to the caller.
     */
    public static Playlist resolvePlayListFromM3u8File(String filePath) throws Exception {
        File file = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(file);
        Playlist playlist = new PlaylistParser(fileInputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT).parse();
        return playlist;
    }

    // 利用解密key与iv解密文件
    public static boolean decryptFile(String sourceFilePath, String targetFilePath, byte[] keyBytes, byte[] ivBytes) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // Decrypts AES/CBC/PKCS5Padding in 64‑byte reads. update can return null or fewer bytes
        // while it holds back a block, and doFinal emits the last block with the padding removed.
        // Errors from opening the files or creating the cipher are thrown. Failures inside the
        // try, such as a bad key size or a padding error from a wrong key, return false instead.
        GLog.i("Start decrypt file. sourcePath: " + sourceFilePath + ", destPath: " + targetFilePath + ", key: " + keyBytes + ", iv: " + ivBytes);
        boolean decryptSuccess = false;
        FileInputStream fileInputStream = new java.io.FileInputStream(sourceFilePath);
        java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(targetFilePath);
        byte[] decryptedContent = null;
        // AES密码
        SecretKeySpec keyspec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            // 解密后写入目标文件
            byte[] buffer = new byte[64];
            int readLength;
            while ((readLength = fileInputStream.read(buffer)) != -1) {
                decryptedContent = cipher.update(buffer, 0, readLength);
                if (decryptedContent != null) {
                    fileOutputStream.write(decryptedContent);
                }
            }
            decryptedContent = cipher.doFinal();
            if (decryptedContent != null) {
                fileOutputStream.write(decryptedContent);
            }
            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            decryptSuccess = true;
            GLog.i("decrypt file success.");
        } catch (final Exception e) {
            GLog.e("Decrypt file exception. " + CrashReportUtils.getCrashReport(e));
        }
        return decryptSuccess;
    }

    /**
     * Generate iv for aes.
     */
    public static byte[] generateIvForAes(String defaultIV, int seqIndex) {
        // With an explicit IV, its hex digits are parsed. Otherwise the sequence number is written
        // in hex and left‑padded with zeros to 32 digits, giving a 16‑byte big‑endian IV. For
        // example, index 26 gives "1a" after 30 zeros, so every byte is zero except the last,
        // which is 0x1a.
        GLog.v("Generate IV. default: " + defaultIV + ", index: " + seqIndex);
        byte[] result = null;
        if (!TextUtils.isEmpty(defaultIV)) {// Has iv
            result = hexStringToBytes(defaultIV);
        } else {// No iv，序号需要填充进行
            String indexStr = Integer.toHexString(seqIndex);
            int padding = 32 - indexStr.length();
            for (int i = 1; i <= padding; i++) {
                indexStr = "0" + indexStr;
            }
            GLog.v("Hex String: " + indexStr);
            result = hexStringToBytes(indexStr);
        }
        return result;
    }

    /**
     * This is a plain substring test anywhere in the URL, query included. Null or empty input
     * gives false.
     */
    public static boolean isDailyMotionDownloadUrl(String downloadUrl) {
        return !TextUtils.isEmpty(downloadUrl) && downloadUrl.contains("dailymotion.com");
    }

    /**
     * Any occurrence of the variant tag marks the text as a master playlist. Null input throws.
     */
    public static boolean isMultiMasterM3u8File(String masterPlaylistContent) {
        return masterPlaylistContent.contains("#EXT-X-STREAM-INF");
    }

    /**
     * Reads exactly 32 hex digits after an optional lowercase "0x" into 16 bytes. i steps through
     * 0, 2, …, 30, and byte i/2 takes digits i and i+1. Extra digits are ignored. Fewer than 32
     * digits throw StringIndexOutOfBoundsException, and non‑hex digits throw
     * NumberFormatException.
     */
    private static byte[] hexStringToBytes(String hexString) {
        if (hexString.startsWith("0x")) {
            hexString = hexString.substring(2);
        }
        byte[] result = new byte[16];
        int start = 0;
        String resultStr = "";
        for (int i = start; i < 31; i = i + 2) {
            int byteValue = Integer.parseInt(hexString.substring(i, i + 2), 16);
            result[i / 2] = (byte) byteValue;
            resultStr = resultStr + byteValue + "  ";
        }
        GLog.v("Generate IV result: " + resultStr);
        return result;
    }

    public static String resolveDomainFromUrl(String originalUrl) {
        GLog.i("ResolveDomainFromUrl. Original url: " + originalUrl);
        if (TextUtils.isEmpty(originalUrl)) {
            return null;
        }
        int cut = originalUrl.indexOf("?");
        if (cut > 0) {
            originalUrl = originalUrl.substring(0, cut);
        }
        cut = originalUrl.lastIndexOf("/");
        if (cut > 0) {
            originalUrl = originalUrl.substring(0, cut + 1);
        }
        GLog.i("ResolveDomainFromUrl. Result url: " + originalUrl);
        return originalUrl;
    }


    /**
     * Values below 1024 are shown in bytes and below 1024 * 1024 as truncated whole KB. Values
     * below 2111832064 are shown in MB with one decimal, and anything larger in GB with two
     * decimals. For example, 1500 gives "1KB" and 1048576 gives "1.0MB". formatDouble returns a
     * double, so trailing zeros beyond the first are dropped.
     */
    public static String generateFileSizeStr(long fileSize) {
        String showSize = "";
        if (fileSize < 1024) {
            showSize = fileSize + "B";
        } else if (fileSize < 1024 * 1024) {
            showSize = fileSize / 1024 + "KB";
        } else if (fileSize < 2111832064L) {
            double size = fileSize / (1024.0 * 1024.0);
            showSize = DownloadUtils.formatDouble(size, 1) + "MB";
        } else {
            double size = fileSize * 1.0 / (1024.0 * 1024.0 * 1024.0);
            showSize = DownloadUtils.formatDouble(size, 2) + "GB";
        }
        return showSize;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value. For
     * example, 2.675 is stored slightly below itself and rounds to 2.67.
     */
    public static double formatDouble(double d, int bits) {
        BigDecimal bigDecimal = new BigDecimal(d);
        BigDecimal setScale = bigDecimal.setScale(bits, BigDecimal.ROUND_HALF_UP);
        return setScale.doubleValue();
    }

    /**
     * A null task still yields the label, so the result can always be appended to a log line.
     */
    public static String generateDownloadTaskLog(AbstractDownloadTask task) {
        if (task != null) {
            return " Task: " + task.toString();
        }
        return " Task: ";
    }

    /**
     * frameAtTime is in milliseconds and is multiplied by 1000 because getFrameAtTime takes
     * microseconds. The data source starts at fileOffset, with a length taken from available() on
     * the unread stream. Any failure returns null.
     */
    public static Bitmap getMediaFrameAtTime(String filePath, long fileOffset, long frameAtTime) {
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream inputStream = new FileInputStream(filePath);
            retriever.setDataSource(inputStream.getFD(), fileOffset, inputStream.available());
            bitmap = retriever.getFrameAtTime(frameAtTime * 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
