/*
 * Covers the session lifecycle on top of LiveFixture: the agent connecting, mute and speaker
 * toggled from the screen, the agent, the notification and a headset, network loss and return,
 * disconnect by the user or the agent, unknown or early commands, and a dropped socket. Each test
 * acts through clicks, broadcasts or the socket. It then waits with until for the notification
 * text, screen labels, audio manager state, SupportService statics or messages the agent receives.
 */
package com.sylenia.tripod.live.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sylenia.tripod.live.R;
import com.sylenia.tripod.live.audio.TripodLiveAudioManager;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.enums.NotificationAction;
import com.sylenia.tripod.live.utils.TripodConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The session itself and its error paths, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest extends LiveFixture {

    private String label(int id) {
        return view(id).getText().toString();
    }

    @Test
    public void agentJoiningConnectsTheSession() {
        connectAgent();
        assertTrue(TripodConnect.getInstance().isSupportConnected());
        assertEquals(app.getString(R.string.tl_notification_text), notificationInfo());
        // All four notification buttons are enabled once the agent is in.
        for (int button : new int[]{R.id.tl_speaker, R.id.tl_mute_support, R.id.tl_screenshare, R.id.tl_disconnect}) {
            assertTrue(notification().findViewById(button).isEnabled());
        }
        assertTrue(view(R.id.tl_start_share_btn).isEnabled());
        assertTrue(view(R.id.tl_mute_btn).isEnabled());
        assertTrue(view(R.id.tl_speaker_btn).isEnabled());
        // The echo output of the log reader reaching the agent shows that device logs flow once
        // connected.
        until(() -> agent.awaitLog(LOG_LINE, 0));
    }

    @Test
    public void muteFromTheScreenTheAgentAndTheNotification() {
        connectAgent();
        AudioManager audio = TripodLiveAudioManager.getInstance().audioManager;
        // Each mute change is sent to the agent and applied to the microphone, and the screen
        // label flips to name the opposite action.
        view(R.id.tl_mute_btn).performClick();
        answer(Action.MUTE);
        until(() -> audio.isMicrophoneMute() && label(R.id.tl_mute_btn).equals(app.getString(R.string.tl_unmute)));

        command("UNMUTE", null);
        answer(Action.UNMUTE);
        until(() -> !audio.isMicrophoneMute() && label(R.id.tl_mute_btn).equals(app.getString(R.string.tl_mute)));

        // The notification's mute broadcast toggles: the first one sends MUTE, the second UNMUTE.
        app.sendBroadcast(new Intent(NotificationAction.MUTE.toString()));
        answer(Action.MUTE);
        until(() -> audio.isMicrophoneMute() && SupportService.isMute());
        app.sendBroadcast(new Intent(NotificationAction.MUTE.toString()));
        answer(Action.UNMUTE);
        until(() -> !audio.isMicrophoneMute() && !SupportService.isMute());
    }

    @Test
    public void speakerRouteFromTheScreenTheNotificationAndAHeadset() {
        connectAgent();
        AudioManager audio = TripodLiveAudioManager.getInstance().audioManager;
        // The speaker starts on once the agent has joined.
        assertTrue(SupportService.getSpeaker() && audio.isSpeakerphoneOn());
        view(R.id.tl_speaker_btn).performClick();
        until(() -> !audio.isSpeakerphoneOn() && label(R.id.tl_speaker_btn).equals(app.getString(R.string.tl_speaker_off)));
        app.sendBroadcast(new Intent(NotificationAction.SPEAKER.toString()));
        until(() -> audio.isSpeakerphoneOn() && label(R.id.tl_speaker_btn).equals(app.getString(R.string.tl_speaker_on)));

        // A plugged headset, state 1, forces the speaker off; unplugging it with state 0 turns the
        // speaker back on.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        until(() -> !audio.isSpeakerphoneOn() && !SupportService.getSpeaker()
                && label(R.id.tl_speaker_btn).equals(app.getString(R.string.tl_speaker_off)));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        until(() -> audio.isSpeakerphoneOn() && SupportService.getSpeaker());
    }

    @Test
    public void networkLostAndBackRejoinsAndRenegotiates() {
        connectAgent();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the connectivity broadcast makes the notification show the lost
        // notice.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> notificationInfo().equals(app.getString(R.string.tl_internet_lost)));

        // The socket is cancelled before the network returns, so the device comes back on a new
        // connection. The agent sees the old one leave and a second connection, and the
        // notification returns to its normal text.
        TripodConnect.getInstance().webSocket.cancel();
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> notificationInfo().equals(app.getString(R.string.tl_internet_reconnect)));
        until(() -> agent.awaitSignal(TripodConstants.LEFT, 0));
        until(() -> agent.awaitConnected(2, 0));
        until(() -> notificationInfo().equals(app.getString(R.string.tl_notification_text)));
        assertTrue(TripodConnect.getInstance().isSupportConnected());
    }

    @Test
    public void disconnectAsksThenEndsTheSession() {
        connectAgent();
        // The negative button keeps the session; only the positive one ends it.
        view(R.id.tl_disconnect_support_btn).performClick();
        dialog(R.string.tl_disconnect_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(SupportService.isRoomJoined());

        view(R.id.tl_disconnect_support_btn).performClick();
        dialog(R.string.tl_disconnect_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> agent.awaitSignal(TripodConstants.LEFT, 0));
        until(() -> view(R.id.tl_connect_support_btn).isEnabled());
        assertFalse(SupportService.isRoomJoined());
        assertFalse(TripodConnect.getInstance().isSupportConnected());
        // The service is stopped, and every member left in the room has isCsa set, so the device
        // has left.
        assertEquals(SupportService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(servers.signalling.members(room).stream().allMatch(m -> m.isCsa));

        // Offline, Connect only shows the notice; its OK leaves Connect on and Disconnect off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(R.id.tl_connect_support_btn).performClick();
        dialog(R.string.tl_no_internet_connection).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's button work on the looper before the buttons are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.tl_connect_support_btn).isEnabled());
        assertFalse(view(R.id.tl_disconnect_support_btn).isEnabled());
    }

    @Test
    public void agentLeavingEndsTheSession() {
        connectAgent();
        // The agent leaving on its own ends the session on the device: a toast appears, Connect is
        // re-enabled, the notification shows a disconnect notice, and the room empties.
        agent.leave();
        until(() -> !SupportService.isRoomJoined());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tl_disconnect_support_message)));
        until(() -> view(R.id.tl_connect_support_btn).isEnabled());
        assertEquals(app.getString(R.string.tl_support_disconnect_notif), notificationInfo());
        until(() -> servers.signalling.members(room).isEmpty());
    }

    @Test
    public void unknownActionIsDropped() {
        connectAgent();
        // The unknown action gets no answer and does not break the connection; the handshake after
        // it proves the device still handles commands.
        command("NO_SUCH_ACTION", null);
        command("HAND_SHAKE", null);
        answer(Action.HANDSHAKE_COMPLETED);
        // Once the handshake answer has been taken nothing else is waiting, so no reply to the
        // unknown action arrived.
        assertTrue(agent.answers().isEmpty());
        assertTrue(TripodConnect.getInstance().isSupportConnected());
    }

    @Test
    public void nothingGoesEitherWayBeforeTheAgentIsConnected() {
        agent = new com.sylenia.tripod.stubs.SupportConsole(room);
        // A console that has not joined cannot send.
        assertFalse(agent.send("HAND_SHAKE", null));
        // The screen's visual help switch sends to the agent: with none connected it goes nowhere.
        view(R.id.tl_enable_visial_help).performClick();
        assertFalse(TripodConnect.getInstance().isSupportConnected());

        connectAgent();
        command("HAND_SHAKE", null);
        answer(Action.HANDSHAKE_COMPLETED);
        // Only the handshake answer arrives, so the switch click made before the agent joined was
        // not delivered later.
        assertTrue(agent.answers().isEmpty());
    }

    @Test
    public void droppedSocketRejoinsTheRoom() {
        // Cancelling the socket with no agent present makes the device drop out of the room and
        // join it again; the handshake after reconnecting shows the session still works.
        TripodConnect.getInstance().webSocket.cancel();
        until(() -> servers.signalling.members(room).isEmpty());
        until(() -> servers.signalling.members(room).size() == 1);
        connectAgent();
        command("HAND_SHAKE", null);
        answer(Action.HANDSHAKE_COMPLETED);
    }
}
