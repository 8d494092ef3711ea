// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi;

import android.content.Context;

import it.cybenex.controldevicelibrary.sinapsi.ble.BleDevice;
import it.cybenex.controldevicelibrary.sinapsi.ble.GattManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The connection to one device: connect, disconnect, requests through RequestManager, and the
 * frames the device sends on its own (indications) and the loss of the link. Callbacks come on the
 * library thread.
 */
public class SinapsiManager {
    /** A connection not ready within this time fails. */
    public static final long CONNECT_TIMEOUT_MS = 10000;

    private static SinapsiManager instance;

    private volatile boolean connected;
    private volatile IndicationListener indicationListener;
    private volatile DisconnectListener disconnectListener;

    public interface ConnectionCallback {
        void onConnected();

        void onFailed();
    }

    public interface IndicationListener {
        void onIndication(Tlv tlv);
    }

    public interface DisconnectListener {
        void onDisconnected();
    }

    public static synchronized SinapsiManager getInstance() {
        if (instance == null) {
            instance = new SinapsiManager();
        }
        return instance;
    }

    public void connect(Context context, BleDevice device, final ConnectionCallback callback) {
        final RequestManager requests = RequestManager.getInstance();
        final AtomicBoolean done = new AtomicBoolean(false);
        connected = false;
        GattManager.getInstance().init(context);
        GattManager.getInstance().connect(device, new GattManager.LinkListener() {
            @Override
            public void onReady() {
                connected = true;
                if (done.compareAndSet(false, true)) {
                    requests.executor.execute(callback::onConnected);
                }
            }

            @Override
            public void onFailed() {
                connected = false;
                if (done.compareAndSet(false, true)) {
                    requests.executor.execute(callback::onFailed);
                }
            }

            @Override
            public void onDisconnected() {
                connected = false;
                requests.executor.execute(() -> {
                    requests.onDisconnected();
                    DisconnectListener l = disconnectListener;
                    if (l != null) {
                        l.onDisconnected();
                    }
                });
            }

            @Override
            public void onReceive(final byte[] frame) {
                requests.executor.execute(() -> requests.onFrame(frame));
            }
        });
        requests.executor.schedule(() -> {
            if (done.compareAndSet(false, true)) {
                GattManager.getInstance().disconnect();
                callback.onFailed();
            }
        }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    public void disconnect() {
        connected = false;
        GattManager.getInstance().disconnect();
        final RequestManager requests = RequestManager.getInstance();
        requests.executor.execute(requests::onDisconnected);
    }

    public boolean isConnected() {
        return connected && GattManager.getInstance().isConnected();
    }

    public void send(SinapsiRequest request) {
        RequestManager.getInstance().addRequest(request);
    }

    public void setIndicationListener(IndicationListener listener) {
        indicationListener = listener;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    void write(byte[] frame, GattManager.WriteListener listener) {
        GattManager.getInstance().writeFrame(frame, listener);
    }

    void onIndication(Tlv tlv) {
        IndicationListener l = indicationListener;
        if (l != null) {
            l.onIndication(tlv);
        }
    }
}
