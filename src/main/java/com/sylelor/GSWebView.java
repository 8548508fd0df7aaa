/*
 * Builds one full-size WebView inside a frame and exposes it through static show and close calls
 * that run on the UI thread. Image picks start either from a page file input or from JS. They
 * return through GSPickers into one of two callbacks: a pending file-input callback or a JS call
 * carrying the upload answer. The constructor must run before any static call, since those calls
 * use the instance it records.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The web layer over the game: a GSWebViewBase, hidden until showWebView. The page's JS reaches
 * it as "gsweb": gsweb.sendString(str) goes to the listener; gsweb.pickImage() picks an image
 * that GSPickers uploads, and the upload server's answer comes back to the page's
 * onGSWebImageUploaded(answer).
 */
public class GSWebView extends FrameLayout {
    /**
     * Set by the constructor and cleared by onDestroy; the static methods dereference it.
     */
    private static GSWebView sharedInstance = null;

    private GSWebViewBase mWebView;
    /**
     * The page's file-input callback while a chooser is open; null otherwise.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;

    public static GSWebView getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The edges are cast to int, which truncates, so 10.7 becomes a 10-pixel margin; the view
     * keeps MATCH_PARENT, so right and bottom act as insets from the frame's edges.
     */
    public static void showWebView(final String url, final float left, final float top, final float right, final float bottom) {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                LayoutParams params = (LayoutParams) sharedInstance.mWebView.getLayoutParams();
                params.setMargins((int) left, (int) top, (int) right, (int) bottom);
                sharedInstance.mWebView.setLayoutParams(params);
                sharedInstance.mWebView.loadUrl(url);
                sharedInstance.setVisibility(View.VISIBLE);
                // Focus moves to the web view so that key presses reach GSWebViewBase.onKeyDown.
                sharedInstance.mWebView.requestFocus(View.FOCUS_DOWN);
            }
        });
    }

    public static void closeWebView() {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance.setVisibility(View.GONE);
                // Loading a blank page drops the old page and stops its scripts, so the next show
                // starts clean.
                sharedInstance.mWebView.loadUrl("about:blank");
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public GSWebView(GSWebViewBase.IGSWebViewListener listener) {
        super(GSGameInstance.getSharedInstance().getContext());

        mWebView = new GSWebViewBase(getContext());
        mWebView.setGSWebViewListener(listener);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // The WebView expects each callback to be answered once; a still-pending one is
                // answered null (cancelled) before it is replaced.
                if (mFilePathCallback != null)
                    mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = filePathCallback;
                startImagePicker(GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC);
                // Returning true claims the chooser, so the callback must be answered later in
                // uploadImageToWebViewCallbackBasic.
                return true;
            }
        });
        mWebView.addJavascriptInterface(new GSWebJSInterface(listener), "gsweb");
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Hidden until showWebView makes it visible.
        setVisibility(View.GONE);
        sharedInstance = this;
    }

    public static final class GSWebJSInterface {
        private final GSWebViewBase.IGSWebViewListener mListener;

        GSWebJSInterface(GSWebViewBase.IGSWebViewListener listener) {
            mListener = listener;
        }

        @JavascriptInterface
        public void sendString(String str) {
            mListener.sendString(str);
        }

        @JavascriptInterface
        public void pickImage() {
            startImagePicker(GSPickers.ACTIVITY_IMAGE_TO_WEB_JS);
        }
    }

    /** Opens the image chooser; GSPickers.onActivityResult gets the answer under requestCode. */
    private static void startImagePicker(final int requestCode) {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, requestCode);
            }
        });
    }

    /** Adds an invisible 1x1 TextView: a placeholder view for the menu. */
    public void addMenuDummyTextView() {
        TextView dummy = new TextView(getContext());
        dummy.setVisibility(View.INVISIBLE);
        addView(dummy, new LayoutParams(1, 1));
    }

    /** Hands the picked image to the page's pending file input. */
    public void uploadImageToWebViewCallbackBasic(int requestCode, int resultCode, Intent data) {
        // With no file input waiting, the result is ignored.
        if (mFilePathCallback == null)
            return;
        Uri uri = data.getData();
        // A null Uri is passed on as null, which the page sees as a cancelled pick.
        mFilePathCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
        // Cleared so the next chooser does not cancel an already-answered callback.
        mFilePathCallback = null;
    }

    /** Hands the upload server's answer to the page. */
    public void uploadImageToWebViewCallbackJS(String result) {
        // JSONObject.quote makes a quoted, escaped JS string literal; for example, a"b becomes
        // "a\"b", so the answer cannot break out of the call.
        final String js = "onGSWebImageUploaded(" + JSONObject.quote(result) + ");";
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat (API 19); older versions run the same
                // script as a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(js, null);
                } else {
                    mWebView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    public void onDestroy() {
        // The view is detached before destroy so that the frame no longer holds a destroyed
        // WebView.
        removeView(mWebView);
        mWebView.destroy();
        // Cleared only if it is still this instance, so a newer GSWebView stays reachable.
        if (sharedInstance == this)
            sharedInstance = null;
    }
}
