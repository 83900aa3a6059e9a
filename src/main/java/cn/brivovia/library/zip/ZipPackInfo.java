/*
 * Pulls a value from a ZIP comment that holds a small binary payload. The payload is a two-byte
 * magic, then a two-byte little-endian length, then a Properties text block of that length; any
 * remaining bytes are kept as extension data. readPackValue returns property "c", or null when
 * there is no comment or no such key. Payloads that fail the checks throw from the PackInfo
 * constructor through @SneakyThrows.
 */
package cn.brivovia.library.zip;

import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.zip.ZipCommentReader.ZipShort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * 输出增加到ZIP包内的信息
 *
 */
public final class ZipPackInfo {

    private static final Logger log = Logger.getLogger(ZipPackInfo.class.getName());

    /**
     * Compared by value with the first two bytes of the payload.
     */
    private static final ZipShort protocolMagic = new ZipShort(19864);

    /**
     * 从zip包内，读取某个特定的字段的值
     */
    public static String readPackValue(String zipPathName) {
        byte[] packValue = ZipCommentReader.readComment(zipPathName);
        // A missing comment returns null without any parsing.
        return packValue == null ? null : new PackInfo(packValue).properties.getProperty("c");
    }

    final static class PackInfo {
        Properties properties;
        private byte[] extendData;

        @SneakyThrows
        PackInfo(byte[] data) {
            this.properties = new Properties();
            if (data == null)
                throw new IOException("data is null");

            ByteBuffer buffer = ByteBuffer.wrap(data);

            // check MAGIC
            byte[] magic = new byte[protocolMagic.toBytes().length];
            // ByteBuffer.get throws BufferUnderflowException when fewer than two bytes remain.
            buffer.get(magic);

            ZipShort zipShort = new ZipShort(magic);
            if (!protocolMagic.equals(zipShort)) {
                throw new ProtocolException("unknow protocl [" + Arrays.toString(data) + "]");
            }

            // check data length
            if (data.length - 2 <= 2) {
                // The payload must be at least 5 bytes: the magic, the length field and at least
                // one more byte.
                throw new IOException("data.length is less than 2");
            }

            // properties
            byte[] propertiesLengthBytes = new byte[2];
            buffer.get(propertiesLengthBytes);

            ZipShort propertiesLen = new ZipShort(propertiesLengthBytes);
            int propertiesLength = propertiesLen.getValue();
            // Rejects a declared length larger than the bytes after the 4-byte header; a 20-byte
            // payload allows at most 16.
            if (data.length - 2 - 2 < propertiesLength) {
                throw new IOException("data.length is not right");
            }
            byte[] propertiesBytes = new byte[propertiesLength];
            buffer.get(propertiesBytes);

            // Properties.load with an InputStream decodes the bytes as ISO 8859-1.
            properties.load(new ByteArrayInputStream(propertiesBytes));

            // extendData
            int extendLen = data.length - 2 - propertiesLength - 2;
            // Keeps whatever follows the properties; 20 bytes with 10 bytes of properties leave 6.
            // extendData stays null when nothing remains.
            if (extendLen > 0) {
                extendData = new byte[extendLen];
                buffer.get(extendData);
            }
            log.debug(this.toString());
            log.debug("ZipPackInfoOut data bytes: " + Arrays.toString(data));
            // Decodes the whole payload, binary header included, as UTF-8 for the debug log.
            log.debug("ZipPackInfoOut data String: " + new String(data, "utf-8"));
        }

        @Override
        public final String toString() {
            return "ZipPackInfoOut [properties=" + properties + ", extendData=" + Arrays.toString(extendData) + "]";
        }
    }

}
