/*
 * Drives every Bluetooth LE exchange the app has with its devices: scanning, connecting, sending
 * protocol requests through the SinapsiManager singleton, and passing device indications and link
 * drops back to the app. Most public operations start a new thread. The ones written inline first
 * call connectToDevice, which blocks on a latch until a link to the target address exists, then
 * build a Request, attach error and success listeners and send it, disconnecting before reporting
 * any failure. connectedDevice is shared state: connectToDevice sets it, the indication listener
 * decrypts with its security data, and disconnectDevice records a time under its address. init
 * must run before getInstance returns a manager.
 */
package it.cybenex.app.and;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.model.ActionDory;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.DeviceUser;
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.UsersData;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.request.GetUserDataRequest;
import it.cybenex.app.and.request.GetSecurityKeyRequest;
import it.cybenex.app.and.request.EnableUserRequest;
import it.cybenex.app.and.request.ActionSoloRequest;
import it.cybenex.app.and.request.AckRequest;
import it.cybenex.app.and.request.ReadInfoRequest;
import it.cybenex.app.and.request.RequestAddUserWithToken;
import it.cybenex.app.and.request.RequestWithIntValue;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.app.and.request.NoMoreUsersException;
import it.cybenex.app.and.request.RequestUserRoleWithToken;
import it.cybenex.app.and.request.TokenAlreadyUsedException;
import it.cybenex.app.and.request.dory.ActionDoryRequest;
import it.cybenex.app.and.request.dory.SetDoryFlagRequest;
import it.cybenex.app.and.request.dory.SetDoryStateRequest;
import it.cybenex.app.and.request.link.GetPairDeviceResultRequest;
import it.cybenex.app.and.request.link.GetPairedDeviceRequest;
import it.cybenex.app.and.request.link.GetScanDeviceResultRequest;
import it.cybenex.app.and.request.link.GetUpdateDeviceInfoResultRequest;
import it.cybenex.app.and.request.link.LinkWifiInfo;
import it.cybenex.app.and.request.link.PairDeviceRequest;
import it.cybenex.app.and.request.z.GetCounterBatteryRequest;
import it.cybenex.app.and.request.z.SetTimedRequest;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.controldevicelibrary.sinapsi.Tlv;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiManager;
import it.cybenex.controldevicelibrary.sinapsi.ble.BleDevice;
import it.cybenex.controldevicelibrary.sinapsi.ble.GattManager;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;
import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;
import it.cybenex.controldevicelibrary.sinapsi.Packet;
import it.cybenex.controldevicelibrary.sinapsi.Request;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

/**
 * One instance serves the whole process: the constructor is private and only init creates it,
 * replacing any earlier instance in the static field.
 */
public class DeviceManager {
    /**
     * Null until init runs, and getInstance returns it unchanged.
     */
    protected static DeviceManager instance;

    /**
     * Target characteristic of every chunk that writeData passes to GattManager.write.
     */
    protected BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Created in the constructor. It runs the phone-side scan and also stores the last connect
     * time per address through recordLastConnect.
     */
    protected BleManager bleManager;
    /**
     * Device of the latest connectToDevice or setCurrentDevice call. disconnectDevice does not
     * clear it, so after a drop it still names the last device, and connectToDevice compares its
     * address to decide whether an open link has to be closed first.
     */
    protected ControlDevice connectedDevice;
    protected static final String TAG = "DeviceManager";
    /**
     * Receives scan results forwarded from bleManager. While it is null, results are only logged.
     */
    protected RangeListener scanListener;
    /**
     * Receives clone events decoded from indications. While it is null, events are logged and
     * dropped.
     */
    protected CloneEventListener cloneListener;
    /**
     * True only while connectToDevice runs, including its wait on the latch. isConnecting exposes
     * it.
     */
    protected boolean connecting;

    public static DeviceManager getInstance() {
        // Returns null until init has been called at least once.
        return instance;
    }

    public static void init(final Context context) {
        SinapsiManager.getInstance();
        // Each init call builds a new manager, which registers its indication and disconnect
        // listeners on SinapsiManager again and captures this context for the disconnect
        // broadcast.
        instance = new DeviceManager(context);
    }


    private DeviceManager(final Context context) {
        // The shared GattManager is initialised with the context before the BleManager is created.
        GattManager.getInstance().init(context);
        // Both scan callbacks copy scanListener into a local before the null check, so the check
        // and the call use the same reference even if setScanListener runs on another thread in
        // between.
        bleManager = new BleManager(new BleManager.ScanListener() {
            @Override
            public void onOutOfRange(String address) {
                Logger.debug(TAG, "Solo out of range");
                RangeListener listener = scanListener;
                if (listener != null) {
                    listener.onOutOfRange(address);
                }
            }

            @Override
            public void onDeviceInRange(int deviceId, String address, String deviceType, int rssi, int state, boolean paired, boolean configMode, boolean voodooActive, boolean clonable, int learning) {
                Logger.debug(TAG, "Device " + deviceId + " " + deviceType + " in range, rssi: " + rssi + "dBm");
                RangeListener listener = scanListener;
                if (listener != null) {
                    // The argument order differs from the scan callback: rssi moves ahead of
                    // deviceType when it is forwarded to RangeListener.
                    listener.onDeviceInRange(deviceId, address, rssi, deviceType, state, paired, configMode, voodooActive, clonable, learning);
                }
            }
        });
        // These seven DeviceType codes are handed to bleManager.setSupportedTypes as the types it
        // handles.
        List<Integer> supportedTypes = new ArrayList<>();
        supportedTypes.add(DeviceType.Solo.getType());
        supportedTypes.add(DeviceType.SoloMini.getType());
        supportedTypes.add(DeviceType.SoloEvo.getType());
        supportedTypes.add(DeviceType.SoloLite.getType());
        supportedTypes.add(DeviceType.Dory.getType());
        supportedTypes.add(DeviceType.DoryMini.getType());
        supportedTypes.add(DeviceType.Link.getType());
        bleManager.setSupportedTypes(supportedTypes);
        // One RemoteCloneData is created here and reused by every indication. A field keeps its
        // previous value whenever a later indication does not carry it, and every clone event
        // passes this same shared object to the listener.
        final RemoteCloneData remoteData = new RemoteCloneData();
        SinapsiManager.getInstance().setIndicationListener(new SinapsiManager.IndicationListener() {
            @Override
            public void onIndication(Tlv indicateResponse) {
                try {
                    // Indications are decrypted with the current device's security data. If no
                    // device is current, this call throws and the outer catch drops the
                    // indication.
                    SecurityData securityData = getCurrentDevice().getSecurityData();

                    byte[] payload = SecurityHelper.getInstance().decryptMessage(indicateResponse.getValue(), securityData);
                    Packet parsedResponse = Packet.parse(payload);
                    // Only packets of type 0x50 are treated as clone status. Any other type is
                    // ignored after decryption.
                    if (parsedResponse.getType() != 0x50) {
                        return;
                    }
                    // Byte 0 is the status code that selects the event in the switch below.
                    byte response = (byte) (parsedResponse.getPayload()[0] & 0xFF);
                    // A one-byte payload carries only the status, so remoteData keeps what an
                    // earlier indication stored. Longer payloads are read up to byte 9. If such a
                    // payload is shorter than ten bytes, the index error is caught here, fields
                    // written before the failing index keep their new values, and the event is
                    // still dispatched.
                    if (parsedResponse.getPayload().length > 1) {
                        try {
                            remoteData.type = (byte) (parsedResponse.getPayload()[1] & 0xFF);
                            remoteData.subType = (byte) (parsedResponse.getPayload()[2] & 0xFF);
                            remoteData.band = (byte) (parsedResponse.getPayload()[3] & 0xFF);
                            remoteData.bandCh = (byte) (parsedResponse.getPayload()[4] & 0xFF);
                            // Bytes 5 to 8 are read as a little-endian int. Example: 0x10, 0x27,
                            // 0x00, 0x00 gives 0x2710, which is 10000.
                            int value = (parsedResponse.getPayload()[5] & 0xFF) |
                                    ((parsedResponse.getPayload()[6] & 0xFF) << 8) |
                                    ((parsedResponse.getPayload()[7] & 0xFF) << 16) |
                                    ((parsedResponse.getPayload()[8] & 0xFF) << 24);
                            double freq = value;
                            // The raw value counts hundredths, so 10000 becomes a frequency of
                            // 100.0 and 43392 would become 433.92.
                            freq /= 100.0;
                            remoteData.frequency = freq;
                            // isFM is true only when byte 9 is exactly 0x01. Any other value,
                            // including 0x02, counts as false.
                            remoteData.isFM = (parsedResponse.getPayload()[9] & 0xFF) == 0x01;
                            // isAls and isManualMem come from the status byte, not from the body:
                            // they are true for status 0x02 and 0x03 respectively.
                            remoteData.isAls = response == 0x02;
                            remoteData.isManualMem = response == 0x03;
                            Logger.debug(TAG, "Remote data: " + remoteData.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    CloneEventListener listener;
                    // Status codes without a case, such as 0x08 or anything above 0x0A, raise no
                    // event. Each case copies cloneListener into a local before its null check so
                    // that the check and the call see one reference.
                    switch (response) {
                        case 0x01:
                            Logger.debug(TAG, "Clone ended");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.CloneEnded, remoteData);
                            }
                            break;
                        case 0x02:
                            Logger.debug(TAG, "Need ALS");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.NeedALS, remoteData);
                            }
                            break;
                        case 0x03:
                            // Status 0x03 normally asks for manual memorization. When type is 0x1B
                            // and subType is 0x00 it is reported as CloneEnded instead. These
                            // fields may be left over from an earlier indication if this one
                            // carried only the status byte.
                            if (remoteData.type == 0x1B && remoteData.subType == 0x00) {
                                Logger.debug(TAG, "Clone ended Silca type G");
                                listener = cloneListener;
                                if (listener != null) {
                                    listener.onCloneEvent(RemoteCloneEvent.CloneEnded, remoteData);
                                }
                            } else {
                                Logger.debug(TAG, "Need manual memorization");
                                listener = cloneListener;
                                if (listener != null) {
                                    listener.onCloneEvent(RemoteCloneEvent.NeedManualMem, remoteData);
                                }
                            }
                            break;
                        case 0x04:
                            Logger.debug(TAG, "ALS ended");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.ALSEnded, remoteData);
                            }
                            break;
                        case 0x05:
                            Logger.debug(TAG, "Need source HCS");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.NeedSourceHCS, remoteData);
                            }
                            break;
                        case 0x06:
                            Logger.debug(TAG, "Need source Faac");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.NeedSourceFAAC, remoteData);
                            }
                            break;
                        case 0x07:
                            Logger.debug(TAG, "Need press again");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.NeedPressAgain, remoteData);
                            }
                            break;
                        case 0x09:
                            Logger.debug(TAG, "Clone timeout");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.Timeout, remoteData);
                            }
                            break;
                        case 0x0A:
                            Logger.debug(TAG, "Clone error");
                            listener = cloneListener;
                            if (listener != null) {
                                listener.onCloneEvent(RemoteCloneEvent.Error, remoteData);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    // A failure to decrypt, parse or dispatch loses the indication. Only the stack
                    // trace remains, and no listener is told.
                    ex.printStackTrace();
                }
            }
        });
        SinapsiManager.getInstance().setDisconnectListener(new SinapsiManager.DisconnectListener() {
            @Override
            public void onDisconnected() {
                // A link drop is reported to the app only through a broadcast with this action,
                // sent via the context given to init. No field of this class is reset here.
                Intent intent = new Intent();
                intent.setAction("it.cybenex.app.and.open.device_disconnected");
                context.sendBroadcast(intent);
            }
        });
    }

    public void startDiscovery() {
        Logger.debug(TAG, "starting discovery now");
        // Results come back through the BleManager listener set in the constructor and are
        // forwarded to scanListener.
        bleManager.startScan();
    }

    public void stopDiscovery() {
        Logger.debug(TAG, "stopping discovery");
        // connectDirectly also calls this before every connection attempt, so any connect ends a
        // running scan.
        bleManager.stopScan();
    }


    // get users list
    public void getUsers(final Context context, final ControlDevice device, final ResultCallback<UsersData> resultCallback) {
        // Like every one-line operation below, this starts a new thread per call, running a task
        // that gets this manager, the context, the device and the callback. Nothing here waits for
        // the thread or limits how many run at once.
        new Thread(new UsersDataTask(this, context, device, resultCallback)).start();
    }

    public void getDeviceTime(final Context context, final ControlDevice device, final ResultCallback<DateTime> resultCallback) {
        new Thread(new DateTimeSyncTask(this, context, device, resultCallback)).start();
    }

    // verify token is valid on device
    public void verifyToken(final Context context, final ControlDevice device, final byte[] token, final TokenCallback<Boolean> tokenCallback) {
        // The work runs on its own thread because connectToDevice blocks until the connection
        // attempt has resolved.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed connection reports onError directly, without calling
                    // disconnectDevice.
                    if (!connectToDevice(context, device)) {
                        tokenCallback.onError();
                        return;
                    }
                    Request<Boolean> request = new EnableUserRequest(
                            token
                    );
                    // Every failure disconnects before notifying. Parse errors are sorted by
                    // exception type: NeedPairingException goes to onNeedPairing,
                    // TokenAlreadyUsedException to onTokenUsed, and any other type to onError.
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            if (e instanceof NeedPairingException) {
                                tokenCallback.onNeedPairing();
                            } else if (e instanceof TokenAlreadyUsedException) {
                                tokenCallback.onTokenUsed();
                            } else {
                                tokenCallback.onError();
                            }
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            tokenCallback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            tokenCallback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value, byte status) {
                            // A true result keeps the link open for further requests. False counts
                            // as a failure, closes the link and reports onError, so onSuccess only
                            // ever receives true.
                            if (value) {
                                tokenCallback.onSuccess(value);
                            } else {
                                disconnectDevice();
                                tokenCallback.onError();
                            }
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Exceptions thrown while connecting, building or sending end here in onError,
                    // without a disconnect.
                    tokenCallback.onError();
                }
            }
        }).start();
    }

    // ask new user id
    public void requestUserId(final Context context, final ControlDevice device, final byte[] token, final UserCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // Same connect, send and error mapping as verifyToken, but here the request is
                    // RequestAddUserWithToken built from the caller's token.
                    Request<Integer> request = new RequestAddUserWithToken(
                            token
                    );
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();

                            if (e instanceof NeedPairingException) {
                                callback.onNeedPairing();
                            } else if (e instanceof TokenAlreadyUsedException) {
                                callback.onTokenUsed();
                            } else {
                                callback.onError();
                            }
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer value, byte status) {
                            Logger.debug(TAG, "userId: " + value);
                            // Any returned id is forwarded unchecked, and the link stays open
                            // after success.
                            callback.onSuccess(value);
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    // SOLO
    public void deleteUser(final Context context, final ControlDevice device, final int userId, final ResultCallback<Boolean> callback) {
        // From here on, the Solo operations hand their channel or code argument to the task
        // unchanged. No range check is made in this class.
        new Thread(new VerifyTask(this, context, device, callback, userId)).start();
    }

    public void checkSoloUser(final Context context, final DeviceSolo device, final int channel, final ResultCallback<Boolean> callback) {
        new Thread(new PairingTask(this, context, device, callback, channel)).start();
    }

    public void resetSoloClone(final Context context, final DeviceSolo solo, final int channel, final ResultCallback<Boolean> callback) {
        new Thread(new SoloCounterRefreshTask(this, context, solo, callback, channel)).start();
    }

    public void startSoloAls(final Context context, final DeviceSolo solo, final int channel, final ResultCallback<Boolean> callback) {
        new Thread(new SoloLinkTask(this, context, solo, callback, channel)).start();
    }

    public void startSoloClone(final Context context, final DeviceSolo solo, final int channel, final ResultCallback<Boolean> callback) {
        new Thread(new SoloCounterUpdateTask(this, context, solo, callback, channel)).start();
    }

    public void startSoloRemote(final Context context, final DeviceSolo solo, final int channel, final ResultCallback<Boolean> callback) {
        new Thread(new SetLockTask(this, context, solo, callback, channel)).start();
    }

    public void startSoloHcs(final Context context, final DeviceSolo solo, final int channel, final ResultCallback<Boolean> callback) {
        new Thread(new SoloIntRequestTask(this, context, solo, callback, channel)).start();
    }

    public void openSoloTimed(final Context context, final DeviceSolo device, final int channel, final long transmitTime, final CloneCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // The transmit time is sent together with the channel. The request is final
                    // because the success listener later reads counter and battery back from this
                    // same object.
                    final GetCounterBatteryRequest request = new GetCounterBatteryRequest(channel, transmitTime);
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            if (e instanceof NeedPairingException) {
                                callback.onNeedPairing();
                            } else {
                                callback.onError();
                            }
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value, byte status) {
                            // Status is checked before value, so status 7 wins even when value is
                            // true. For example, status 7 with value true gives onDateNotSet, not
                            // a time result.
                            if (status == 7) {
                                Logger.debug(TAG, "date not set on device");
                                callback.onDateNotSet();
                            } else if (value) {
                                // Counter and battery come from getCounterBattery on the parsed
                                // request. Success keeps the link, and only the failure paths
                                // disconnect.
                                callback.onTimeResult(request.getCounterBattery().counter, request.getCounterBattery().battery);
                            } else {
                                // Here a false value is an error, whereas openSolo reports
                                // the same result as onNoMatch.
                                callback.onError();
                            }
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    public void openSolo(final Context context, final DeviceSolo device, final int channel, final CloneCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // No transmit time is sent, unlike openSoloTimed. A false value therefore
                    // means the device found no match.
                    final GetCounterBatteryRequest request = new GetCounterBatteryRequest(channel);
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            // NeedPairingException is the only parse error with its own callback.
                            // Every other parse error, request error or timeout disconnects and
                            // reports onError.
                            if (e instanceof NeedPairingException) {
                                callback.onNeedPairing();
                            } else {
                                callback.onError();
                            }
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value, byte status) {
                            // Status 7 again takes precedence over the boolean value.
                            if (status == 7) {
                                Logger.debug(TAG, "date not set on device");
                                callback.onDateNotSet();
                            } else if (value) {
                                // As in openSoloTimed, counter and battery are read from the
                                // request object after it parsed the response.
                                callback.onTimeResult(request.getCounterBattery().counter, request.getCounterBattery().battery);
                            } else {
                                callback.onNoMatch();
                            }
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    public void setSoloTime(final Context context, final DeviceSolo device, final int channel, final long timestamp, final SoloCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // The timestamp is passed on as given. This method neither converts nor checks
                    // it.
                    Request<Boolean> request = new SetTimedRequest(channel, timestamp);
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            if (e instanceof NeedPairingException) {
                                callback.onNeedPairing();
                            } else {
                                callback.onError();
                            }
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value, byte status) {
                            // Status 7 maps to onDateNotSet. Any other status forwards the boolean
                            // unchanged, so a false result reaches onSuccess, not onError.
                            if (status == 7) {
                                Logger.debug(TAG, "date not set on device");
                                callback.onDateNotSet();
                            } else {
                                callback.onSuccess(value);
                            }
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    // DORY

    public void searchLinkDevice(final Context context, final ControlDevice device, final int serial, final ResultCallback<Boolean> callback) {
        // The serial is handed to a ConnectCheckTask unchanged, together with the device and
        // callback.
        new Thread(new ConnectCheckTask(this, context, device, callback, serial)).start();
    }

    public void deleteAction(final Context context, final ControlDevice device, final int actionNumber, final ResultCallback<Boolean> callback) {
        // The action number goes to the task as given. Nothing here checks it against the device's
        // action count.
        new Thread(new ActionClearTask(this, context, device, callback, actionNumber)).start();
    }

    public void setDoryOption(final Context context, final DeviceDory device, final boolean enable, final ResultCallback<Boolean> callback) {
        new Thread(new DaylightSavingTask(this, context, device, callback, enable)).start();
    }

    public void setDoryFlag(final Context context, final DeviceDory device, final boolean enable, final DoryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // The request is final so that the success listener can read getResponseValue
                    // from it after parsing.
                    final SetDoryFlagRequest request = new SetDoryFlagRequest(enable);
                    request.setErrorListener(new Request.ErrorListener() {
                        // All three kinds of failure collapse into onError after a disconnect.
                        // DoryCallback has no pairing path, so NeedPairingException is reported as
                        // a plain error too.
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value, byte status) {
                            // Status 7 asks the caller to retry instead of reporting a missing
                            // date. Any other status passes on both the boolean and the numeric
                            // response value.
                            if (status == 7) {
                                Logger.debug(TAG, "date not set on device");
                                callback.onRetry();
                            } else {
                                callback.onResult(value, request.getResponseValue());
                            }
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    public void setDoryConfig(final Context context, final DeviceDory device, final boolean enable1, final boolean enable2, final int time2, final boolean enable3, final int time3, final boolean enable4, final ResultCallback<Boolean> callback) {
        // Times exist only for options 2 and 3. All seven values reach the task unchanged and in
        // this order.
        new Thread(new DoryOptionsTask(this, context, device, callback, enable1, enable2, time2, enable3, time3, enable4)).start();
    }


    public ControlDevice getCurrentDevice() {
        // Null before the first connection or setCurrentDevice call. It is not cleared on
        // disconnect, so it can name a device whose link is already closed.
        return connectedDevice;
    }

    public boolean isConnecting() {
        // Reads the flag without synchronization. It reflects connectToDevice calls on any thread.
        return connecting;
    }

    public void startSoloSetup(final Context context, final DeviceSolo device, final int code, final ResultCallback<Boolean> callback) {
        // The code is passed to a SoloSetupTask as given.
        new Thread(new SoloSetupTask(this, context, device, callback, code)).start();
    }

    public boolean isServiceReady() {
        // Reports GattManager readiness only. The connect path in this class does not consult it.
        return GattManager.getInstance().isReady();
    }

    public void requestBluetoothEnable(Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to this activity's onActivityResult with request code 233.
        activity.startActivityForResult(enableBtIntent, 233);
    }

    public void showPairingRequired(final Activity activity, final ControlDevice device) {
        // Confirming the message removes the device from DeviceStore, then opens MainActivity and
        // finishes the current activity. Dismissing the dialog in another way runs none of these
        // steps.
        DialogHelper.showMessage(activity, activity.getString(R.string.need_pairing_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceStore.get().remove(activity, device);
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        });
    }

    public void disconnectDevice() {
        // The field is read once into a local, so the null check and the address lookup use the
        // same device.
        ControlDevice device = connectedDevice;
        if (device != null) {
            // The time recorded is the moment of disconnection, saved through bleManager under the
            // device address.
            recordLastConnect(device.getAddress(), System.currentTimeMillis());
        }
        // The link is closed even when no device is current, in which case no time is recorded.
        SinapsiManager.getInstance().disconnect();
    }

    public void recordLastConnect(String address, long time) {
        Logger.debug(TAG, "last time connected for " + address + "  " + time + "ms");
        // Storage and its format belong to BleManager. This method only logs and forwards.
        bleManager.saveLastConnect(address, time);
    }

    public void sendSoloCommand(final Context context, final DeviceSolo device, final int cmdCode, final ResultCallback<Boolean> callback) {
        // The command code is passed to a SoloBooleanRequestTask without any check.
        new Thread(new SoloBooleanRequestTask(this, context, device, callback, cmdCode)).start();
    }

    public void sendSoloFlag(final Context context, final DeviceSolo device, final boolean enabled, final ResultCallback<Boolean> callback) {
        // The boolean goes to a DaylightTask unchanged.
        new Thread(new DaylightTask(this, context, device, callback, enabled)).start();
    }

    public void exchangeSecurityKeys(final Context context, final ControlDevice device, final ValueCallback<SecurityData> valueCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        valueCallback.onError();
                        return;
                    }
                    // A fresh key pair is generated on every call, after the link is up. Its
                    // private half is kept for the success listener and then stored in the
                    // returned SecurityData.
                    KeyPair keyPair = SecurityHelper.getInstance().generateKeyPair();
                    final PrivateKey privateKey = keyPair.getPrivate();
                    final PublicKey publicKey = keyPair.getPublic();

                    // encodePublicKey takes an ECPublicKey, so the generated public key is cast to
                    // it. A failure here ends in the outer catch with onError.
                    byte[] publicKeyEncoded = SecurityHelper.getInstance().encodePublicKey((ECPublicKey) publicKey);
                    Logger.debug(TAG, "App DH publickey no zeros: " + ByteUtils.toHexString(publicKeyEncoded));

                    Request request = new GetSecurityKeyRequest(
                            publicKeyEncoded
                    );
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            valueCallback.onError();
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            valueCallback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            valueCallback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] devicePubKey, byte status) {
                            Logger.debug(TAG, "devicePubKey: " + ByteUtils.toHexString(devicePubKey));
                            try {
                                // The derivation runs in this order: decode the device key, pass
                                // it and the app's private key to ecdhSecret, then hash16 of that
                                // secret becomes the ltk. Any exception in these steps disconnects
                                // and reports onError.
                                PublicKey remotePublicKey = SecurityHelper.getInstance().decodeDevicePublicKey(devicePubKey);
                                byte[] sharedSecret = SecurityHelper.getInstance().ecdhSecret(remotePublicKey, privateKey);
                                Logger.debug(TAG, "sharedSecret computed");
                                byte[] ltk = SecurityHelper.getInstance().hash16(sharedSecret);
                                Logger.debug(TAG, "ltk derived");
                                // SecurityData bundles the ltk with the device serial and both app
                                // keys. It goes to the caller and is not kept by this class, and
                                // the link stays open after success.
                                SecurityData securityData = new SecurityData();
                                securityData.setLtk(ltk);
                                securityData.setDeviceSerial(device.getSerial());
                                securityData.setPrivateKey(privateKey);
                                securityData.setPublicKey(publicKey);

                                valueCallback.onSuccess(securityData);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                disconnectDevice();
                                valueCallback.onError();
                            }
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    valueCallback.onError();
                }
            }
        }).start();
    }

    public void setDeviceName(final Context context, final ControlDevice device, final String name, final ResultCallback<Boolean> callback) {
        // The new name string goes to a RenameTask as given. Length and encoding are left to the
        // task and the request it builds.
        new Thread(new RenameTask(this, context, device, callback, name)).start();
    }

    public void getWifiInfo(final Context context, final ControlDevice device, final ResultCallback<LinkWifiInfo> callback) {
        // Result type is LinkWifiInfo, produced by the task and delivered through the callback.
        new Thread(new LinkWifiInfoTask(this, context, device, callback)).start();
    }

    public void getRemoteInfo(final Context context, final ControlDevice device, final ResultCallback<ReadInfoRequest.InfoResult> callback) {
        new Thread(new ControlDeviceAdminTask(this, context, device, callback)).start();
    }

    public void setActionIcon(final Context context, final ControlDevice device, final int actionNumber, final int iconCode, final ResultCallback<Boolean> callback) {
        // The action number and icon code are both passed through unchanged.
        new Thread(new ActionIconUpdateTask(this, context, device, callback, actionNumber, iconCode)).start();
    }

    public void setMasterPin(final Context context, final ControlDevice device, final int oldPin, final int newPin, final ResultCallback<Boolean> callback) {
        // Old and new PIN are passed to a RangeTask in that order.
        new Thread(new RangeTask(this, context, device, callback, oldPin, newPin)).start();
    }

    public void saveDoryLockedPosition(final Context context, final ControlDevice device, final ResultCallback<Boolean> callback) {
        new Thread(new LoadTask(this, context, device, callback)).start();
    }

    public void pairDevice(final Context context, final ControlDevice device, final int serial, final int addrType, final int pin, final int deviceType, final byte[] address, final ResultCallback<PairDeviceRequest.PairDeviceResult> callback) {
        // Every pairing parameter, including the raw address bytes, reaches the task as given. The
        // result arrives as a PairDeviceRequest.PairDeviceResult.
        new Thread(new PairTask(this, context, device, callback, serial, addrType, pin, deviceType, address)).start();
    }

    public void getPairedLinks(final Context context, final ControlDevice device, final ResultCallback<List<LinkPairedDevice>> callback) {
        // The task delivers a list of LinkPairedDevice through the callback.
        new Thread(new ConnectTask(this, context, device, callback)).start();
    }

    public void saveDoryUnlockedPosition(final Context context, final ControlDevice device, final ResultCallback<Boolean> callback) {
        new Thread(new ProbeTask(this, context, device, callback)).start();
    }

    public void setLinkWebAdminCode(final Context context, final ControlDevice device, final String code, final ResultCallback<Boolean> callback) {
        // The code string is passed to a DeviceStringRequestTask without validation.
        new Thread(new DeviceStringRequestTask(this, context, device, callback, code)).start();
    }

    public void sendDoryCommand(final Context context, final ControlDevice device, final int flag, final int pos, final ResultCallback<Boolean> callback) {
        // The flag and position are forwarded in this order.
        new Thread(new SmartOpeningSettingsTask(this, context, device, callback, flag, pos)).start();
    }

    public void updateDeviceInfo(final Context context, final ControlDevice device, final ResultCallback<GetUpdateDeviceInfoResultRequest.UpdateDeviceResult> callback) {
        new Thread(new UpdateDeviceInfoTask(this, context, device, callback)).start();
    }

    public void getDeviceUser(final Context context, final ControlDevice device, final int userId, final ResultCallback<DeviceUser> callback) {
        // The user id selects which user the task reads. The callback receives a DeviceUser.
        new Thread(new GetDeviceUserTask(this, context, device, callback, userId)).start();
    }

    public void deletePairedDevice(final Context context, final ControlDevice device, final int serial, final int deviceType, final ResultCallback<Boolean> callback) {
        // The serial and device type together are handed to a ModeTask.
        new Thread(new ModeTask(this, context, device, callback, serial, deviceType)).start();
    }

    public void connectRelayBoard(final Context context, final DeviceLink device, final ResultCallback<Boolean> callback) {
        // This method and setRelayName take a DeviceLink rather than a general ControlDevice.
        new Thread(new SyncLinkTask(this, context, device, callback)).start();
    }

    public void setRelayName(final Context context, final DeviceLink device, final String name, final ResultCallback<Boolean> callback) {
        new Thread(new SetWifiNameTask(this, context, device, callback, name)).start();
    }

    public void rebootLink(final Context context, final ControlDevice device, final ResultCallback<Boolean> callback) {
        new Thread(new ResetLinkTask(this, context, device, callback)).start();
    }

    public void startLinkOta(final Context context, final ControlDevice device, final ResultCallback<Boolean> callback) {
        new Thread(new StartLinkTask(this, context, device, callback)).start();
    }

    public void startLinkNordicDfu(final Context context, final ControlDevice device, final ResultCallback<Boolean> callback) {
        new Thread(new ControlDeviceLinkTask(this, context, device, callback)).start();
    }

    public void setLinkWifi(final Context context, final ControlDevice device, final String ssid, final String password, final ResultCallback<Boolean> callback) {
        // SSID and password are passed to the task as plain strings in this order.
        new Thread(new DeviceLinkTask(this, context, device, callback, ssid, password)).start();
    }

    public void deleteUserWithPin(final Context context, final ControlDevice device, final int userId, final int pin, final ResultCallback<Boolean> callback) {
        // The user id and PIN go to a SecureExchangeTask together.
        new Thread(new SecureExchangeTask(this, context, device, callback, userId, pin)).start();
    }

    public void getLinkVersion(final Context context, final ControlDevice device, final ResultCallback<Integer> callback) {
        new Thread(new ControlDeviceRequestTask(this, context, device, callback)).start();
    }

    public void setUserName(final Context context, final ControlDevice device, final int userId, final String name, final ResultCallback<Boolean> callback) {
        new Thread(new AuthenticateTask(this, context, device, callback, userId, name)).start();
    }

    public void activateDory(final Context context, final DeviceDory device, final ResultCallback<Boolean> callback) {
        // Each activate method takes its own device subtype and runs a separate task class.
        new Thread(new DorySystemInfoTask(this, context, device, callback)).start();
    }

    public void activateLink(final Context context, final DeviceLink device, final ResultCallback<Boolean> callback) {
        new Thread(new LinkSystemInfoTask(this, context, device, callback)).start();
    }

    public void activateSolo(final Context context, final DeviceSolo device, final ResultCallback<Boolean> callback) {
        new Thread(new SystemInfoLoadTask(this, context, device, callback)).start();
    }

    public void renameDevice(Context context, ControlDevice device, int id, final String newName, final ResultCallback<Boolean> callback) {
        // This method and the two below take non-final parameters, which still reach the task
        // unchanged.
        new Thread(new ActionRenameTask(this, context, device, callback, id, newName)).start();
    }

    public void getRemoteData(Context context, ControlDevice device, final ResultCallback<ReadInfoRequest.InfoResult> callback) {
        new Thread(new ReadInfoTask(this, context, device, callback)).start();
    }

    public void setDeviceTime(Context context, ControlDevice device, DateTime dateTime, ResultCallback<Boolean> callback) {
        // The DateTime reaches the task unconverted. Time zone handling, if any, is up to the
        // task.
        new Thread(new NeedDateTask(this, context, device, callback, dateTime)).start();
    }

    public void setRelayIcon(Context context, DeviceLink link, int iconCode, ResultCallback<Boolean> callback) {
        // The icon code is passed to a SetLinkPinTask as given.
        new Thread(new SetLinkPinTask(this, context, link, callback, iconCode)).start();
    }

    public void setCloneListener(CloneEventListener listener) {
        // Pass null to stop clone events. The indication handler checks for null before every
        // call.
        cloneListener = listener;
    }

    public void setScanListener(RangeListener listener) {
        // Pass null to stop receiving scan results. Both scan callbacks check for null first.
        scanListener = listener;
    }

    public void startScan(final Context context, final ControlDevice device, final ResultCallback<GetScanDeviceResultRequest.ScannedDevice> callback) {
        // This takes a device and a callback and runs a ScanTask, whereas startDiscovery drives
        // bleManager directly.
        new Thread(new ScanTask(this, context, device, callback)).start();
    }

    public void fetchLinkName(final Context context, final DeviceLink link, final ResultCallback<String> callback) {
        // The callback receives the name as a String.
        new Thread(new LinkNameFetchTask(this, context, link, callback)).start();
    }

    public void requestUserWithToken(final Context context, final ControlDevice device, final byte[] randomBytes, final UserCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    Request<Integer> request = new RequestUserRoleWithToken(
                            randomBytes
                    );
                    // TokenAlreadyUsedException goes to onTokenUsed, and the two
                    // RequestUserRoleWithToken limit exceptions go to onMaxAdmins and onMaxUsers.
                    // Any other parse error goes to onError, so onNeedPairing is never called from
                    // this method.
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            if (e instanceof TokenAlreadyUsedException) {
                                callback.onTokenUsed();
                            } else if (e instanceof RequestUserRoleWithToken.MaxAdminsReachedException) {
                                callback.onMaxAdmins();
                            } else if (e instanceof RequestUserRoleWithToken.MaxUsersReachedException) {
                                callback.onMaxUsers();
                            } else {
                                callback.onError();
                            }
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer value, byte status) {
                            Logger.debug(TAG, "userId: " + value);
                            // Success keeps the link open and forwards the returned id unchecked.
                            callback.onSuccess(value);
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    public void setCurrentDevice(ControlDevice device) {
        // Changing this changes which security data decrypts indications and which address
        // connectToDevice treats as already connected.
        connectedDevice = device;
    }

    public void sendRawData(final Context context, final ControlDevice device, final byte[] data, final int write, final WriteCallback callback) {
        // The bytes and the write value go to a ServiceDiscoveryTask. This method does not call
        // writeData itself.
        new Thread(new ServiceDiscoveryTask(this, data, context, device, callback, write)).start();
    }

    protected void writeData(final int writeIndex, final byte[] array, final WriteCallback callback) {
        // Recursive: each successful GATT write calls writeData again from its callback with the
        // index moved on by the chunk length, so only one chunk is in flight at a time. Example
        // for 100 bytes: 40 at index 0, 40 at 40, 20 at 80, and at index 100 the final request is
        // sent.
        Logger.debug(TAG, "written: " + writeIndex + ",   total: " + array.length);
        if (writeIndex < array.length) {
            // Progress is reported when the index is a multiple of 200. With 40-byte chunks that
            // happens at 0, 200, 400 and so on, every fifth chunk. The end is never reported here,
            // because onWritten covers it.
            if ((writeIndex % 200) == 0) {
                callback.onProgress(writeIndex, array.length);
            }
            // chunks of at most 40 bytes
            int chunk = array.length - writeIndex;
            if (chunk > 40) {
                chunk = 40;
            }
            final int chunkSize = chunk;
            // The slice is copied into a new array of exactly the chunk size, so the last chunk
            // can be shorter than 40.
            final byte[] partial = new byte[chunkSize];
            System.arraycopy(array, writeIndex, partial, 0, chunkSize);

            GattManager.getInstance().write(writeCharacteristic, partial, new GattManager.WriteListener() {
                @Override
                public void onWriteSuccess() {
                    writeData(writeIndex + partial.length, array, callback);
                }

                @Override
                public void onWriteFailure() {
                    // A failed chunk ends the sequence: no later chunk is written, no disconnect
                    // happens, and only onError is reported.
                    callback.onError();
                }
            });
        } else {
            // Reached once every byte is written, or at once for an empty array, which ends in
            // onWritten(0). onWritten fires only when this closing request succeeds.
            final Request<Boolean> request = new SetDoryStateRequest(
            );
            request.setErrorListener(new Request.ErrorListener() {
                @Override
                public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                    disconnectDevice();
                    callback.onError();
                }

                @Override
                public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                    disconnectDevice();
                    callback.onError();
                }

                @Override
                public void onTimeout(SinapsiRequest sinapsiRequest) {
                    disconnectDevice();
                    callback.onError();
                }
            });
            request.setSuccessListener(new Request.SuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean value, byte status) {
                    // Success disconnects first, then reports the full array length as written.
                    disconnectDevice();
                    callback.onWritten(array.length);
                }
            });
            SinapsiManager.getInstance().send(request);
        }
    }

    protected void updateSolo(final ActionSolo solo, final ActionCallback<ActionSolo> callback) {
        // Uses the current link as it is: no connect, no disconnect, and every failure reports
        // only onError.
        try {
            final Request<ActionSolo> request = new ActionSoloRequest(
                    solo.getAddress(),
                    solo.getSerial(),
                    solo.getNumber()
            );
            request.setErrorListener(new Request.ErrorListener() {
                @Override
                public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                    callback.onError();
                }

                @Override
                public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                    callback.onError();
                }

                @Override
                public void onTimeout(SinapsiRequest sinapsiRequest) {
                    callback.onError();
                }
            });
            request.setSuccessListener(new Request.SuccessListener<ActionSolo>() {
                @Override
                public void onSuccess(ActionSolo value, byte status) {
                    // Fields of the response are copied into the caller's object, and that same
                    // object is returned, so any reference the caller holds sees the update.
                    // Address, serial and number keep the values that were sent.
                    solo.setCloned(value.isCloned());
                    solo.setName(value.getName());
                    solo.setRemoteType(value.getRemoteType());
                    solo.setRemoteFreq(value.getRemoteFreq());
                    solo.setRemoteAls(value.isRemoteAls());
                    solo.setRemoteSubType(value.getRemoteSubType());
                    solo.setRemoteIsFM(value.isRemoteIsFM());
                    solo.setIcon(value.getIcon());
                    solo.setOpeningTime(value.getOpeningTime());
                    callback.onSuccess(solo);
                }
            });
            SinapsiManager.getInstance().send(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }

    protected void updateDory(final ActionDory dory, final ActionCallback<ActionDory> callback) {
        // Same pattern as updateSolo, but the request is built from the action's address, serial
        // and number.
        try {
            final Request<ActionDory> request = new ActionDoryRequest(
                    dory.getAddress(),
                    dory.getSerial(),
                    dory.getNumber()
            );
            request.setErrorListener(new Request.ErrorListener() {
                @Override
                public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                    callback.onError();
                }

                @Override
                public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                    callback.onError();
                }

                @Override
                public void onTimeout(SinapsiRequest sinapsiRequest) {
                    callback.onError();
                }
            });
            request.setSuccessListener(new Request.SuccessListener<ActionDory>() {
                @Override
                public void onSuccess(ActionDory value, byte status) {
                    // Only name and icon are copied back into the caller's object.
                    dory.setName(value.getName());
                    dory.setIcon(value.getIcon());
                    callback.onSuccess(dory);
                }
            });
            SinapsiManager.getInstance().send(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }

    protected void updateLinkDevice(final int number, final LinkPairedDevice device, final ActionCallback<LinkPairedDevice> callback) {
        try {
            // The number selects the paired entry that is read from the device.
            final Request<LinkPairedDevice> request = new GetPairedDeviceRequest(
                    number
            );
            request.setErrorListener(new Request.ErrorListener() {
                @Override
                public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                    callback.onError();
                }

                @Override
                public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                    callback.onError();
                }

                @Override
                public void onTimeout(SinapsiRequest sinapsiRequest) {
                    callback.onError();
                }
            });
            request.setSuccessListener(new Request.SuccessListener<LinkPairedDevice>() {
                @Override
                public void onSuccess(LinkPairedDevice value, byte status) {
                    // Only serial and device type are copied into the caller's object, which is
                    // then returned.
                    device.setSerial(value.getSerial());
                    device.setDeviceType(value.getDeviceType());
                    callback.onSuccess(device);
                }
            });
            SinapsiManager.getInstance().send(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError();
        }
    }

    protected boolean connectToDevice(final Context context, final ControlDevice device) {
        Logger.debug(TAG, "connect");
        // Starts as false, so any path that never sets it returns false.
        final AtomicBoolean connectionSuccessful = new AtomicBoolean(false);
        // connecting stays true for the whole attempt, including the wait, and is reset just
        // before returning.
        connecting = true;
        try {
            boolean disconnected = false;
            // The link is dropped only when it belongs to a different address. If a link is up but
            // no device is current, or the addresses match, the link is reused.
            if (SinapsiManager.getInstance().isConnected() && getCurrentDevice() != null && !getCurrentDevice().getAddress().equals(device.getAddress())) {
                Logger.debug(TAG, "connected to another device, disconnecting...");
                disconnectDevice();
                disconnected = true;
            }
            // The new device becomes current before the attempt starts, so getCurrentDevice
            // already returns it during the connection.
            setCurrentDevice(device);
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            // Already-connected case: the latch is counted down at once, so the wait below returns
            // immediately with true.
            if (!disconnected && SinapsiManager.getInstance().isConnected()) {
                Logger.debug(TAG, "already connected");
                connectionSuccessful.set(true);
                countDownLatch.countDown();
            } else {
                // Example: connected to A and asked for B. disconnectDevice records A's time, B
                // becomes current, and a direct connect starts. The result is whatever
                // ConnectWithRetryCallback stores in the flag before it releases the latch.
                final long connectTime = System.currentTimeMillis();
                // The latch and the result flag are handed to ConnectWithRetryCallback. The await below
                // returns only once the latch is counted down.
                connectDirectly(context, device.getAddress(), new ConnectWithRetryCallback(this, device, connectionSuccessful, countDownLatch, connectTime, context));
            }

            // This wait has no timeout. If the thread is interrupted, the exception is caught
            // below and the flag's current value is returned.
            countDownLatch.await();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reset after an exception as well, because the catch does not rethrow.
        connecting = false;

        return connectionSuccessful.get();
    }

    public void connectDirectly(Context context, String address, final ConnectCallback callback) {
        Logger.debug(TAG, "connectDirectly");
        // Scanning is stopped before every connection attempt.
        stopDiscovery();
        // A new BleDevice is built from the address string alone for each attempt.
        final BleDevice sinapsiDevice = new BleDevice(address);
        // Converts SinapsiManager's onConnected and onFailed into the ConnectCallback's
        // onConnected and onFailure.
        SinapsiManager.getInstance().connect(context, sinapsiDevice, new SinapsiManager.ConnectionCallback() {
            @Override
            public void onConnected() {
                callback.onConnected();
            }

            @Override
            public void onFailed() {
                callback.onFailure();
            }
        });
    }

    public void authenticateDevice(final Context context, final ControlDevice device, final byte[] ltk, final ResultCallback<Boolean> callback) {
        // Unlike most operations this one starts no thread, so connectToDevice blocks the calling
        // thread until the attempt resolves.
        if (!connectToDevice(context, device)) {
            callback.onError();
            return;
        }
        final Request <Boolean> request = new AckRequest(
                ltk
        );
        request.setErrorListener(new Request.ErrorListener() {
            @Override
            public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                disconnectDevice();
                // NeedPairingException is the only parse error with its own callback. Every
                // failure disconnects first.
                if (e instanceof NeedPairingException) {
                    callback.onNeedPairing();
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                disconnectDevice();
                callback.onError();
            }

            @Override
            public void onTimeout(SinapsiRequest sinapsiRequest) {
                disconnectDevice();
                callback.onError();
            }
        });
        request.setSuccessListener(new Request.SuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean value, byte status) {
                // A true acknowledgement reports the device through onSuccessDevice and keeps the
                // link. False reports onError without disconnecting.
                if (value) {
                    callback.onSuccessDevice(device, value);
                } else {
                    callback.onError();
                }
            }
        });
        SinapsiManager.getInstance().send(request);
    }

    public void linkWithTac(final Context context, final ControlDevice device, final int actionNumber, final ResultCallback<Boolean> callback) {
        // The action number is handed to an ActionCloneTask unchanged.
        new Thread(new ActionCloneTask(this, context, device, callback, actionNumber)).start();
    }

    public void sendSecurityData(Context context, ControlDevice device, SecurityData data, ValueCallback<SecurityData> callback) {
        // The given SecurityData goes to an AuthTask. The callback type matches
        // exchangeSecurityKeys and also receives SecurityData.
        new Thread(new AuthTask(this, context, device, callback, data)).start();
    }

    public void getPairResult(final Context context, final ControlDevice device, final ResultCallback<GetPairDeviceResultRequest.PairDeviceResult> callback) {
        // The result type here is GetPairDeviceResultRequest.PairDeviceResult, which is separate
        // from the one pairDevice returns.
        new Thread(new PairResultTask(this, context, device, callback)).start();
    }

    /**
     * Makes two requests in sequence. The device first returns bytes, which are encrypted with
     * position and sent back in RequestAddUserWithToken. The second request is only built inside the first
     * one's success callback, so it can never overtake it.
     */
    public void requestNewUser(final Context context, final ControlDevice device, final int position, final UserIdCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // First step: GetUserDataRequest returns the device bytes that the second step
                    // derives from.
                    Request request = new GetUserDataRequest();
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] value, byte status) {
                            Logger.debug(TAG, "random: " + ByteUtils.toHexString(value));
                            // derivePinKey combines the returned bytes with position. The result
                            // is the token carried by the add-user request.
                            byte[] data = SecurityHelper.getInstance().derivePinKey(value, position);
                            Logger.debug(TAG, "data: " + ByteUtils.toHexString(data));
                            Request<Integer> addUserRequest = new RequestAddUserWithToken(
                                    data
                            );
                            addUserRequest.setErrorListener(new Request.ErrorListener() {
                                @Override
                                public void onParseError(SinapsiRequest sinapsiRequest, byte[] responseData, ParseResponseException e) {
                                    disconnectDevice();
                                    // NoMoreUsersException from the second step becomes
                                    // onNoMoreUsers. Every other failure, in either step,
                                    // disconnects and reports onError.
                                    if (e instanceof NoMoreUsersException) {
                                        callback.onNoMoreUsers();
                                    } else {
                                        callback.onError();
                                    }
                                }

                                @Override
                                public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                                    disconnectDevice();
                                    callback.onError();
                                }

                                @Override
                                public void onTimeout(SinapsiRequest sinapsiRequest) {
                                    disconnectDevice();
                                    callback.onError();
                                }
                            });
                            addUserRequest.setSuccessListener(new Request.SuccessListener<Integer>() {
                                @Override
                                public void onSuccess(Integer userId, byte responseStatus) {
                                    // The link stays open after success, and the new user id is
                                    // passed on unchecked.
                                    callback.onSuccess(userId);
                                }
                            });
                            SinapsiManager.getInstance().send(addUserRequest);
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    public void requestUserRole(final Context context, final ControlDevice device, final int position, final int userId, final ValueCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!connectToDevice(context, device)) {
                        callback.onError();
                        return;
                    }
                    // Same two steps as requestNewUser: fetch the device bytes, derive with
                    // position, then send a second request that is built inside the first one's
                    // success listener.
                    Request request = new GetUserDataRequest();
                    request.setErrorListener(new Request.ErrorListener() {
                        @Override
                        public void onParseError(SinapsiRequest sinapsiRequest, byte[] data, ParseResponseException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                            disconnectDevice();
                            callback.onError();
                        }

                        @Override
                        public void onTimeout(SinapsiRequest sinapsiRequest) {
                            disconnectDevice();
                            callback.onError();
                        }
                    });
                    request.setSuccessListener(new Request.SuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] value, byte status) {
                            Logger.debug(TAG, "random: " + ByteUtils.toHexString(value));
                            byte[] data = SecurityHelper.getInstance().derivePinKey(value, position);
                            Logger.debug(TAG, "data: " + ByteUtils.toHexString(data));
                            // RequestWithIntValue carries the derived data plus userId. Its
                            // integer answer is passed on as the role.
                            Request<Integer> roleRequest = new RequestWithIntValue(
                                    data,
                                    userId
                            );
                            roleRequest.setErrorListener(new Request.ErrorListener() {
                                @Override
                                public void onParseError(SinapsiRequest sinapsiRequest, byte[] responseData, ParseResponseException e) {
                                    // There is no special parse case here: every failure, in
                                    // either step, disconnects and reports onError.
                                    disconnectDevice();
                                    callback.onError();
                                }

                                @Override
                                public void onRequestError(SinapsiRequest sinapsiRequest, RequestException e) {
                                    disconnectDevice();
                                    callback.onError();
                                }

                                @Override
                                public void onTimeout(SinapsiRequest sinapsiRequest) {
                                    disconnectDevice();
                                    callback.onError();
                                }
                            });
                            roleRequest.setSuccessListener(new Request.SuccessListener<Integer>() {
                                @Override
                                public void onSuccess(Integer role, byte responseStatus) {
                                    callback.onSuccess(role);
                                }
                            });
                            SinapsiManager.getInstance().send(roleRequest);
                        }
                    });
                    SinapsiManager.getInstance().send(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onError();
                }
            }
        }).start();
    }

    /**
     * Package-private callback for updateSolo, updateDory and updateLinkDevice. onSuccess receives
     * the caller's own object after its fields have been updated.
     */
    interface ActionCallback<T> {
        void onSuccess(T data);

        void onError();
    }

    /**
     * Gets scan results as forwarded by the constructor's BleManager listener. onDeviceInRange
     * takes rssi before deviceType.
     */
    public interface RangeListener {
        void onOutOfRange(String address);

        void onDeviceInRange(int id, String address, int rssi, String deviceType, int state, boolean paired, boolean configMode, boolean voodooActive, boolean clonable, int learning);
    }

    /**
     * In this class, requestUserId can call onNeedPairing and onTokenUsed, while
     * requestUserWithToken can call onTokenUsed, onMaxUsers and onMaxAdmins. Both call onError for
     * everything else.
     */
    public interface UserCallback<T> {
        void onSuccess(T data);

        void onNeedPairing();

        void onError();

        void onTokenUsed();

        void onMaxUsers();

        void onMaxAdmins();
    }

    /**
     * setDoryFlag calls onRetry for status 7 and onResult for any other status.
     */
    public interface DoryCallback {
        void onRetry();

        void onResult(boolean success, int responseValue);

        void onError();
    }

    /**
     * verifyToken's callback. onSuccess is only ever called with true.
     */
    public interface TokenCallback<T> {
        void onSuccess(T data);

        void onNeedPairing();

        void onTokenUsed();

        void onError();
    }

    /**
     * onSuccessDevice pairs the result with the device it came from. authenticateDevice calls it
     * directly, and the task-based operations receive this callback too.
     */
    public interface ResultCallback<T> {
        void onSuccessDevice(ControlDevice device, T data);

        void onNeedPairing();

        void onError();
    }

    /**
     * Used by exchangeSecurityKeys and requestUserRole, which report every failure as onError.
     */
    public interface ValueCallback<T> {
        void onSuccess(T data);

        void onError();
    }

    /**
     * setSoloTime's callback. onDateNotSet is chosen for status 7 whatever the boolean result.
     */
    public interface SoloCallback<T> {
        void onSuccess(T data);

        void onNeedPairing();

        void onError();

        void onDateNotSet();
    }

    /**
     * Callback for openSolo and openSoloTimed. onTimeResult carries counter and battery from
     * GetCounterBatteryRequest, and only openSolo calls onNoMatch.
     */
    public interface CloneCallback {
        void onTimeResult(int counter, double percent);

        void onNeedPairing();

        void onNoMatch();

        void onError();

        void onDateNotSet();
    }

    /**
     * Every event delivers the one shared RemoteCloneData. Copy out any field that must outlive
     * the next indication.
     */
    public interface CloneEventListener {
        void onCloneEvent(RemoteCloneEvent event, RemoteCloneData data);
    }

    /**
     * writeData calls onProgress with the current index and the array length, then onWritten with
     * the full length after the closing request succeeds.
     */
    public interface WriteCallback {
        void onWritten(int size);

        void onProgress(int size, int total);

        void onError();
    }

    /**
     * requestNewUser's callback. onNoMoreUsers comes only from the add-user step.
     */
    public interface UserIdCallback<T> {
        void onSuccess(T data);

        void onNoMoreUsers();

        void onError();
    }

    /**
     * connectDirectly's callback. connectToDevice passes a ConnectWithRetryCallback as its
     * implementation.
     */
    public interface ConnectCallback {
        void onConnected();

        void onFailure();
    }

    /**
     * Indication status maps to these values: 0x01 CloneEnded, 0x02 NeedALS, 0x03 NeedManualMem or
     * CloneEnded, 0x04 ALSEnded, 0x05 NeedSourceHCS, 0x06 NeedSourceFAAC, 0x07 NeedPressAgain,
     * 0x09 Timeout, 0x0A Error.
     */
    public enum RemoteCloneEvent {
        CloneEnded,
        NeedALS,
        NeedManualMem,
        NeedSourceHCS,
        NeedSourceFAAC,
        NeedPressAgain,
        ALSEnded,
        Timeout,
        Error
    }
}
