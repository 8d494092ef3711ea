/*
 * Starts an authentication exchange with a device. It connects, generates 8 random bytes, sends
 * them in a SendTokenRequest and queues it. SessionKeyCallback then turns the reply into session
 * data, while AuthErrorCallback handles failures. run only queues the request, so its return says
 * nothing about success. A failed connection or an exception before queuing is reported once
 * through callback.onError.
 */
package it.cybenex.app.and;

import android.content.Context;

import common.android.util.log.Logger;
import it.cybenex.controldevicelibrary.sinapsi.Request;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.request.SendTokenRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

class AuthTask implements Runnable {

    final DeviceManager manager;
    final Context context;
    final ControlDevice device;
    final DeviceManager.ValueCallback callback;
    final SecurityData securityData;

    AuthTask(DeviceManager manager, Context context, ControlDevice device, DeviceManager.ValueCallback callback, SecurityData securityData) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.securityData = securityData;
    }

    @Override
    public void run() {
        try {
            if (!manager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }
            // randomA is kept and handed to SessionKeyCallback because the session ID is later
            // derived from it together with the device's reply.
            final byte[] randomA = SecurityHelper.getInstance().randomBytes8();
            Logger.debug(DeviceManager.TAG, "randomA: " + ByteUtils.toHexString(randomA));
            final Request<byte[]> request = new SendTokenRequest(randomA);
            request.setErrorListener(new AuthErrorCallback(this));
            request.setSuccessListener(new SessionKeyCallback(this, randomA));
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }
}
