/*
 * Turns a data request into an HTTP POST: execute picks a handler by the request's
 * TripodRequestType, and the handler serializes requestData to JSON with Gson, sets the URL from
 * UrlBuilder, the body and the headers, then hands the request to the inherited post.
 */
package com.sylenia.tripod.live.api.builder;

import com.sylenia.gdcmd.builders.BaseBuilder;
import com.sylenia.gdcmd.builders.OnRequestListener;
import com.sylenia.gdcmd.requests.AbstractDataRequest;
import com.sylenia.gdcmd.requests.DataRequestType;
import com.sylenia.tripod.live.api.request.CreateSessionRequest;
import com.sylenia.tripod.live.api.request.ValidateTripodRequest;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class TripodBuilder<T> extends BaseBuilder<T> {
    private static String MEDIA_TYPE = "application/json; charset=utf-8";

    public TripodBuilder(OnRequestListener responseListener, Class<T> responseObj) {
        super(responseListener, responseObj);
    }

    public TripodBuilder(OnRequestListener responseListener, Type responseObj) {
        super(responseListener, responseObj);
    }

    /**
     * Each constant needs a case in execute; a constant without one matches no case and nothing is
     * sent.
     */
    public enum TripodRequestType implements DataRequestType {
        VALIDATE_TRIPOD_LIVE, CREATE_SESSION
    }

    private void validateTripodLive(ValidateTripodRequest request){
        String validationData = new Gson().toJson(request.requestData);
        request.URL = UrlBuilder.getValidateKeyUrl();
        request.requestBody = getRequestBody(validationData, getMediaType(MEDIA_TYPE));
        request.headers.put("content-type", "application/json");
        post(request);
    }

    private void createSession(CreateSessionRequest request){
        String data = new Gson().toJson(request.requestData);
        request.URL = UrlBuilder.getCreateRoomUrl(request.uniqueId, request.envId, request.packageName);
        request.requestBody = getRequestBody(data, getMediaType(MEDIA_TYPE));
        // Session creation authenticates with the device access token header, where validation
        // sets only a content-type header.
        request.headers.put("access_token", request.deviceAccessToken);
        post(request);
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // The request's subclass must match its type: CREATE_SESSION on a ValidateTripodRequest
        // throws ClassCastException.
        TripodRequestType type = (TripodRequestType) request.requestType;
        switch (type) {
            case VALIDATE_TRIPOD_LIVE:
                validateTripodLive((ValidateTripodRequest)request);
                break;
            case CREATE_SESSION:
                createSession((CreateSessionRequest)request);
                break;
        }
    }
}
