/*
 * Cancels the pending JavaScript prompt result when the dialog's Cancel button is pressed, so the
 * page's prompt() call returns null.
 */
package cn.alletia.nga.plugin.tit.core;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class PromptCancelListener implements DialogInterface.OnClickListener {

    private JsPromptResult result;

	/**
	 * Constructor.
	 *
	 * @param result
	 */
    PromptCancelListener(BridgeChromeClient client, JsPromptResult result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.result.cancel();
    }

}
