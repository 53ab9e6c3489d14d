/* Stand-in for the maker's network library (com.sylenia.gdcmd), which cannot be had here: posts a request with OkHttp and parses the answer with Gson. */
package com.sylenia.gdcmd.builders;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sylenia.gdcmd.requests.AbstractDataRequest;
import com.sylenia.gdcmd.result.DataResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseBuilder<T> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    public final OnRequestListener listener;
    private final Type responseType;

    public BaseBuilder(OnRequestListener listener, Class<T> responseObj) {
        this(listener, (Type) responseObj);
    }

    public BaseBuilder(OnRequestListener listener, Type responseObj) {
        this.listener = listener;
        this.responseType = responseObj;
    }

    /** Runs off the main thread. A request that is already filled in is posted as it is. */
    public void execute(AbstractDataRequest request) {
        post(request);
    }

    public MediaType getMediaType(String mediaType) {
        return MediaType.get(mediaType);
    }

    public RequestBody getRequestBody(String content, MediaType mediaType) {
        return RequestBody.create(mediaType, content);
    }

    /** Sends the POST and hands its outcome to the listener on the main thread. */
    public void post(AbstractDataRequest request) {
        Request.Builder call = new Request.Builder().url(request.URL).post(request.requestBody);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            call.header(header.getKey(), header.getValue());
        }
        final DataResult<T> result = new DataResult<>();
        Runnable outcome;
        try (Response response = CLIENT.newCall(call.build()).execute()) {
            result.successful = response.isSuccessful();
            try {
                result.entity = new Gson().fromJson(response.body().charStream(), responseType);
            } catch (JsonParseException e) {
                result.entity = null;
            }
            outcome = result.entity != null
                    ? () -> listener.onRequestResult(result) : () -> listener.onRequestFail(result);
        } catch (IOException e) {
            final String message = e.toString();
            outcome = () -> listener.onRequestFail(message);
        }
        new Handler(Looper.getMainLooper()).post(outcome);
    }
}
