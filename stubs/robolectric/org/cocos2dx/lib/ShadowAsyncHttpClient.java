// Robolectric shadow over the served android-async-http client: logs each GET under the tag
// "AsyncHttpClient", so a run shows what it sent, and then sends it as usual.
package org.cocos2dx.lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AsyncHttpClient.class)
public class ShadowAsyncHttpClient {
    @RealObject
    private AsyncHttpClient realClient;

    @Implementation
    protected RequestHandle get(String url, ResponseHandlerInterface responseHandler) {
        Log.i("AsyncHttpClient", "GET " + url);
        return reflector(ClientReflector.class, realClient).get(url, responseHandler);
    }

    @ForType(AsyncHttpClient.class)
    interface ClientReflector {
        @Direct
        RequestHandle get(String url, ResponseHandlerInterface responseHandler);
    }
}
