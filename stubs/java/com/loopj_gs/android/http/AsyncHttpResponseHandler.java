// Stand-in for the game's renamed copy of android-async-http's AsyncHttpResponseHandler: hands on
// to the served com.loopj.android.http.AsyncHttpResponseHandler (1.4.4).
package com.loopj_gs.android.http;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
