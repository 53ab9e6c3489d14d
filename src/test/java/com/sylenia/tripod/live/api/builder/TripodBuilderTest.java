package com.sylenia.tripod.live.api.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylenia.gdcmd.builders.OnRequestListener;
import com.sylenia.gdcmd.requests.AbstractDataRequest;
import com.sylenia.gdcmd.result.DataResult;
import com.sylenia.tripod.live.api.request.CreateSessionRequest;
import com.sylenia.tripod.live.api.request.ValidateTripodRequest;
import com.sylenia.tripod.live.api.result.ValidateTripodResult;
import com.sylenia.tripod.live.model.Session;
import com.sylenia.tripod.live.model.TripodValidity;
import com.sylenia.tripod.model.DeviceDetails;
import com.sylenia.tripod.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripodBuilderTest {
    /**
     * Used as the validation identifier and as the create-session package name, so the URL checks
     * can rebuild the expected query.
     */
    private static final String PKG = "com.sylenia.tripod.live";
    private StandIns servers;
    /**
     * Holds the last DataResult from either the result callback or the DataResult fail callback;
     * tests read successful on it to tell the two apart.
     */
    private DataResult<?> result;

    private final OnRequestListener listener = new OnRequestListener() {
        public <T> void onRequestStart() {
        }

        public <T> void onRequestResult(DataResult<T> r) {
            result = r;
        }

        public <T> void onRequestFail(DataResult<T> r) {
            result = r;
        }

        public <T> void onRequestFail(String message) {
            // A failure with only a message has no DataResult to inspect, so it fails the test at
            // once.
            throw new AssertionError(message);
        }
    };

    @Before
    public void startServers() {
        servers = StandIns.start();
    }

    private Object send(AbstractDataRequest request, Class<?> type) {
        // Cleared so that an answer left over from an earlier send cannot satisfy the assertion
        // below.
        result = null;
        new TripodBuilder<>(listener, type).execute(request);
        // The listener is called from tasks on the main looper, so those tasks must run before
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no answer", result);
        return result.entity;
    }

    private ValidateTripodRequest validation(String key, String secret) {
        ValidateTripodRequest request = new ValidateTripodRequest();
        // The request type selects how the builder treats the request; the last test depends on it
        // being able to disagree with the request's class.
        request.requestType = TripodBuilder.TripodRequestType.VALIDATE_TRIPOD_LIVE;
        request.requestData = new TripodValidity();
        request.requestData.environmentId = key;
        request.requestData.secretKey = secret;
        request.requestData.identifier = PKG;
        return request;
    }

    private CreateSessionRequest createSession(String token) {
        CreateSessionRequest request = new CreateSessionRequest();
        request.requestType = TripodBuilder.TripodRequestType.CREATE_SESSION;
        request.uniqueId = "user-7";
        request.envId = "demo-environment";
        request.packageName = PKG;
        request.deviceAccessToken = token;
        request.requestData = new DeviceDetails();
        return request;
    }

    @Test
    public void urlsAppendPathsAndQueryValuesAsGiven() {
        // The space in u 1 stays unencoded in the expected URL, and the query keys follow in the
        // order token, envId, packageName.
        assertEquals(servers.console.url + "environments/validate", UrlBuilder.getValidateKeyUrl());
        assertEquals(servers.live.url + "create-room?token=u 1&envId=env&packageName=a.b",
                UrlBuilder.getCreateRoomUrl("u 1", "env", "a.b"));
    }

    @Test
    public void validationPostsTheKeyAsJsonToTheValidateUrl() {
        ValidateTripodRequest request = validation("demo-environment", "demo-secret");
        ValidateTripodResult answer = (ValidateTripodResult) send(request, ValidateTripodResult.class);

        assertTrue(result.successful);
        assertEquals("demo-environment", servers.console.tokens.get(answer.token));
        assertEquals(UrlBuilder.getValidateKeyUrl(), request.URL);
        assertEquals("application/json", request.headers.get("content-type"));
        // The last recorded body is the one this request posted; validation() leaves platform
        // unset, so ANDROID is filled in before sending.
        TripodValidity sent = servers.console.validations.get(servers.console.validations.size() - 1);
        assertEquals("demo-secret", sent.secretKey);
        assertEquals(PKG, sent.identifier);
        assertEquals("ANDROID", sent.platform);

        // A wrong secret still produces a DataResult, delivered through onRequestFail, so result
        // is set but not successful.
        send(validation("demo-environment", "wrong"), ValidateTripodResult.class);
        assertFalse(result.successful);
    }

    @Test
    public void createSessionSendsIdsInTheQueryAndTheTokenInTheHeader() {
        String token = ((ValidateTripodResult) send(validation("demo-environment", "demo-secret"),
                ValidateTripodResult.class)).token;
        CreateSessionRequest request = createSession(token);
        Session session = (Session) send(request, Session.class);

        assertTrue(result.successful);
        assertEquals(UrlBuilder.getCreateRoomUrl("user-7", "demo-environment", PKG), request.URL);
        // The token travels in the access_token header and not in the query, as the URL assertion
        // above shows.
        assertEquals(token, request.headers.get("access_token"));
        assertEquals(session.roomName, servers.live.rooms.get(session.roomName).roomName);
        // The requesting user id comes back as the first user of the session.
        assertEquals("user-7", session.users[0]);

        // A token that validation never issued is refused and reported through the fail callback.
        send(createSession("not-a-token"), Session.class);
        assertFalse(result.successful);
    }

    @Test(expected = ClassCastException.class)
    public void aTypeWithTheWrongRequestClassThrows() {
        ValidateTripodRequest request = validation("demo-environment", "demo-secret");
        request.requestType = TripodBuilder.TripodRequestType.CREATE_SESSION;
        // No looper idle follows, so the expected ClassCastException must come from inside
        // execute, when the CREATE_SESSION type meets a ValidateTripodRequest.
        new TripodBuilder<>(listener, Session.class).execute(request);
    }
}
