package it.cybenex.app.and.helper;

import android.content.Context;

import it.cybenex.app.and.db.AccessesStore;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.link.ShareActionGateLink;
import it.cybenex.app.and.network.NetworkController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

/**
 * Keeps every access to a device in AccessesStore until the cloud has taken it. Accesses logged
 * while an upload runs stay stored and go with the next one.
 */
public class AccessLogger {

    private static AccessLogger mInstance;

    /**
     * True while an upload is running, so two uploads never send the same accesses.
     */
    protected final AtomicBoolean sending = new AtomicBoolean(false);

    private AccessLogger() {
    }

    /**
     * Null until initialize has run.
     */
    public static AccessLogger getInstance() {
        return mInstance;
    }

    public static synchronized void initialize(Context context) {
        AccessesStore.init(context.getApplicationContext());
        if (mInstance == null) {
            mInstance = new AccessLogger();
        }
    }

    /**
     * Stores the access now, by the signed-in user, on the action's device; an action reached
     * through a link also records the link's serial.
     */
    public synchronized void logAccess(ControlAction action, AccessLog.AccessState state) {
        AccessLog log = new AccessLog();
        log.setDate(new DateTime());
        ControlUser user = ControlUserStore.get() != null ? ControlUserStore.get().getUser() : null;
        if (user != null) {
            log.setUserUid(user.getUid());
        }
        log.setDeviceSerial(action.getSerial());
        if (action instanceof ShareActionGateLink) {
            log.setLinkSerial(((ShareActionGateLink) action).getShareDeviceLink().getLinkSerial());
        }
        log.setAccessName(action.getName());
        log.setState(state);
        AccessesStore.get().add(log);
    }

    /**
     * Uploads the stored accesses on a background thread. They are removed only once the cloud has
     * accepted them; on an error they stay for the next call.
     */
    public void sendAccessesAsync() {
        if (!sending.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AccessLog> accesses;
                synchronized (AccessLogger.this) {
                    accesses = new ArrayList<>(AccessesStore.get().getAll());
                }
                if (accesses.isEmpty()) {
                    sending.set(false);
                    return;
                }
                NetworkController.get().sendAccesses(accesses, new NetworkController.OnResultNetworkListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        removeSent(accesses.size());
                        sending.set(false);
                    }

                    @Override
                    public void onError() {
                        sending.set(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Drops the first count stored accesses, the ones sent; accesses logged since then are
     * appended after them and stay.
     */
    protected synchronized void removeSent(int count) {
        List<AccessLog> all = new ArrayList<>(AccessesStore.get().getAll());
        AccessesStore.get().clear();
        for (AccessLog log : all.subList(Math.min(count, all.size()), all.size())) {
            AccessesStore.get().add(log);
        }
    }
}
