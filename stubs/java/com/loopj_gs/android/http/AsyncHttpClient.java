// Stand-in for the game's renamed copy of android-async-http's AsyncHttpClient: hands on to the
// served com.loopj.android.http.AsyncHttpClient (1.4.4), logging each GET so a run shows what it sent.
package com.loopj_gs.android.http;

import android.util.Log;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    @Override
    public RequestHandle get(String url, ResponseHandlerInterface responseHandler) {
        Log.i("AsyncHttpClient", "GET " + url);
        return super.get(url, responseHandler);
    }
}
