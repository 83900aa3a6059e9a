/*
 * Reads a ZIP archive's comment. It scans backward from the end of the file for the
 * end-of-central-directory signature. It then reads the two-byte little-endian length at the end
 * of that fixed 22-byte record and loads that many comment bytes. ZipShort and ZipLong convert
 * between numbers and little-endian byte arrays. @SneakyThrows lets IOException and ZipException
 * escape without a throws clause.
 */
package cn.brivovia.library.zip;

import cn.brivovia.library.log.core.Logger;

import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.zip.ZipException;

import lombok.SneakyThrows;

/**
 * 读取ZIP包的注释
 *
 */
public class ZipCommentReader {

    private static final Logger log = Logger.getLogger(ZipCommentReader.class.getName());

    // ZIP目录结束记录的签名
    private static ZipLong endSignature = new ZipLong(101010256L);


    @SneakyThrows
    public static byte[] readComment(String zipPathName) {
        long begin = System.nanoTime();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(zipPathName, "r");
            // The file is closed in finally whether reading succeeds or throws. The elapsed time
            // is then logged, e.g. 1,500,000 ns prints "1.50ms".
            return readCommentBytes(raf);

        } finally {
            if (raf != null) {
                raf.close();
            }
            long end = System.nanoTime();
            log.debug("readComment : " + zipPathName + ", "
                    + new DecimalFormat("#0.00").format((end - begin) * 1/(1000.0 * 1000)) + "ms");
        }
    }

    @SneakyThrows
    private static byte[] readCommentBytes(RandomAccessFile raf) {
        final boolean found;
        // 目录结束记录的最小长度为22字节
        long off = raf.length() - 22L;
        // Starts at the last position where the record can begin, which holds when the archive has
        // no comment.
        raf.seek(off);

        byte[] signature = endSignature.toBytes();

        // Reads one byte at off and compares it with the first signature byte. On a match it reads
        // the next three; otherwise it moves back one byte. read() returns -1 at end of file,
        // which ends the scan as not found.
        int temp = raf.read();
        for (;;) {
            if (temp == -1) {
                found = false;
                break;
            }
            if (temp == signature[0]) {
                if (raf.read() == signature[1] && raf.read() == signature[2] && raf.read() == signature[3]) {
                    found = true;
                    break;
                }
            }
            // After a mismatch, including a partial match, the scan resumes one byte before the
            // previous start.
            --off;
            raf.seek(off);
            temp = raf.read();
        }

        if (!found) {
            throw new ZipException("archive is not a ZIP archive");
        }
        // off now points at the record start. Adding 22 gives its end, and the length field
        // occupies the last two bytes. For a record at 1000, the length is at 1020-1021 and the
        // comment begins at 1022.
        off += 22L;
        raf.seek(off - 2);// 注释长度字段位于目录结束记录偏移20处

        byte[] commentLengthBytes = new byte[2];
        raf.readFully(commentLengthBytes);

        ZipShort commentLength = new ZipShort(commentLengthBytes);
        // A zero length gives null rather than an empty array, so callers must handle null.
        byte[] comment = commentLength.getValue() == 0 ? null : new byte[commentLength.getValue()];
        if (comment != null)
            raf.read(comment);
        return comment;
    }

    /**
     * Unsigned 16-bit little-endian value: bytes {0x34, 0x12} give 0x1234, which is 4660.
     */
    public final static class ZipShort implements Cloneable {
        private int value;

        public ZipShort(byte[] bytes) {
            this(bytes, 0);
        }

        private ZipShort(byte[] bytes, int offset) {
            // Masking after the shift discards the sign extension of bytes at 0x80 or above.
            value = bytes[offset + 1] << 8 & 0xFF00;
            value += bytes[offset] & 0xFF;
        }

        public ZipShort(int value) {
            this.value = value;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null || !(o instanceof ZipShort))
                return false;
            return value == ((ZipShort) o).getValue();
        }

        /**
         * Inverse of the byte constructor: low byte first, then high byte.
         */
        public final byte[] toBytes() {
            byte[] result = new byte[2];
            result[0] = (byte) (value);
            result[1] = (byte) ((value & 0xFF00) >> 8);
            return result;
        }

        public final int getValue() {
            return value;
        }

        @Override
        public final int hashCode() {
            return value;
        }
    }

    /**
     * 32-bit little-endian value; this class uses it only to build the signature bytes for the
     * scan.
     */
    public final static class ZipLong implements Cloneable {
        private long value;

        public ZipLong(long value) {
            this.value = value;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null || !(o instanceof ZipLong))
                return false;
            return value == ((ZipLong) o).value;
        }

        /**
         * 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
         */
        public final byte[] toBytes() {
            byte[] result = new byte[4];
            result[0] = (byte) (value & 0xFFL);
            result[1] = (byte) ((value & 0xFF00L) >> 8);
            result[2] = (byte) ((value & 0xFF0000L) >> 16);
            result[3] = (byte) ((value & 0xFF000000L) >> 24);
            return result;
        }

        @Override
        public final int hashCode() {
            // Truncates to int; values that are equal still give the same hash.
            return (int) value;
        }
    }


}
