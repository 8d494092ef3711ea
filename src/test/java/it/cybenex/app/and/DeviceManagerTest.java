package it.cybenex.app.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import host.ble.SimulatedDevice;
import host.ble.SimulatedDevices;
import host.ble.SimulatedDory;
import host.ble.SimulatedLink;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.DeviceFactory;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.request.link.LinkWifiInfo;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * DeviceManager as the app calls it, against the simulated devices: discovery, key exchange,
 * session, user registration by PIN, then the commands the home pages send.
 */
public class DeviceManagerTest extends JobTest {

    private final Map<Integer, ControlDevice> found = new HashMap<>();

    @Before
    public void initStores() {
        DeviceManager.init(app);
        DeviceStore.init(app);
    }

    @After
    public void disconnect() {
        DeviceManager.getInstance().disconnectDevice();
    }

    private ControlDevice discover(int serial) throws Exception {
        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            public void onOutOfRange(String address) {
            }

            public void onDeviceInRange(int type, String address, int rssi, String name, int s, boolean a, boolean b, boolean c, boolean d, int v) {
                found.put(s, DeviceFactory.createDevice(type, address, rssi, name, s, a, b, c, v));
            }
        });
        DeviceManager.getInstance().startDiscovery();
        for (int i = 0; i < 50 && !found.containsKey(serial); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("advertised", found.containsKey(serial));
        return found.get(serial);
    }

    private static <T> T await(CompletableFuture<T> f) throws Exception {
        return f.get(15, TimeUnit.SECONDS);
    }

    private static <T> DeviceManager.ResultCallback<T> result(final CompletableFuture<T> f) {
        return new DeviceManager.ResultCallback<T>() {
            public void onSuccessDevice(ControlDevice d, T v) {
                f.complete(v);
            }

            public void onNeedPairing() {
                f.completeExceptionally(new AssertionError("need pairing"));
            }

            public void onError() {
                f.completeExceptionally(new AssertionError("error"));
            }
        };
    }

    private static DeviceManager.ValueCallback<SecurityData> value(final CompletableFuture<SecurityData> f) {
        return new DeviceManager.ValueCallback<SecurityData>() {
            public void onSuccess(SecurityData s) {
                f.complete(s);
            }

            public void onError() {
                f.completeExceptionally(new AssertionError("error"));
            }
        };
    }

    /** Key exchange and session, then a new user by PIN: its id, or -1 when refused. */
    private int register(ControlDevice d, int pin, SecurityData[] keys) throws Exception {
        CompletableFuture<SecurityData> exchanged = new CompletableFuture<>();
        DeviceManager.getInstance().exchangeSecurityKeys(app, d, value(exchanged));
        CompletableFuture<SecurityData> session = new CompletableFuture<>();
        DeviceManager.getInstance().sendSecurityData(app, d, await(exchanged), value(session));
        keys[0] = await(session);
        final CompletableFuture<Integer> id = new CompletableFuture<>();
        DeviceManager.getInstance().requestNewUser(app, d, pin, new DeviceManager.UserIdCallback<Integer>() {
            public void onSuccess(Integer userId) {
                id.complete(userId);
            }

            public void onNoMoreUsers() {
                id.complete(-8);
            }

            public void onError() {
                id.complete(-1);
            }
        });
        return await(id);
    }

    private ControlDevice pair(int serial, int pin) throws Exception {
        ControlDevice d = discover(serial);
        SecurityData[] keys = new SecurityData[1];
        int id = register(d, pin, keys);
        assertTrue("user id " + id, id > 0);
        keys[0].setUserID(id);
        keys[0].setLastCC(0L);
        keys[0].setUserType(SecurityData.UserType.Admin);
        d.setSecurityData(keys[0]);
        DeviceStore.get().addOrUpdate(app, d);
        DeviceManager.getInstance().setCurrentDevice(d);
        CompletableFuture<Boolean> dated = new CompletableFuture<>();
        DeviceManager.getInstance().setDeviceTime(app, d, new DateTime(), result(dated));
        assertTrue(await(dated));
        return d;
    }

    @Test
    public void soloPairedByPinOpensAndWrongPinIsRefused() throws Exception {
        SimulatedDevices.add(SimulatedDevice.Type.Solo, 1001, 12345678);
        SimulatedDevices.add(SimulatedDevice.Type.Solo, 1002, 12345678);
        DeviceSolo solo = (DeviceSolo) pair(1001, 12345678);
        final CompletableFuture<Integer> counter = new CompletableFuture<>();
        DeviceManager.getInstance().openSolo(app, solo, 0, new DeviceManager.CloneCallback() {
            public void onTimeResult(int value, double battery) {
                counter.complete(value);
            }

            public void onNeedPairing() {
                counter.complete(-2);
            }

            public void onNoMatch() {
                counter.complete(-3);
            }

            public void onError() {
                counter.complete(-1);
            }

            public void onDateNotSet() {
                counter.complete(-7);
            }
        });
        assertEquals(1, (int) await(counter));

        DeviceManager.getInstance().disconnectDevice();
        assertEquals(-1, register(discover(1002), 87654321, new SecurityData[1]));
    }

    @Test
    public void doryOpensAndCloses() throws Exception {
        SimulatedDory dory = SimulatedDevices.add(SimulatedDevice.Type.Dory, 2002, null);
        DeviceDory d = (DeviceDory) pair(2002, 0);
        for (boolean open : new boolean[]{true, false}) {
            final CompletableFuture<Integer> f = new CompletableFuture<>();
            DeviceManager.getInstance().setDoryFlag(app, d, open, new DeviceManager.DoryCallback() {
                public void onRetry() {
                    f.complete(-7);
                }

                public void onResult(boolean success, int value) {
                    f.complete(success ? value : -3);
                }

                public void onError() {
                    f.complete(-1);
                }
            });
            assertTrue(await(f) > 0);
            assertEquals(open, dory.isOpen());
        }
    }

    @Test
    public void linkWifiIsRead() throws Exception {
        SimulatedLink link = SimulatedDevices.add(SimulatedDevice.Type.Link, 3003, null);
        link.joinWifi("home", "secret-pw");
        DeviceLink d = (DeviceLink) pair(3003, 0);
        CompletableFuture<LinkWifiInfo> wifi = new CompletableFuture<>();
        DeviceManager.getInstance().getWifiInfo(app, d, result(wifi));
        assertEquals(LinkWifiInfo.WifiState.Connected, await(wifi).getWifiState());
    }
}
