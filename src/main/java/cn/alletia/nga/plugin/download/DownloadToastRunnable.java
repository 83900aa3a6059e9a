/*
 * Runs on the main thread and acts on a download outcome code. Code 0 shows a start toast. Code 2
 * shows a success toast, opens the installer and reports success. Code 3 shows a long failure
 * toast and reports failure.
 */
package cn.alletia.nga.plugin.download;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;

final class DownloadToastRunnable implements Runnable {

    private ApkDownloadTask task;
    private int result;

    DownloadToastRunnable(ApkDownloadTask task, int result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        // The intent is built for every code but started only for code 2, and any other code does
        // nothing.
        Intent i = ApkDownloadTask.createInstallIntent(new File(task.apkPath));
        switch (result) {
            case 0:
                Toast.makeText(task.context, "开始下载", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(task.context, "下载成功", Toast.LENGTH_SHORT).show();
                task.context.startActivity(i);
                task.callback.onSuccess();
                break;
            case 3:
                Toast.makeText(task.context, "下载失败", Toast.LENGTH_LONG).show();
                task.callback.onFailure();
                break;
        }
    }
}
