/*
 * Downloads a URL on a background thread into nga_game.apk in the public Downloads directory and
 * shows the percentage in a notification. Redirects are resolved first with HEAD requests, and
 * then the final URL is fetched. The outcome codes 0 (started), 2 (success) and 3 (failure) go
 * through notifyProgress. It posts a DownloadToastRunnable to the main thread and sends the code
 * to the result receiver when one is set. That runnable reads the package-visible fields apkPath,
 * context and callback.
 */
package cn.alletia.nga.plugin.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.stat.report.StatReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloadTask extends AsyncTask<String, Integer, Integer> {

    private static final Logger LOG = Logger.getLogger(ApkDownloadTask.class.getName());

    /**
     * Set in doInBackground before start code 0 is posted, so the runnable can build the install
     * intent from it.
     */
    String apkPath;
    Context context;
    DownloadCallback callback;
    /**
     * When this is null, only the toast runnable learns the outcome.
     */
    private ResultReceiver resultReceiver;


    public ApkDownloadTask(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private NotificationCompat.Builder notification;

    private NotificationManager notificationManager;

    private int notificationId;

    @Override
    protected Integer doInBackground(String... params) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time in milliseconds is cast to int and used as this download's notification
        // id.
        notificationId = (int) System.currentTimeMillis();
        notification = new NotificationCompat.Builder(context);
        notification.setContentTitle("下载应用").setSmallIcon(android.R.drawable.ic_dialog_info);

        InputStream is = null;
        OutputStream fileos = null;
        HttpURLConnection connection = null;
        Integer result = null;
        try {
            apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                    + "/nga_game.apk";
            // Follows 301 and 302 answers first, so the GET below goes to the final location.
            String url = resolveRedirect(params[0]);
            URL u = new URL(url);
            MimeTypeMap.getFileExtensionFromUrl(url);
            // Posts code 0 for the start toast. This runs on the worker thread, but the handler
            // moves the toast onto the main thread.
            notifyProgress(0);
            notification.setContentTitle("nga_game.apk");
            connection = (HttpURLConnection) u.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 response gives failure code 3 before any file is written.
                return 3;
            }

            // this will be useful to display download percentage
            // might be -1: unknown
            int fileLength = connection.getContentLength();
            // download the file
            is = connection.getInputStream();
            fileos = new FileOutputStream(apkPath);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int i = 0;
            // Copies the body in 4096-byte chunks until the stream ends.
            while ((count = is.read(data)) != -1) {
                // allow canceling
                if (isCancelled())  {
                    is.close();
                    // A cancelled download returns null instead of a code. The finally block still
                    // closes the streams.
                    return null;
                }
                total += count;

                fileos.write(data, 0, count);
                // publishing the progress....
                if (fileLength > 0 && (i % 60 == 0 || total == fileLength))  {// only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                }
                i ++;
            }
            result =2;
        } catch (Exception e) {
            LOG.error(e);
            // Any exception is logged, reported as a download_fail tech stat with the original
            // URL, and turned into code 3.
            StatReporter.getInstance().reportTechStat("download_fail", params[0], e.getMessage());
            result = 3;
        } finally {
            // The streams and the connection are closed on every exit, including the early returns
            // above.
            try {
                if (fileos != null)
                    fileos.close();
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The final code takes the same toast and receiver path as start code 0.
        notifyProgress(result);
    }


    private void notifyProgress(int result) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new DownloadToastRunnable(this, result));
        if (resultReceiver != null) {
            resultReceiver.send(result, new Bundle());
        }
    }

    public static Intent createInstallIntent(File file) {
        Uri uri= Uri.fromFile(file);
        String type;
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf(".")+1,name.length());
        if("apk".equals(extension)) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*/*";
        }
        Intent intent= new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        return intent;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // At 100 the text changes to a done message instead of a percentage.
        if (progress[0] == 100) {
            notification.setContentText("下载完成");
            notification.setProgress(100, 100, false);
        } else {
            notification.setContentText(progress[0] + "%");
            notification.setProgress(100, progress[0], false);
        }

        // Posting again under the same id updates one notification instead of adding new ones.
        notificationManager.notify(notificationId, notification.build());
    }

    public final void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    /**
     * Sends HEAD requests that do not follow redirects themselves. Each 301 or 302 replaces the
     * link with its Location header, until another code or an I/O error ends the loop. After an
     * error the last link reached is returned.
     */
    private static String resolveRedirect(String link) {
        boolean redirect = false;
        String newLink = link;
        do {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(newLink).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("HEAD");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
                conn.connect();
                int responseCode = conn.getResponseCode();
                // Only 301 and 302 count as redirects, so any other code ends the loop.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    newLink = conn.getHeaderField("Location");
                    redirect = true;
                } else {
                    redirect = false;
                }
                conn.disconnect();
            } catch (IOException e) {
                redirect = false;
            }

        } while (redirect);
        return newLink;
    }
}
