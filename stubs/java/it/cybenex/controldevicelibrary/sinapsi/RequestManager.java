// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi;

import it.cybenex.controldevicelibrary.sinapsi.ble.GattManager;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The request queue: first in, first out, one request in flight. Its frame is written, then the
 * next frame from the device whose first byte is the request's command is its response; any other
 * frame is an indication. The queue runs on one library thread; the listeners are called on
 * threads of their own, so a listener may add requests and may wait for their answers.
 * <p>
 * Outcomes: parse ok -> onSuccess(result, responseCode), unless the request put itself back in
 * the queue while parsing (it is then sent again); ParseResponseException, or any exception of the
 * parse -> onParseError; not connected, write failed or link lost -> onRequestError; no answer
 * within SinapsiRequest.TIMEOUT_MS -> onTimeout.
 */
public class RequestManager {
    private static RequestManager instance;

    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sinapsi");
        t.setDaemon(true);
        return t;
    });
    private final ArrayDeque<SinapsiRequest> queue = new ArrayDeque<>();
    private SinapsiRequest inFlight;
    private ScheduledFuture<?> timeout;

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void addRequest(SinapsiRequest request) {
        synchronized (queue) {
            queue.add(request);
        }
        executor.execute(this::next);
    }

    /** Library thread: a frame that came from the device. */
    void onFrame(byte[] frame) {
        final SinapsiRequest request = inFlight;
        if (request == null || frame.length == 0 || frame[0] != request.getCommand()) {
            SinapsiManager.getInstance().onIndication(new Tlv(frame));
            return;
        }
        finish();
        Object result = null;
        ParseResponseException error = null;
        try {
            result = request.parsePacket(frame);
        } catch (ParseResponseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ParseResponseException(e);
        }
        boolean requeued;
        synchronized (queue) {
            requeued = queue.contains(request);
        }
        final Object value = result;
        final ParseResponseException e = error;
        if (e != null) {
            safely(() -> request.deliverParseError(frame, e));
        } else if (!requeued) {
            safely(() -> request.deliverSuccess(value));
        }
        next();
    }

    /** Library thread: the link is gone; every waiting request fails. */
    void onDisconnected() {
        SinapsiRequest request = inFlight;
        finish();
        if (request != null) {
            safely(() -> request.deliverRequestError(new RequestException("disconnected")));
        }
        next();
    }

    /** Listeners run off the library thread: one that throws or waits (UsersListActivity reads user after user) must not stop the queue. */
    private static final java.util.concurrent.ExecutorService listeners = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sinapsi-listener");
        t.setDaemon(true);
        return t;
    });

    private static void safely(Runnable listenerCall) {
        listeners.execute(() -> {
            try {
                listenerCall.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private void finish() {
        inFlight = null;
        if (timeout != null) {
            timeout.cancel(false);
            timeout = null;
        }
    }

    private void next() {
        while (inFlight == null) {
            final SinapsiRequest request;
            synchronized (queue) {
                request = queue.poll();
            }
            if (request == null) {
                return;
            }
            if (!SinapsiManager.getInstance().isConnected()) {
                safely(() -> request.deliverRequestError(new RequestException("not connected")));
                continue;
            }
            inFlight = request;
            timeout = executor.schedule(() -> {
                if (inFlight == request) {
                    finish();
                    safely(request::deliverTimeout);
                    next();
                }
            }, SinapsiRequest.TIMEOUT_MS, TimeUnit.MILLISECONDS);
            SinapsiManager.getInstance().write(request.getPacket(), new GattManager.WriteListener() {
                @Override
                public void onWriteSuccess() {
                }

                @Override
                public void onWriteFailure() {
                    executor.execute(() -> {
                        if (inFlight == request) {
                            finish();
                            safely(() -> request.deliverRequestError(new RequestException("write failed")));
                            next();
                        }
                    });
                }
            });
        }
    }
}
