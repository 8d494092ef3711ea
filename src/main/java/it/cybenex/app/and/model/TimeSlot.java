package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A time-of-day range of an access. Masks give each half hour of the day one bit: bit 0 is
 * 00:00-00:30 and bit 47 is 23:30-24:00. A slot covers every half hour it touches, so 08:00-12:00
 * is bits 16 to 23. (null, null) is the "no times" placeholder.
 */
public class TimeSlot extends AbstractModel {

    protected static final int SLOTS_PER_DAY = 48;
    protected static final int MINUTES_PER_SLOT = 30;

    protected DateTime startDate;
    protected DateTime endDate;

    public TimeSlot(DateTime startDate, DateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * One slot per run of set bits. Only the time of day counts, so the slots are put on
     * 1 January 2000, a day on which no clock changes; a run up to bit 47 ends at midnight of the
     * next day. A null mask gives no slots, and so does the whole day, the mask TimeSelector
     * gives when no slot was added.
     */
    public static List<TimeSlot> fromMask(BigInteger mask) {
        List<TimeSlot> slots = new ArrayList<TimeSlot>();
        if (mask == null || mask.equals(BigInteger.ONE.shiftLeft(SLOTS_PER_DAY).subtract(BigInteger.ONE))) {
            return slots;
        }
        DateTime day = new DateTime(2000, 1, 1, 0, 0);
        int i = 0;
        while (i < SLOTS_PER_DAY) {
            if (!mask.testBit(i)) {
                i++;
                continue;
            }
            int start = i;
            while (i < SLOTS_PER_DAY && mask.testBit(i)) {
                i++;
            }
            slots.add(new TimeSlot(day.plusMinutes(start * MINUTES_PER_SLOT), day.plusMinutes(i * MINUTES_PER_SLOT)));
        }
        return slots;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    /**
     * The placeholder, and a slot whose end is not after its start, give an empty mask. An end on
     * a later day than the start counts as midnight.
     */
    public BigInteger getMask() {
        BigInteger mask = BigInteger.ZERO;
        if (startDate == null || endDate == null) {
            return mask;
        }
        int startMinute = startDate.getMinuteOfDay();
        int endMinute = endDate.toLocalDate().isAfter(startDate.toLocalDate()) ? SLOTS_PER_DAY * MINUTES_PER_SLOT : endDate.getMinuteOfDay();
        int endBit = (endMinute + MINUTES_PER_SLOT - 1) / MINUTES_PER_SLOT;
        for (int bit = startMinute / MINUTES_PER_SLOT; bit < endBit; bit++) {
            mask = mask.setBit(bit);
        }
        return mask;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    @Override
    public String toString() {
        return "TimeSlot{" + "startDate=" + startDate + ", endDate=" + endDate + '}';
    }
}
