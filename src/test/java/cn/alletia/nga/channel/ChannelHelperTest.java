/*
 * Checks channel-id lookup on real zip files. Each case builds a temporary APK and may add a
 * pack-info zip comment or an assets/UCGameConfig.ini line. It then points the application's
 * sourceDir and an AssetManager at that APK, clears the cached id and calls
 * ChannelHelper.getChannelId. The cases cover three encodings of a "c=" value in the comment, two
 * encodings of a "ch=" line in the ini file, a comment whose magic doesn't match, and a pack info
 * that holds no channel.
 */
package cn.alletia.nga.channel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.util.Base64;

import cn.brivovia.library.crypto.AesCipher;
import cn.brivovia.library.crypto.DigestCodec;
import cn.brivovia.library.util.NativeUtil;
import cn.uc.security.MessageDigest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** the channel id: the APK's zip comment first, then assets/UCGameConfig.ini, else "" */
@RunWith(RobolectricTestRunner.class)
public class ChannelHelperTest {

    /**
     * The value the first two bytes of a pack-info comment must hold; packInfo writes it low byte
     * first.
     */
    private static final int MAGIC = 19864;

    @Test
    public void zipCommentChannel() throws Exception {
        // A "c=1|" value holds the channel encoded by DigestCodec and then Base64 without line
        // breaks.
        String flag5 = Base64.encodeToString(DigestCodec.encode("ch_zip5".getBytes()), Base64.NO_WRAP);
        assertEquals("ch_zip5", channel(packInfo(MAGIC, "c=1|" + flag5), null));

        // The key bytes from AbTlEZWNvZGUAry(0) are widened one by one, sign kept, because
        // m9Encode takes its key as an int array.
        byte[] aesKey = NativeUtil.AbTlEZWNvZGUAry(0);
        int[] key = new int[aesKey.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = aesKey[i];
        }
        String flag10 = Base64.encodeToString(MessageDigest.m9Encode(10, "ch_zip10".getBytes(), key), Base64.NO_WRAP);
        assertEquals("ch_zip10", channel(packInfo(MAGIC, "c=" + flag10), null));
        // A "c=" value without the "1|" prefix is expected to resolve both when it comes from
        // m9Encode with 10 and when it is AES ciphertext from the aes helper.
        assertEquals("ch_zipaes", channel(packInfo(MAGIC, "c=" + aes("ch_zipaes")), null));
    }

    @Test
    public void assetsChannelWhenTheCommentHasNone() throws Exception {
        String old = Base64.encodeToString(DigestCodec.encode("ch=ch_old".getBytes()), Base64.NO_WRAP);
        // With no zip comment the ini line is used; here its whole "ch=" text is encoded by
        // DigestCodec.
        assertEquals("ch_old", channel(null, old));

        // a comment with another magic is not a pack info
        assertEquals("ch_aes", channel(packInfo(1234, "c=1|x"), aes("ch=ch_aes")));
    }

    /**
     * Encrypts with AES in CBC mode with PKCS5 padding, using the bytes of AesCipher's key and iv,
     * then Base64 without line breaks; the tests expect the lookup to decrypt this form.
     */
    private static String aes(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AesCipher.key.getBytes(), "AES"),
                new IvParameterSpec(AesCipher.iv.getBytes()));
        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
    }

    @Test
    public void noChannelFound() throws Exception {
        // A valid pack info with no "c=" property and no ini file yields the empty string.
        assertEquals("", channel(packInfo(MAGIC, "other=1"), null));
    }

    /**
     * Writes the magic as two bytes, low byte first, then the property length the same way, then
     * the property bytes; for "c=1|x" the length bytes are 5 and 0. The length comes from
     * String.length, which equals the byte count only for single-byte text such as the ASCII used
     * here.
     */
    private static byte[] packInfo(int magic, String properties) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(magic & 0xFF);
        out.write(magic >> 8);
        out.write(properties.length() & 0xFF);
        out.write(properties.length() >> 8);
        out.write(properties.getBytes(), 0, properties.length());
        return out.toByteArray();
    }

    /** the channel id of an APK with this zip comment and this UCGameConfig.ini line */
    private static String channel(byte[] comment, String iniLine) throws Exception {
        final File apk = File.createTempFile("app", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        // Without an ini line the only entry is a one-byte classes.dex, so the APK holds no
        // UCGameConfig.ini.
        zip.putNextEntry(new ZipEntry(iniLine == null ? "classes.dex" : "assets/UCGameConfig.ini"));
        zip.write(iniLine == null ? new byte[1] : iniLine.getBytes());
        zip.close();
        if (comment != null) {
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(apk, "rw");
            // ZipOutputStream ends the file with a two-byte comment length of zero; stepping back
            // two bytes overwrites it with the new length and appends the comment after it.
            raf.seek(raf.length() - 2);
            raf.write(comment.length & 0xFF);
            raf.write(comment.length >> 8);
            raf.write(comment);
            raf.close();
        }
        // Builds an AssetManager over the temporary APK through reflection; the wrapper context
        // below returns it from getAssets.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context app = RuntimeEnvironment.getApplication();
        // Points sourceDir at the temporary APK, the file whose zip comment the lookup is expected
        // to read.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Empties the static channelId field before each lookup, so a value found for an earlier
        // case can't be returned again.
        Field cached = ChannelHelper.class.getDeclaredField("channelId");
        cached.setAccessible(true);
        cached.set(null, "");
        return ChannelHelper.getChannelId(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }
}
