/*
 * Confirms the pending JavaScript prompt with the text from the dialog's input field when OK is
 * pressed, making that text the return value of the page's prompt().
 */
package cn.alletia.nga.plugin.tit.core;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

// Ok回调监听
final class PromptOkListener implements DialogInterface.OnClickListener {

    private EditText     input;
    private JsPromptResult result;

	/**
	 * Constructor.
	 *
	 * @param result
	 */
    PromptOkListener(BridgeChromeClient client, EditText input, JsPromptResult result) {
        this.input = input;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so anything typed after the dialog opened is included.
        String msg = this.input.getText().toString();
        this.result.confirm(msg);
    }
}
