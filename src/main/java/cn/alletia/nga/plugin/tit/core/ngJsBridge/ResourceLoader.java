/*
 * Answers a web request from the app's assets, guessing the MIME type from the name's extension
 * and labelling the stream UTF-8.
 */
package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.IOException;

/**
 * 从宿主应用的 assets 加载网页请求的本地资源
 */
public final class ResourceLoader {

    /**
     * @return 资源的应答, assets 中没有时为 null
     */
    public static WebResourceResponse load(Context context, String name) {
        try {
            // The MIME type is null when the extension is unknown or absent.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            return new WebResourceResponse(mimeType, "UTF-8", context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }
}
