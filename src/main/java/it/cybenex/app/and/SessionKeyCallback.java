/*
 * Finishes the authentication started by AuthTask using the device's random reply. It builds a
 * 16-byte buffer from randomA and randomB and passes it to SecurityHelper.hashTruncated to get the
 * session ID. A session key is then derived from the value of getLtk() and that ID with
 * combineAndHash. Both are stored in the task's SecurityData, the last-CC value is reset to 0, and
 * the same SecurityData is returned through the ValueCallback.
 */
package it.cybenex.app.and;

import common.android.util.log.Logger;
import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

class SessionKeyCallback implements Request.SuccessListener<byte[]> {

    final AuthTask task;
    final byte[] randomA;

    SessionKeyCallback(AuthTask task, byte[] randomA) {
        this.task = task;
        this.randomA = randomA;
    }

    @Override
    public void onSuccess(byte[] randomB, byte returnCode) {
        Logger.debug(DeviceManager.TAG, "randomB: " + ByteUtils.toHexString(randomB));
        // sessionID, computed from the first 8 bytes of randomA followed by the first 8 bytes of randomB
        byte[] sessionID = new byte[16];
        System.arraycopy(randomA, 0, sessionID, 0, 8);
        // randomB must hold at least 8 bytes; a shorter reply makes arraycopy throw and no session
        // data is stored.
        System.arraycopy(randomB, 0, sessionID, 8, 8);
        Logger.debug(DeviceManager.TAG, "data: " + ByteUtils.toHexString(sessionID));
        sessionID = SecurityHelper.getInstance().hashTruncated(sessionID, 8);
        Logger.debug(DeviceManager.TAG, "SessionID: " + ByteUtils.toHexString(sessionID));
        // sessionKey
        final byte[] sessionKey = SecurityHelper.getInstance().combineAndHash(task.securityData.getLtk(), sessionID);
        // Response
        task.securityData.setSessionID(sessionID);
        task.securityData.setSessionKey(sessionKey);
        task.securityData.setLastCC(0L);
        task.callback.onSuccess(task.securityData);
    }
}
