package com.sylelor;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * A WebView that, while it swallows keys, keeps each key press to itself; otherwise a key press
 * goes to the listener's onKeyDownSwallowKeyNO, where one is set. The listener serves every
 * instance: the web layer's and the purchase page's.
 */
public class GSWebViewBase extends WebView {

    public interface IGSWebViewListener {
        void sendString(String str);
        void onKeyDownSwallowKeyNO();
    }

    private boolean mSwallowKey = false;
    private static IGSWebViewListener mListener = null;

    public GSWebViewBase(Context context) {
        super(context);
    }

    public void setSwallowKey(boolean swallowKey) {
        mSwallowKey = swallowKey;
    }

    public void setGSWebViewListener(IGSWebViewListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mSwallowKey) {
            super.onKeyDown(keyCode, event);
            return true;
        }
        if (mListener != null) {
            mListener.onKeyDownSwallowKeyNO();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
