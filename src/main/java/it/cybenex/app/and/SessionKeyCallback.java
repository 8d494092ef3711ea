package it.cybenex.app.and;

import d.a.a.a.c_2;
import d.b.a.b.b_2.d_2;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.controldevicelibrary.sinapsi.p.QuickSendRequest;

/**
 * Finishes the handshake by joining both randoms into a session ID, deriving the key from
 * getLtk(), and returning the updated security data.
 */
class SessionKeyCallback implements d_2<byte[]> {

    final AuthTask task;
    final byte[] randomA;

    SessionKeyCallback(AuthTask task, byte[] randomA) {
        this.task = task;
        this.randomA = randomA;
    }

    @Override
    public void a(byte[] randomB, byte returnCode) {
        c_2.a(DeviceManager.TAG, "randomB: " + QuickSendRequest.bytesToString(randomB));
        // sessionID, computed from the first 8 bytes of randomA followed by the first 8 bytes of randomB
        byte[] sessionID = new byte[16];
        // Bytes 0-7 come from randomA and bytes 8-15 from randomB. Both arrays need at least 8
        // bytes, or arraycopy throws.
        System.arraycopy(randomA, 0, sessionID, 0, 8);
        System.arraycopy(randomB, 0, sessionID, 8, 8);
        c_2.a(DeviceManager.TAG, "data: " + QuickSendRequest.bytesToString(sessionID));
        sessionID = SecurityHelper.getInstance().deriveSessionId(sessionID, 8);
        c_2.a(DeviceManager.TAG, "SessionID: " + QuickSendRequest.bytesToString(sessionID));
        // sessionKey
        final byte[] sessionKey = SecurityHelper.getInstance().deriveSessionKey(task.securityData.getLtk(), sessionID);
        // Response
        task.securityData.setSessionID(sessionID);
        task.securityData.setSessionKey(sessionKey);
        // The last CC restarts at 0 with each new session key.
        task.securityData.setLastCC(0L);
        // All three fields are set before the callback receives securityData.
        task.callback.onSuccess(task.securityData);
    }
}
