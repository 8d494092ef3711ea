// Stands for a real Solo gate opener (Solo, SoloMini, SoloEvo, SoloLite), hardware that can't be
// had here: its channels, the remote controls copied into them and the events of a copy.
package host.ble;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static host.ble.DeviceCrypto.concat;
import static host.ble.DeviceCrypto.le16;
import static host.ble.DeviceCrypto.le32;
import static host.ble.DeviceCrypto.u16;

/**
 * Command 0x01 of a Solo, by sub-command: 01 open (counter, battery), 04 opening time, 08 name,
 * 09 icon, 0A clear, 0B read a channel; the copy of a remote: 03 reset the channel and start a
 * plain copy, 02 start an identical copy (also the next step after "need source" or "press
 * again"), 0F wait for the source's hidden button, 06 run the
 * receiver's auto-learning (ALS), 0D and 05 the two scanner steps, 0E scanner rescan, 0C check the
 * channel, 10 link with the receiver. The events of a copy go out as indications 0x50
 * {@code [event][type][subType][band][bandCh][freq LE32, 1/100 MHz][isFM]}.
 */
public class SimulatedSolo extends SimulatedDevice {

    /** How a remote control behaves when it is copied. */
    public enum RemoteKind {
        /** Fixed code: copied at the first press. */
        FIXED,
        /** Rolling code: needs a second press. */
        ROLLING,
        /** Needs the receiver's auto-learning (ALS) after the copy. */
        ALS,
        /** Needs its source (hidden button, BFT-like) before the copy ends. */
        HCS,
        /** Needs its source (two buttons, FAAC-like) before the copy ends. */
        FAAC,
        /** Copied, then memorised by hand on the receiver. */
        MANUAL
    }

    /** A remote control pressed near the device (the host's part of a copy). */
    public static class Remote {
        public final RemoteKind kind;
        public final int type;
        public final int subType;
        public final int band;
        public final int bandChannel;
        /** Hundredths of MHz, e.g. 43392 for 433.92 MHz. */
        public final int frequency;
        public final boolean fm;

        public Remote(RemoteKind kind, int type, int subType, int band, int bandChannel, int frequency, boolean fm) {
            this.kind = kind;
            this.type = type;
            this.subType = subType;
            this.band = band;
            this.bandChannel = bandChannel;
            this.frequency = frequency;
            this.fm = fm;
        }
    }

    /** One channel (action) of the device. */
    public static class Channel {
        public boolean cloned;
        public Remote remote;
        public int openingTime;
        public int icon;
        public String name = "";
        public int transmitTime;
        public boolean linkedToReceiver;
        public int openings;
    }

    static final int CLONE_ENDED = 1, NEED_ALS = 2, NEED_MANUAL = 3, ALS_ENDED = 4, NEED_HCS = 5, NEED_FAAC = 6,
            PRESS_AGAIN = 7, TIMEOUT = 9, CLONE_ERROR = 10;
    static final long PRESS_TIMEOUT_S = 30;
    static final long ALS_MS = 1500;

    private enum Phase {WAIT_PRESS, WAIT_SECOND_PRESS, NEED_SOURCE, WAIT_SOURCE, NEED_ALS, RUNNING_ALS}

    protected final Channel[] channels = new Channel[8];
    private int copyChannel = -1;
    private Phase phase;
    private Remote copied;
    private ScheduledFuture<?> timer;
    private int scannerStep;
    private int openCounter;

    public SimulatedSolo(Type type, int serial, String name, Integer pin) {
        super(type, serial, name, pin);
        version = 16; // the firmware that links a channel with a TAC receiver
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new Channel();
        }
    }

    /** A press of this remote's button near the device. */
    public void pressRemote(Remote remote) {
        call(() -> {
            onPress(remote);
            return null;
        });
    }

    /** Whether a copy started by the connected phone waits for a remote's first press. */
    public boolean waitsForPress() {
        return call(() -> isConnected() && phase == Phase.WAIT_PRESS);
    }

    public Channel getChannel(int index) {
        return call(() -> channels[index]);
    }

    @Override
    protected boolean configMode() {
        return phase != null;
    }

    @Override
    protected boolean extraFlag() {
        for (int i = 0; i < maxActions; i++) {
            if (!channels[i].cloned) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onDisconnected() {
        super.onDisconnected();
        if (phase == Phase.WAIT_PRESS || phase == Phase.WAIT_SECOND_PRESS || phase == Phase.WAIT_SOURCE) {
            endCopy();
        }
    }

    @Override
    protected byte[] command(User u, byte cmd, int sub, byte[] p) {
        if (cmd != 0x01) {
            return super.command(u, cmd, sub, p);
        }
        int ch = p.length > 0 ? p[0] & 0xFF : -1;
        if (ch < 0 || ch >= maxActions) {
            return code(ERROR);
        }
        Channel c = channels[ch];
        if (sub == 0x01) {
            if (!dateSet()) {
                return code(DATE_NOT_SET);
            }
            if (!allowed(u, ch)) {
                return code(DENIED);
            }
            if (p.length >= 3) {
                c.transmitTime = u16(p, 1);
            }
            c.openings++;
            openCounter = (openCounter + 1) & 0xFF;
            return code(OK, new byte[]{(byte) openCounter}, le16(batteryMv));
        }
        if (sub == 0x0B) {
            int freq = c.remote == null ? 0 : c.remote.frequency;
            return code(OK, new byte[]{bool(c.cloned), (byte) (c.remote == null ? 0 : c.remote.type),
                            (byte) (c.remote == null ? 0 : c.remote.subType), bool(c.remote != null && c.remote.kind == RemoteKind.ALS)},
                    le32(freq), new byte[]{bool(c.remote != null && c.remote.fm)}, le16(c.openingTime),
                    new byte[]{(byte) c.icon}, c.name.getBytes(StandardCharsets.UTF_8));
        }
        if (sub == 0x0C) {
            return allowed(u, ch) ? code(OK) : code(DENIED);
        }
        if (!u.isAdmin()) {
            return code(DENIED);
        }
        switch (sub) {
            case 0x04:
                if (p.length < 3) {
                    return code(ERROR);
                }
                c.openingTime = u16(p, 1);
                return code(OK);
            case 0x08:
                c.name = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
                return changed();
            case 0x09:
                if (p.length < 2) {
                    return code(ERROR);
                }
                c.icon = p[1] & 0xFF;
                return changed();
            case 0x0A:
                clear(ch);
                return changed();
            case 0x03:
                // the plain copy: the channel starts empty and waits for the remote
                if (copyChannel == ch) {
                    endCopy();
                }
                return startCopy(ch);
            case 0x02:
                return startCopy(ch);
            case 0x06:
                if (copyChannel != ch || phase != Phase.NEED_ALS) {
                    return code(ERROR);
                }
                phase = Phase.RUNNING_ALS;
                schedule(ALS_MS, TimeUnit.MILLISECONDS, () -> {
                    if (phase == Phase.RUNNING_ALS) {
                        channels[copyChannel].cloned = true;
                        Remote r = copied;
                        endCopy();
                        event(ALS_ENDED, r);
                    }
                });
                return code(OK);
            case 0x0D:
                if (!c.cloned && (copyChannel != ch || copied == null)) {
                    return code(ERROR);
                }
                scannerStep = 1;
                return code(OK);
            case 0x05:
                if (scannerStep != 1) {
                    return code(ERROR);
                }
                scannerStep = 2;
                if (copyChannel == ch && copied != null) {
                    channels[ch].cloned = true;
                    endCopy();
                }
                return code(OK);
            case 0x0E:
                scannerStep = 0;
                return code(OK);
            case 0x0F:
                if (copyChannel != ch || phase != Phase.NEED_SOURCE) {
                    return code(ERROR);
                }
                phase = Phase.WAIT_SOURCE;
                armPressTimeout();
                return code(OK);
            case 0x10:
                // the channel takes the TAC receiver's code (the app marks it copied): type 1, 433 MHz FM
                c.cloned = true;
                c.remote = new Remote(RemoteKind.FIXED, 1, 0, 0, 0, 43300, true);
                c.linkedToReceiver = true;
                return code(OK);
            default:
                return code(UNKNOWN);
        }
    }

    @Override
    protected int operateFromLink(int userId, int channel) {
        User u = users.get(userId);
        if (u == null || channel >= maxActions) {
            return ERROR;
        }
        if (!dateSet()) {
            return DATE_NOT_SET;
        }
        if (!allowed(u, channel)) {
            return DENIED;
        }
        channels[channel].openings++;
        openCounter = (openCounter + 1) & 0xFF;
        return OK;
    }

    private byte[] changed() {
        changeCounter = (changeCounter + 1) & 0xFF;
        return code(OK, new byte[]{(byte) changeCounter});
    }

    private void clear(int ch) {
        Channel c = channels[ch];
        c.cloned = false;
        c.remote = null;
        c.linkedToReceiver = false;
        c.transmitTime = 0;
    }

    /** 02: a new copy into ch, or the next step of the copy already running on ch. */
    private byte[] startCopy(int ch) {
        if (copyChannel == ch && phase == Phase.NEED_SOURCE) {
            phase = Phase.WAIT_SOURCE;
        } else if (copyChannel == ch && phase == Phase.WAIT_SECOND_PRESS) {
            // still waiting for the second press
        } else {
            endCopy();
            clear(ch);
            copyChannel = ch;
            copied = null;
            phase = Phase.WAIT_PRESS;
        }
        armPressTimeout();
        return changed();
    }

    /** A copy waiting for a press ends with the timeout event when none comes. */
    private void armPressTimeout() {
        schedule(PRESS_TIMEOUT_S, TimeUnit.SECONDS, () -> {
            if (phase == Phase.WAIT_PRESS || phase == Phase.WAIT_SECOND_PRESS || phase == Phase.WAIT_SOURCE) {
                Remote r = copied;
                endCopy();
                event(TIMEOUT, r);
            }
        });
    }

    private void onPress(Remote r) {
        if (phase == null) {
            return;
        }
        Channel c = channels[copyChannel];
        switch (phase) {
            case WAIT_PRESS:
                copied = r;
                c.remote = r;
                switch (r.kind) {
                    case FIXED:
                        finish(CLONE_ENDED);
                        break;
                    case MANUAL:
                        finish(NEED_MANUAL);
                        break;
                    case ROLLING:
                        phase = Phase.WAIT_SECOND_PRESS;
                        event(PRESS_AGAIN, r);
                        break;
                    case ALS:
                        phase = Phase.NEED_ALS;
                        cancelTimer();
                        event(NEED_ALS, r);
                        break;
                    case HCS:
                        phase = Phase.NEED_SOURCE;
                        cancelTimer();
                        event(NEED_HCS, r);
                        break;
                    case FAAC:
                        phase = Phase.NEED_SOURCE;
                        cancelTimer();
                        event(NEED_FAAC, r);
                        break;
                }
                break;
            case WAIT_SECOND_PRESS:
                if (r != copied) {
                    Remote old = copied;
                    endCopy();
                    event(CLONE_ERROR, old);
                } else {
                    finish(CLONE_ENDED);
                }
                break;
            case WAIT_SOURCE:
                if (r != copied) {
                    Remote old = copied;
                    endCopy();
                    event(CLONE_ERROR, old);
                } else {
                    phase = Phase.NEED_ALS;
                    cancelTimer();
                    event(NEED_ALS, r);
                }
                break;
            default:
                break;
        }
    }

    private void finish(int event) {
        channels[copyChannel].cloned = true;
        Remote r = copied;
        endCopy();
        event(event, r);
    }

    private void endCopy() {
        cancelTimer();
        copyChannel = -1;
        phase = null;
        copied = null;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
    }

    private void schedule(long delay, TimeUnit unit, Runnable job) {
        cancelTimer();
        timer = worker.schedule(job, delay, unit);
    }

    private void event(int event, Remote r) {
        if (r == null) {
            indicate(new byte[]{(byte) event});
        } else {
            indicate(concat(new byte[]{(byte) event, (byte) r.type, (byte) r.subType, (byte) r.band, (byte) r.bandChannel},
                    le32(r.frequency), new byte[]{bool(r.fm)}));
        }
    }

    /** [serial][battery, V][actions][cloned mask][max users][production][version][daylight][options][name]. */
    @Override
    protected byte[] systemInfo() {
        int cloned = 0;
        for (int i = 0; i < maxActions; i++) {
            cloned |= channels[i].cloned ? 1 << i : 0;
        }
        return concat(le32(serial), le16(batteryMv / 1000), new byte[]{(byte) maxActions, (byte) cloned}, le16(maxUsers),
                le32(productionEpoch), new byte[]{(byte) version, bool(daylightSaving), (byte) systemOptions},
                name.getBytes(StandardCharsets.UTF_8));
    }
}
