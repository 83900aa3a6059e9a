/*
 * Requests focus for the touched view on press or release if it does not already have it, and
 * returns false so the touch still reaches the view's own handling.
 */
package cn.alletia.nga.plugin.tit.core;

import android.view.MotionEvent;
import android.view.View;

final class FocusOnTouchListener implements View.OnTouchListener {
	
	FocusOnTouchListener(BridgeWebView bridgeWebView) {
    	
    }
	
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_UP:
    		if (!v.hasFocus()) {
    			v.requestFocus();
    		}
    		break;
    	}
    	return false;
    }

}
