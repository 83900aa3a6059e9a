/*
 * Keeps one download task's resume state in a binary file: file size, url, timings, the last
 * requested offset, the unfinished segments and optional extra info, behind a magic-and-length
 * header. Instances come from newDownloadCfgFile, which first deletes any existing file, or from
 * loadDownloadCfgFile, which needs the file to exist; both open it read-write and return null if
 * that fails. loadCfgData checks the header and passes the body to parseCfgData, while saveCfgData
 * builds the whole image in memory and rewrites the file from offset zero. The fields can also be
 * filled from an older SQLite record or an older fixed-layout .cfg file before the next save.
 */
package cn.uc.downloadlib.logic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.downloadlib.parameter.TaskParamExtra;
import cn.uc.downloadlib.util.CommonUtils;
import cn.uc.downloadlib.util.DownloadLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每个下载任务有一个配置文件，记录lastRequestRangeOffset, downloadingSegments等信息。
 * <pre>
 * 配置文件格式：
 *
 * {4/byte} Magic              Magic number
 * {4/byte} dataLen            data length
 *
 * {4/byte} version            配置文件版本号
 * {8/byte} filesize           文件长度
 * {4/byte} url                string length
 * {n/byte} url                url string(non-null-ended)
 * {8/byte} createTime         创建时间
 * {8/byte} downloadDuration   下载时长
 * {8/byte} lastRequestOffset  最后一个range的起始位置
 * {4/byte} packCount          分段数
 * (
 * {8/byte} start              起始
 * {8/byte} end                结束
 * )*packCount
 * {1/byte} hasExtraInfo       是否有附加信息
 * (
 * {4/byte} headMd5Len
 * {n/byte} headMd5Data
 * {4/byte} tailCrcLen
 * {n/byte} tailCrcData
 * {4/byte} packId
 * {4/byte} downloadId
 * ){0,1}
 * </pre>
 */
public class DownloadCfgFile
{
    public static final int DOWNLOAD_CFG_FILE_MAGIC_NUM = 0x87654321; // 魔数
    public static final int DOWNLOAD_CFG_FILE_VERSION_10001 = 10001; // 配置文件格式版本
    public static final String OLD_DOWNLOAD_CFG_FILE_EXT = ".cfg";
    public static final String NEW_DOWNLOAD_CFG_FILE_EXT = ".dat";
    /**
     * Caps both the total file length and the dataLen header value that loadCfgData will accept.
     */
    public static final int MAX_CFG_FILE_LENGTH = 65536;
    /**
     * Read-only source for tryRecoverFromSQLite; the query there names the table and columns
     * literally.
     */
    private static final String SQLITE_DOWNLOAD_DB_FULL_PATH
            = "/data/data/cn.brivovia.gamemanager/databases/brivovia_downloads.db";
    private static final String SQLITE_DOWNLOAD_DB_NAME = "brivovia_downloads.db";
    private static final String SQLITE_DOWNLOAD_DB_TABLE = "downloads";
    private static final int SQLITE_DOWNLOAD_DB_VERSION = 100;
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_LAST_DOWNLOAD_SNAPSHOT = "last_snapshot";

    /**
     * Null means not open; loadCfgData and saveCfgData return false while it is null, and close
     * puts it back to null.
     */
    private RandomAccessFile mCfgFile;
    private String mCfgFilePath;
    public int version;
    public long filesize;
    public String url;
    public long createTime;
    public long downloadDuration;
    public long lastRequestRangeOffset;
    /**
     * Raw list whose elements are Segment objects; saveCfgData and downloadBytes cast each element
     * to Segment.
     */
    public List downloadingSegments;
    /**
     * Null means the saved image carries a zero hasExtraInfo byte and no extra block.
     */
    public TaskParamExtra extraInfo;

    private DownloadCfgFile(String path)
    {
        // The list has to exist before reset runs, because reset clears it.
        downloadingSegments = new ArrayList();
        mCfgFile = null;
        reset();
        // Set after reset, which never touches the path, so one object stays bound to one file.
        mCfgFilePath = path;
    }

    @Override
    public String toString()
    {
        return "[download cfg] version=" + version
                + ", filesize=" + filesize
                + ", url=" + url
                + ", createTime=" + createTime
                + ", duration=" + downloadDuration
                + ", downloadBytes=" + downloadBytes()
                + ", lastOffset=" + lastRequestRangeOffset
                + ", segments=" + downloadingSegments;
    }

    /**
     * Opening twice is harmless: an already open file returns true; "rw" mode creates the file
     * when it is absent, and any failure is logged and returns false.
     */
    private boolean open()
    {
        if (mCfgFile != null)
        {
            return true;
        }
        if (mCfgFilePath != null)
        {
            try
            {
                mCfgFile = new RandomAccessFile(new File(mCfgFilePath), "rw");
                return true;
            }
            catch (Exception e)
            {
                DownloadLog.errorTrace(e);
            }
        }
        return false;
    }

    /**
     * 重置断点续传信息，不会删除已下载的文件
     */
    public synchronized void reset()
    {
        // Restores defaults without touching the file on disk; createTime becomes the current
        // time, and url becomes null, so url must be set again before saveCfgData is called.
        version = DOWNLOAD_CFG_FILE_VERSION_10001;
        filesize = 0; // 文件长度
        url = null; // 下载地址
        createTime = System.currentTimeMillis();
        downloadDuration = 0;
        lastRequestRangeOffset = 0; // 请求最后一个range的起始位置
        downloadingSegments.clear();
        extraInfo = null;
    }

    public synchronized void close()
    {
        if (mCfgFile != null)
        {
            try
            {
                mCfgFile.close();
            }
            catch (final IOException e)
            {
                DownloadLog.errorTrace(e);
            }
        }

        mCfgFile = null;
    }

    /**
     * Closes first so the handle is released, then returns true only when a regular file existed
     * at the path and was removed.
     */
    public boolean delete()
    {
        close();

        if (mCfgFilePath != null)
        {
            File file = new File(mCfgFilePath);
            if (file.exists() && file.isFile())
            {
                return file.delete();
            }
        }

        return false;
    }

    /*
     * 判断下载配置文件是否存在
     * @param strCfgFilePath 下载配置文件绝对路径
     */
    public static boolean exists(String strCfgFilePath)
    {
        File file = new File(strCfgFilePath);
        return file.exists() && file.isFile();
    }

    /**
     * 从旧版本的sqlite下载记录中恢复进度
     */
    public synchronized boolean tryRecoverFromSQLite(String strUrl)
    {
        // Looks up the first row whose uri equals strUrl and reads its last_snapshot JSON:
        // lastOffset, fileLength and a lostSegments array; segments are appended to the current
        // list rather than replacing it, and true comes back only when that array had at least one
        // entry.
        boolean ok = false;
        SQLiteDatabase db = null;
        try
        {
            db = SQLiteDatabase.openDatabase(SQLITE_DOWNLOAD_DB_FULL_PATH, null,
                    SQLiteDatabase.OPEN_READONLY);
            if (db != null)
            {
                DownloadLog.debug("tryRecoverFromSQLite openDatabase success. uri=%s",
                        strUrl);
            }
            else
            {
                DownloadLog.debug("tryRecoverFromSQLite openDatabase failed. uri=%s",
                        strUrl);
                return false;
            }

            Cursor cursor = db.rawQuery("SELECT last_snapshot FROM downloads WHERE uri=?1;",
                    new String[]
                            { strUrl });
            try
            {
                if (cursor.moveToFirst())
                {
                    // url, offset and size are assigned as soon as a row exists, even if no
                    // segments follow and the method then returns false.
                    url = strUrl;

                    String str = cursor.getString(0);
                    JSONObject json = new JSONObject(str);
                    lastRequestRangeOffset = json.optLong("lastOffset", 0);
                    filesize = json.optLong("fileLength", 0);
                    JSONArray jnodes = json.optJSONArray("lostSegments");
                    if (jnodes != null && jnodes.length() > 0)
                    {
                        for (int i = 0; i < jnodes.length(); i++)
                        {
                            // An entry that is not a JSON object fails this cast and ends parsing
                            // through the inner catch, keeping the segments added before it.
                            JSONObject jnode = (JSONObject)jnodes.opt(i);
                            if (jnode != null)
                            {
                                Segment segment = Segment.fromJson(jnode);
                                if (segment != null)
                                {
                                    downloadingSegments.add(segment);
                                }
                            }
                        }
                        DownloadLog.debug("tryRecoverFromSQLite=" + toString());
                        ok = true;
                    }
                }
            }
            catch (Exception e)
            {
                DownloadLog.errorTrace(e);
            }
            finally
            {
                cursor.close();
            }

            db.close();
        }
        catch (Exception e)
        {
            // Any failure opening or querying the database ends here, and the method returns
            // false.
            DownloadLog.warn("no database:%s, no need for search downnload record.",
                    SQLITE_DOWNLOAD_DB_FULL_PATH);
            if (db != null)
            {
                db.close();
            }
        }
        return ok;
    }

    /**
     * 旧版本带.cfg后缀的下载配置文件中读取已下载信息
     */
    public synchronized boolean tryRecoverFromOldCfg(String strOldCfgFilePath)
    {
        // The old layout is nine 8-byte words: word 0 holds the duration in bytes 0 and 1 and the
        // segment count in byte 7, word 1 the file size, word 2 the last offset, words 3 to 8 up
        // to three start and end pairs.
        File oldCfgFile = new File(strOldCfgFilePath);
        if (!oldCfgFile.exists() || oldCfgFile.length() > 9 * 8)
        {
            // 关键信息不能超过72个字节
            return false;
        }

        MappedByteBuffer bb = null;
        FileChannel channel = null;
        try
        {
            channel = new RandomAccessFile(oldCfgFile, "rw").getChannel();
            // Mapped buffers default to big-endian order, so every word is read most significant
            // byte first.
            LongBuffer longBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).asLongBuffer();

            // 分段数存在前8个字节的最后一个byte
            bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, 8);
            int segmentCount = (bb.get(7) & 0xff);
            // A count above 3 would read pairs beyond word 8, past the 72-byte limit checked
            // above.
            if (segmentCount > 3)
            {
                throw new Exception("tryRecoverFromOldCfg error: threadCount=" + segmentCount);
            }

            // 下载时长存在前两个byte
            int nUsedTime = (bb.get(0) << 8 & 0xFF00) | (bb.get(1) & 0xff);

            long filesize = longBuffer.get(1); // 文件总大小
            long lastRequestRangeOffset = longBuffer.get(2); // 最后一次请求的offset

            createTime = System.currentTimeMillis();
            this.filesize = filesize;
            this.lastRequestRangeOffset = lastRequestRangeOffset;
            // nUsedTime joins bytes 0 and 1 big-endian, so 0x01 and 0x2C give 300, and the range
            // is 0 to 65535.
            downloadDuration = nUsedTime;

            long offset = 0;
            for (int i = 0; i < segmentCount; i++)
            {
                // Pair i sits at words 2i+3 and 2i+4, so i=2 reads words 7 and 8.
                offset = longBuffer.get(i * 2 + 3);
                long end = longBuffer.get(i * 2 + 4);
                DownloadLog.debug("scan segment(%d,%d)", offset, end);
                // 检查分段信息
                if (end > this.filesize)
                {
                    // One segment ending past the file size rejects the whole old file; the catch
                    // below turns this into a false result.
                    throw new Exception("tryRecoverFromOldCfg error: segment end=" + end
                            + ", filesize=" + this.filesize);
                }

                // 长度超过256KB的分段切成256KB的小段
                if (end - offset > 262144L)
                {
                    // Cuts long ranges into 262144-byte pieces, clamping the last piece: [0,
                    // 600000) becomes [0, 262144), [262144, 524288) and [524288, 600000).
                    do
                    {
                        Segment writeBackSegment = new Segment(offset,
                                offset + 262144L);
                        if (writeBackSegment.end > end)
                        {
                            writeBackSegment.end = end;
                        }
                        offset = writeBackSegment.end;
                        downloadingSegments.add(writeBackSegment);
                    } while (end > offset);
                }
                else
                {
                    Segment segment = new Segment(offset, end);
                    downloadingSegments.add(segment);
                }
            }

            DownloadLog.debug("tryRecoverFromOldCfg=" + toString());

            return true;
        }
        catch (Exception e)
        {
            DownloadLog.errorTrace(e);
        }
        finally
        {
            // Closes the channel on success and on failure.
            CommonUtils.closeQuietly(channel);
        }
        return false;
    }

    /**
     * A regular file already at the path is deleted so the task starts with an empty file; if the
     * path is a directory it still exists after this step, and null is returned.
     */
    public static DownloadCfgFile newDownloadCfgFile(String strCfgFilePath)
    {
        File file = new File(strCfgFilePath);

        if (file.exists() && file.isFile())
        {
            file.delete();
        }

        if (!file.exists())
        {
            DownloadCfgFile cfgFile = new DownloadCfgFile(strCfgFilePath);
            if (cfgFile.open())
            {
                return cfgFile;
            }
        }

        return null;
    }

    /**
     * 载入没下完的下载配置文件
     * 外部载入后，应调用loadCfgData函数恢复真正保存的下载信息。
     */
    public static DownloadCfgFile loadDownloadCfgFile(String strCfgFilePath)
    {
        // Only checks that the path exists; the fields hold reset defaults until loadCfgData
        // succeeds.
        File file = new File(strCfgFilePath);

        if (file.exists())
        {
            DownloadCfgFile cfgFile = new DownloadCfgFile(strCfgFilePath);
            if (cfgFile.open())
            {
                return cfgFile;
            }
        }

        return null;
    }

    /**
     * The info is only kept in memory and reaches the file on the next saveCfgData.
     */
    public void setDownloadExtraInfo(TaskParamExtra info)
    {
        extraInfo = info;
    }

    /**
     * Reads the big-endian magic and dataLen header, then exactly dataLen bytes of body for
     * parseCfgData; a wrong magic, a bad length or a short read logs and returns false, while an
     * exception, including a body too short for parseCfgData, resets every field.
     */
    public synchronized boolean loadCfgData()
    {
        boolean ok = false;

        if (mCfgFile == null)
        {
            return false;
        }

        try
        {
            // Files of 24 bytes or less, or longer than MAX_CFG_FILE_LENGTH, are refused before
            // anything is read.
            if (mCfgFile.length() <= 24 || mCfgFile.length() > MAX_CFG_FILE_LENGTH)
            {
                return false;
            }

            mCfgFile.seek(0);

            int magicNum = mCfgFile.readInt();
            int dataLen = mCfgFile.readInt();
            // A one-pass loop used as a breakable block, so every failed check reaches the single
            // log line after it.
            do
            {
                if (magicNum != DOWNLOAD_CFG_FILE_MAGIC_NUM
                        || dataLen <= 0 || dataLen >= MAX_CFG_FILE_LENGTH)
                {
                    break;
                }

                byte[] databuf = new byte[dataLen];
                // One read call only; fewer bytes than dataLen count as a failure and are not
                // retried.
                int readLen = mCfgFile.read(databuf);
                if (readLen != dataLen)
                {
                    DownloadLog.error("dataLen=%i, read data len=%i.", dataLen, readLen);
                    break;
                }

                return parseCfgData(databuf);
            } while (false);
            DownloadLog.error("magicNum=%i, read data len=%i.", magicNum, dataLen);
        }
        catch (Exception e)
        {
            // parseCfgData assigns fields as it goes, so reset stops a half-read image from
            // leaving mixed values.
            reset();
            DownloadLog.errorTrace(e);
        }

        return ok;
    }

    /**
     * Reads fields in exactly the order saveCfgData writes them; a version below 10001 returns
     * false with only version changed, strings use the platform default charset both ways, and an
     * existing extraInfo object is reused and overwritten.
     */
    private boolean parseCfgData(byte[] databuf)
    {
        boolean ok = false;
        if (databuf != null)
        {
            ok = true;
            ByteBuffer bb = ByteBuffer.wrap(databuf);
            this.version = bb.getInt();
            if (this.version < DOWNLOAD_CFG_FILE_VERSION_10001)
            {
                // 只解析不低于10001的版本
                return false;
            }
            this.filesize = bb.getLong();
            int len = bb.getInt();
            byte[] rawUrl = new byte[len];
            bb.get(rawUrl);
            this.url = new String(rawUrl);
            this.createTime = bb.getLong();
            this.downloadDuration = bb.getLong();
            this.lastRequestRangeOffset = bb.getLong();
            int segmentCount = bb.getInt();
            // Clearing first makes the saved segments replace any that were already in memory.
            this.downloadingSegments.clear();
            for (int i = 0; i < segmentCount; ++i)
            {
                long segStart = bb.getLong();
                long segEnd = bb.getLong();
                Segment segment = new Segment(segStart, segEnd);
                this.downloadingSegments.add(segment);
            }
            boolean hasExtraInfo = (bb.get() != 0);
            if (hasExtraInfo)
            {
                if (extraInfo == null)
                {
                    extraInfo = new TaskParamExtra();
                }
                len = bb.getInt();
                rawUrl = new byte[len];
                bb.get(rawUrl);
                extraInfo.headMd5 = new String(rawUrl);
                len = bb.getInt();
                rawUrl = new byte[len];
                bb.get(rawUrl);
                extraInfo.tailCrc = new String(rawUrl);
                extraInfo.packageId = bb.getInt();
                extraInfo.downloadId = bb.getInt();
            }
        }
        return ok;
    }

    private int calcCfgDataLength()
    {
        // Size of the body after the 8-byte header; with a 20-byte url, two segments and no extra
        // info it is 4+8+4+20+8+8+8+4+32+1 = 97. url must be non-null.
        final int dataLen = 4 + 8 + 4 + url.getBytes().length + 8 + 8 + 8 + 4 + downloadingSegments
                .size() * 2 * 8 + 1;
        if (extraInfo != null)
        {
            // The extra block adds two length ints, the two strings and two more ints; headMd5 and
            // tailCrc must be non-null.
            return dataLen + 4 + (extraInfo.headMd5.length() + 4 + extraInfo.tailCrc
                    .length() + 4 + 4);
        }
        else
        {
            return dataLen;
        }
    }

    /**
     * Rebuilds the whole image each time instead of patching fields, so the order of puts must
     * match parseCfgData; url must already be set.
     */
    public synchronized boolean saveCfgData()
    {
        if (mCfgFile == null)
        {
            return false;
        }

        try
        {
            int dataLen = calcCfgDataLength();
            // Eight more bytes hold the magic and dataLen header in front of the body.
            ByteBuffer bb = ByteBuffer.allocate(dataLen + 8);
            bb.putInt(DOWNLOAD_CFG_FILE_MAGIC_NUM);
            bb.putInt(dataLen);

            bb.putInt(this.version);
            bb.putLong(this.filesize);
            bb.putInt(url.getBytes().length);
            bb.put(url.getBytes());
            bb.putLong(this.createTime);
            bb.putLong(this.downloadDuration);
            bb.putLong(this.lastRequestRangeOffset);
            bb.putInt(downloadingSegments.size());
            // Pairs are written in list order, and parseCfgData reads them back in the same order.
            for (Object obj : downloadingSegments)
            {
                Segment segment = (Segment)obj;
                bb.putLong(segment.start);
                bb.putLong(segment.end);
            }
            if (extraInfo == null)
            {
                bb.put((byte)0);
            }
            else
            {
                bb.put((byte)1);
                bb.putInt(extraInfo.headMd5.length());
                bb.put(extraInfo.headMd5.getBytes());
                bb.putInt(extraInfo.tailCrc.length());
                bb.put(extraInfo.tailCrc.getBytes());
                bb.putInt(extraInfo.packageId);
                bb.putInt(extraInfo.downloadId);
            }
            assert (bb.remaining() == 0);
            // Setting the length first drops the tail of an earlier, longer image so no stale
            // bytes follow the new data.
            mCfgFile.setLength(bb.position());
            mCfgFile.seek(0);
            mCfgFile.write(bb.array());
            // force(false) pushes the file content to storage without forcing metadata updates.
            mCfgFile.getChannel().force(false); // 确保数据写入文件
            return true;
        }
        catch (Exception e)
        {
            DownloadLog.errorTrace(e);
        }
        return false;
    }

    /*
     * 根据下载记录，推算已下载的字节数
     */
    public long downloadBytes()
    {
        // Everything below lastRequestRangeOffset counts as downloaded except the unfinished
        // segments: offset 1000000 with segments of 62144 and 213568 bytes gives 724288, negative
        // results become 0, and an offset of 0 always gives 0.
        long ret = 0;

        // lastOffset之前的部分除去未完成的分段视为已下载
        if (lastRequestRangeOffset > 0)
        {
            ret = lastRequestRangeOffset;

            for (int i = 0; i < downloadingSegments.size(); i++)
            {
                Segment segment = (Segment)downloadingSegments.get(i);
                ret -= (segment.end - segment.start);
            }

            if (ret <= 0)
            {
                ret = 0;
            }
        }

        return ret;
    }
}
