package cn.alletia.nga.plugin.tit.core.ngJsBridge;

import android.content.DialogInterface;

/**
 * Cancel listener. AlertDialog closes itself on a button click, so nothing else is needed.
 */
final class NoopClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
