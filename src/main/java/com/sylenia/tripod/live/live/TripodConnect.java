/*
 * Runs one live support session through a process-wide instance that init replaces. setup builds
 * the WebRTC audio track and opens the OkHttp signalling socket, whose listener drives everything
 * after. A JOIN with isCsa, or a RENEGOTIATE, builds a new Peer that offers over the socket, takes
 * the answer and candidates, and receives the agent's JSON commands on its action channel.
 * Commands are mapped through COMMANDS to SupportService message codes and sent through a bound
 * Messenger, queued until the binding exists. Results go back as TripodAction JSON on that
 * channel, screen data and log lines on their own channels. A closed or failed socket reopens with
 * REJOIN two seconds later unless stop was called.
 */
package com.sylenia.tripod.live.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEvent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.google.gson.Gson;
import com.sylenia.tripod.live.BuildConfig;
import com.sylenia.tripod.live.api.builder.SdpModelBuilder;
import com.sylenia.tripod.live.api.builder.WebSocketMessageBuilder;
import com.sylenia.tripod.live.audio.TripodLiveAudioManager;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.model.ApplicationData;
import com.sylenia.tripod.live.model.CameraResultModel;
import com.sylenia.tripod.live.model.IceServers;
import com.sylenia.tripod.live.model.SdpModel;
import com.sylenia.tripod.live.model.TripodAction;
import com.sylenia.tripod.live.model.WebSocketMessage;
import com.sylenia.tripod.live.utils.TripodConstants;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The live session: the signalling WebSocket, the peer connection with the local audio track and
 * the data channels, and the agent's commands, which go to SupportService as messages.
 */
public class TripodConnect {
    private static final String TAG = TripodConnect.class.getSimpleName();
    /**
     * The wait in rejoinLater before a closed or failed socket is reopened.
     */
    private static final long REJOIN_DELAY_MS = 2000;
    /**
     * One client is shared by every instance and every reconnect.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Actions missing from this map are dropped by onAgentAction, except HAND_SHAKE, which is
     * answered directly. The three resolution actions map to SupportService quality constants,
     * which go out as message codes like the others.
     */
    private static final Map<Action, Integer> COMMANDS = new EnumMap<>(Action.class);
    /** What catchLogs runs to read the app's log. */
    static String[] logcatCommand = {"logcat", "-v", "time"};
    private static TripodConnect instance;
    /**
     * Static, so SupportService.getRoomName-style polling works without an instance; init clears
     * it for each new session.
     */
    private static String roomName;

    static {
        COMMANDS.put(Action.MUTE, SupportService.MSG_REQUEST_MUTE);
        COMMANDS.put(Action.UNMUTE, SupportService.MSG_REQUEST_UNMUTE);
        COMMANDS.put(Action.START_SHARE, SupportService.MSG_REQUEST_START_PROJECTION);
        COMMANDS.put(Action.STOP_SHARE, SupportService.MSG_REQUEST_STOP_PROJECTION);
        COMMANDS.put(Action.REQUEST_SCREENSHOT, SupportService.MSG_REQUEST_SCREENSHOT);
        COMMANDS.put(Action.REQUSEST_VISUAL_HELP, SupportService.MSG_REQUEST_VISUAL_HELP);
        COMMANDS.put(Action.VISUAL_HELP, SupportService.MSG_ON_VISUAL_HELP);
        COMMANDS.put(Action.TEST_CAMERA, SupportService.MSG_TEST_CAMERA);
        COMMANDS.put(Action.TEST_GPS, SupportService.MSG_TEST_GPS);
        COMMANDS.put(Action.GET_ALL_SENSORS, SupportService.MSG_GET_ALL_SENSORS);
        COMMANDS.put(Action.TEST_SENSORS, SupportService.MSG_TEST_SENSORS);
        COMMANDS.put(Action.STOP_SENSOR, SupportService.MSG_STOP_SENSOR_TEST);
        COMMANDS.put(Action.APPLICATION_DETAILS, SupportService.MSG_GET_APP_DETAILS);
        COMMANDS.put(Action.LOW_RESOLUTION, SupportService.LOW_QUALITY);
        COMMANDS.put(Action.MEDIUM_RESOLUTION, SupportService.MEDIUM_QUALITY);
        COMMANDS.put(Action.HIGH_RESOLUTION, SupportService.HIGH_QUALITY);
    }

    private final Context context;
    private final Gson gson = new Gson();
    private List<IceServers> iceServers;
    private PeerConnectionFactory factory;
    private AudioTrack localAudioTrack;
    private MediaStream localStream;
    /**
     * Replaced on every reconnect; listener callbacks compare their socket with it so a replaced
     * socket's messages and closes are ignored.
     */
    volatile WebSocket webSocket;
    /**
     * Swapped by negotiate and hangUp on one thread and read by WebRTC and socket threads, which
     * copy it into a local before use.
     */
    private volatile Peer peer;
    private volatile boolean supportConnected;
    /**
     * Set by stop and never cleared on this instance, so a stopped session cannot reconnect; a new
     * session needs init.
     */
    private volatile boolean stopped;
    /**
     * service, bound and pending are all read and written under this object's monitor.
     */
    private Messenger service;
    private boolean bound;
    private final List<Message> pending = new ArrayList<>();
    /**
     * Non-null once catchLogs has started the process, which keeps a second call from starting
     * another.
     */
    private Process logcat;

    private TripodConnect(Context context) {
        this.context = context;
    }

    /**
     * Makes a fresh instance: nothing of a closed session carries over.
     */
    public static void init(Context context) {
        // The previous instance is only replaced here; stopping it is left to its own stop call.
        instance = new TripodConnect(context);
        roomName = null;
    }

    public static TripodConnect getInstance() {
        return instance;
    }

    public static boolean canGetInstance() {
        return instance != null;
    }

    public static String getRoomName() {
        return roomName;
    }

    public void setRoomName(String name) {
        roomName = name;
    }

    public void setIceServer(List<IceServers> iceServers) {
        this.iceServers = iceServers;
    }

    public boolean isSupportConnected() {
        return supportConnected;
    }

    /**
     * Runs on SupportService's worker thread: audio, the local track, and the signalling socket,
     * which joins the room once open.
     */
    public void setup() {
        TripodLiveAudioManager.create(context);
        // WebRTC must be initialised before the factory is built; the track and stream made here
        // are reused by every later peer.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        localAudioTrack = factory.createAudioTrack("TRIPOD_AUDIO", factory.createAudioSource(new MediaConstraints()));
        localStream = factory.createLocalMediaStream("TRIPOD_STREAM");
        localStream.addTrack(localAudioTrack);
        // false makes the first open send JOIN rather than REJOIN.
        openSocket(false);
    }

    private void openSocket(boolean rejoin) {
        Request request = new Request.Builder().url(BuildConfig.SERVER_URL).build();
        // Assigning the field before any callback can check it makes the new Signalling the only
        // one whose messages and closes are acted on.
        webSocket = CLIENT.newWebSocket(request, new Signalling(rejoin));
    }

    private void signal(WebSocket ws, String type, String payLoad) {
        if (ws != null) {
            // Without a socket nothing is sent, e.g. sendDisconnect before setup.
            ws.send(gson.toJson(WebSocketMessageBuilder.buidMessage(context, type, payLoad)));
        }
    }

    private class Signalling extends WebSocketListener {
        private final boolean rejoin;

        Signalling(boolean rejoin) {
            this.rejoin = rejoin;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            // Back in the room, the agent asks for the session again with renegotiate.
            signal(ws, rejoin ? TripodConstants.REJOIN : TripodConstants.JOIN, null);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // A message from a socket that has been replaced is dropped.
            if (ws == webSocket) {
                onSignal(gson.fromJson(text, WebSocketMessage.class));
            }
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            // A close by either side triggers a rejoin unless stop was called; stop sets stopped
            // first, so its own close does not.
            rejoinLater(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            BLog.e(TAG, "Signalling failed: " + t);
            rejoinLater(ws);
        }
    }

    private void rejoinLater(WebSocket ws) {
        // Only the current socket may schedule a rejoin, so a stale socket's late close cannot
        // open a second connection.
        if (stopped || ws != webSocket) {
            return;
        }
        // A plain thread per attempt. stopped is read again after the 2000 ms sleep because stop
        // may come during it.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(REJOIN_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (!stopped) {
                    openSocket(true);
                }
            }
        }.start();
    }

    private void onSignal(WebSocketMessage message) {
        // A local copy, so a concurrent negotiate or hangUp cannot change the peer between the
        // null check and its use.
        Peer current = peer;
        switch (message.type) {
            case TripodConstants.JOIN:
                // A JOIN without isCsa set is ignored; only this flag starts an offer.
                if (message.isCsa) {
                    negotiate();
                }
                break;
            case TripodConstants.RENEGOTIATE:
                negotiate();
                break;
            case TripodConstants.ANSWER:
                if (current != null) {
                    // The Peer itself is the SdpObserver, so failures are logged through
                    // onSetFailure.
                    current.pc.setRemoteDescription(current, gson.fromJson(message.payLoad, SessionDescription.class));
                }
                break;
            case TripodConstants.CANDIDATE:
                if (current != null) {
                    SdpModel candidate = gson.fromJson(message.payLoad, SdpModel.class);
                    current.pc.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
                }
                break;
            case TripodConstants.LEFT:
                // The flag is cleared and the service is told; the peer connection is left open
                // until the next negotiate or hangUp.
                supportConnected = false;
                sendMessageToService(SupportService.MSG_ON_SUPPORT_DISCONNECTED, null);
                break;
            default:
                BLog.d(TAG, "Unhandled signal " + message.type);
        }
    }

    /**
     * Makes a new peer connection with the audio stream and the data channels, and offers it.
     */
    private synchronized void negotiate() {
        // Closes any previous connection first. synchronized keeps two negotiations from
        // interleaving, since JOIN and RENEGOTIATE both land here.
        hangUp();
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // setIceServer must have been called before a negotiation, as this loop reads the list
        // directly.
        for (IceServers server : iceServers) {
            servers.add(PeerConnection.IceServer.builder(server.urls)
                    .setUsername(server.username).setPassword(server.credential).createIceServer());
        }
        Peer next = new Peer();
        next.pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(servers), next);
        next.pc.addStream(localStream);
        for (String label : new String[]{TripodConstants.APP_ACTION_CHANNEL, TripodConstants.APP_LOGCAT_CHANNEL, TripodConstants.SCREEN_STREAM_CHANNEL}) {
            // This side creates all three channels; onDataChannel does nothing, so channels opened
            // by the agent are not used.
            next.channels.put(label, next.pc.createDataChannel(label, new DataChannel.Init()));
        }
        // Only the action channel is observed; the logcat and screen channels are send-only.
        next.channels.get(TripodConstants.APP_ACTION_CHANNEL).registerObserver(next);
        // The peer is published before createOffer, so its first candidates pass the peer == this
        // check in onIceCandidate.
        peer = next;
        next.pc.createOffer(next, new MediaConstraints());
    }

    /**
     * One peer connection and its channels. Callbacks of a connection that was replaced are ignored.
     */
    private class Peer implements PeerConnection.Observer, SdpObserver, DataChannel.Observer {
        PeerConnection pc;
        final Map<String, DataChannel> channels = new HashMap<>();

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Sets the local description, then sends the same SDP as JSON in an OFFER; the answer
            // arrives later through onSignal's ANSWER case.
            pc.setLocalDescription(this, sdp);
            signal(webSocket, TripodConstants.OFFER, gson.toJson(sdp));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            BLog.e(TAG, "createOffer() :: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            BLog.e(TAG, "setDescription() :: " + error);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Candidates of a connection that has since been replaced are not signalled.
            if (peer == this) {
                signal(webSocket, TripodConstants.CANDIDATE, gson.toJson(SdpModelBuilder.setUpSDP(candidate)));
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            if (peer == this) {
                // Any state other than CONNECTED clears the flag, but only CONNECTED sends a
                // message; the service hears of a disconnect only through LEFT.
                supportConnected = state == PeerConnection.IceConnectionState.CONNECTED;
                if (supportConnected) {
                    sendMessageToService(SupportService.MSG_ON_SUPPORT_CONNECTED, null);
                }
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Copies the remaining bytes and decodes them as UTF-8 text, whatever the buffer's
            // binary flag says.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            onAgentAction(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /**
     * The agent's command goes to the service; an unknown one is dropped.
     */
    private void onAgentAction(String json) {
        TripodAction tripodAction;
        Action action;
        try {
            // Malformed JSON throws from Gson; an empty string makes Gson return null, and the
            // resulting NullPointerException is caught here too.
            tripodAction = gson.fromJson(json, TripodAction.class);
            action = tripodAction.getAction();
        } catch (RuntimeException e) {
            BLog.e(TAG, "Unknown action " + json);
            return;
        }
        // The handshake is answered here without the service, e.g. HAND_SHAKE gets
        // HANDSHAKE_COMPLETED back on the action channel.
        if (action == Action.HAND_SHAKE) {
            sendAction(Action.HANDSHAKE_COMPLETED);
        } else if (COMMANDS.containsKey(action)) {
            // The command's payload string becomes the Message's obj.
            sendMessageToService(COMMANDS.get(action), tripodAction.getPayload());
        }
    }

    /**
     * A message sent before the binding is made goes out once it is.
     */
    public synchronized void sendMessageToService(int what, Object obj) {
        // Messages come from Android's pool and are handed to the Messenger unchanged.
        Message message = Message.obtain(null, what, obj);
        if (service != null) {
            deliver(message);
        } else {
            // Queued in arrival order and sent in that order once the service connects.
            pending.add(message);
        }
    }

    private void deliver(Message message) {
        try {
            // A failed send is only logged; the message is not queued again.
            service.send(message);
        } catch (RemoteException e) {
            BLog.e(TAG, "sendMessageToService() :: " + e.getMessage());
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (TripodConnect.this) {
                // Flushing under the lock means no new message can be delivered ahead of the
                // queued ones.
                service = new Messenger(binder);
                for (Message message : pending) {
                    deliver(message);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (TripodConnect.this) {
                // From here on, new messages queue in pending again until a reconnect.
                service = null;
            }
        }
    };

    public synchronized void doBindService() {
        if (!bound) {
            // bound keeps bindService's result, so a failed bind is attempted again on the next
            // call.
            bound = context.bindService(new Intent(context, SupportService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public synchronized void doUnBindService() {
        if (bound) {
            // Unbinding drops any queued messages; they are not sent to a later binding.
            bound = false;
            service = null;
            pending.clear();
            context.unbindService(connection);
        }
    }

    public void sendAction(Action action) {
        sendAction(action, null);
    }

    public void sendAction(Action action, String payload) {
        TripodAction tripodAction = new TripodAction();
        tripodAction.setAction(action);
        tripodAction.setPayload(payload);
        // Sent as text frames (binary false), the same encoding onMessage reads on the agent's
        // commands.
        send(TripodConstants.APP_ACTION_CHANNEL, gson.toJson(tripodAction).getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Sends on the current peer's channel; nothing goes out while no agent is connected.
     */
    private void send(String label, byte[] data, boolean binary) {
        Peer current = peer;
        if (current != null) {
            // The label is always one of the three channels created in negotiate; with no peer,
            // the data is dropped rather than queued.
            current.channels.get(label).send(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
        }
    }

    public void sendOnAppDetails(ApplicationData data) {
        sendAction(Action.APPLICATION_DETAILS_RESULT, gson.toJson(data));
    }

    public void onGetAllSensors(List<String> sensorNames) {
        sendAction(Action.GET_ALL_SENSORS_RESULT, gson.toJson(sensorNames));
    }

    /**
     * A null event is a failed test and goes out with no payload.
     */
    public void sendOnSensorResult(SensorEvent event) {
        String result = null;
        if (event != null) {
            // A LinkedHashMap keeps the JSON keys in insertion order, e.g.
            // {"name":"Accelerometer","values":[...],"accuracy":3,"timestamp":...}.
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("name", event.sensor.getName());
            values.put("values", event.values);
            values.put("accuracy", event.accuracy);
            values.put("timestamp", event.timestamp);
            result = gson.toJson(values);
        }
        sendAction(Action.SENSOR_RESULT, result);
    }

    public void sendOnCameraOrScreenShotResult(byte[] data, Action action, int height, int width) {
        CameraResultModel result = new CameraResultModel();
        result.height = height;
        result.width = width;
        // NO_WRAP keeps the Base64 on one line; the caller's action tells a camera result from a
        // screenshot.
        result.picture = Base64.encodeToString(data, Base64.NO_WRAP);
        sendAction(action, gson.toJson(result));
    }

    public void sendToDatachannel(byte[] data) {
        // Screen data goes as binary frames on its own channel, apart from the JSON actions.
        send(TripodConstants.SCREEN_STREAM_CHANNEL, data, true);
    }

    /**
     * Streams the app's log lines on the logcat channel until stop.
     */
    public void catchLogs() {
        // Only one log process per instance; a second call does nothing.
        if (logcat != null) {
            return;
        }
        try {
            logcat = Runtime.getRuntime().exec(logcatCommand);
        } catch (IOException e) {
            BLog.e(TAG, "catchLogs() :: " + e.getMessage());
            return;
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8));
        new Thread("TripodConnect logcat") {
            @Override
            public void run() {
                try {
                    String line;
                    // The loop ends at end of stream, which destroying the process in stop brings
                    // about. Lines read while no peer exists are dropped by send.
                    while ((line = reader.readLine()) != null) {
                        send(TripodConstants.APP_LOGCAT_CHANNEL, line.getBytes(StandardCharsets.UTF_8), false);
                    }
                } catch (IOException e) {
                    BLog.e(TAG, "catchLogs() :: " + e.getMessage());
                }
            }
        }.start();
    }

    public void setMute(boolean mute) {
        // Both the WebRTC track and the device microphone are switched, so the agent hears nothing
        // either way.
        localAudioTrack.setEnabled(!mute);
        TripodLiveAudioManager.getInstance().setMicrophoneMute(mute);
    }

    /**
     * Routes the call after SupportService's speaker flag: the speaker, else a plugged headset or
     * the earpiece.
     */
    public void onClickSpeakerButton() {
        TripodLiveAudioManager audioManager = TripodLiveAudioManager.getInstance();
        // The choice follows SupportService's flag rather than the current route; without the
        // speaker, a wired headset takes precedence over the earpiece.
        if (SupportService.getSpeaker()) {
            audioManager.setAudioDeviceInternal(TripodLiveAudioManager.AudioDevice.SPEAKER_PHONE);
        } else if (audioManager.hasWiredHeadset) {
            audioManager.setAudioDeviceInternal(TripodLiveAudioManager.AudioDevice.WIRED_HEADSET);
        } else {
            audioManager.setAudioDeviceInternal(TripodLiveAudioManager.AudioDevice.EARPIECE);
        }
    }

    /**
     * Called by the audio manager after a route change.
     */
    public void updateSpeaker() {
        // The flag is set from the device actually selected, so the service then reads a value
        // that matches the route.
        SupportService.setSpeaker(TripodLiveAudioManager.getInstance().selectedAudioDevice == TripodLiveAudioManager.AudioDevice.SPEAKER_PHONE);
        sendMessageToService(SupportService.MSG_UPDATE_SPEAKER, null);
    }

    public void hangUp() {
        Peer current = peer;
        // The field is cleared before closing, so callbacks fired by the closing connection fail
        // their peer == this checks.
        peer = null;
        supportConnected = false;
        if (current != null) {
            current.pc.close();
        }
    }

    public void stop(boolean stopAudio) {
        // Set before the close so the socket's onClosed does not schedule a rejoin.
        stopped = true;
        if (webSocket != null) {
            webSocket.close(TripodConstants.CLOSE_STATUS, null);
        }
        if (logcat != null) {
            logcat.destroy();
        }
        TripodLiveAudioManager audioManager = TripodLiveAudioManager.getInstance();
        // The audio manager may not exist if setup never ran, so null is checked before stopping
        // it.
        if (stopAudio && audioManager != null) {
            audioManager.stop();
        }
    }

    public void sendDisconnect() {
        // Tells the room this side is leaving; with no socket nothing is sent.
        signal(webSocket, TripodConstants.LEAVE, null);
    }
}
