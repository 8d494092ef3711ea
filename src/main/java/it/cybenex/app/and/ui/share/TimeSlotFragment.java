/*
 * A dialog fragment in which the user picks a start time and an end time of day from four
 * spinners, and the choice is reported as a TimeSlot. The hour spinners share one string-array
 * adapter and the minute spinners share another. When OK is pressed, the selected strings are
 * parsed as integers and placed on today's date. The result goes only to the listener given
 * through setListener, so the choice is dropped if no listener is set by then.
 */
package it.cybenex.app.and.ui.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.open.R;

import org.joda.time.DateTime;

public class TimeSlotFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Set from outside through setListener; while it is null, the OK button does nothing.
     */
    protected TimeSlotListener listener;

    public void setListener(TimeSlotListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_slot, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Spinner timeFromHourSpinner = (Spinner) view.findViewById(R.id.starttime_hours_spinner);
        final Spinner timeFromMinutesSpinner = (Spinner) view.findViewById(R.id.starttime_minutes_spinner);
        final Spinner timeToHourSpinner = (Spinner) view.findViewById(R.id.endtime_hours_spinner);
        final Spinner timeToMinutesSpinner = (Spinner) view.findViewById(R.id.endtime_minutes_spinner);

        // One adapter instance backs both hour spinners. Each spinner still keeps its own
        // selection.
        ArrayAdapter<CharSequence> hoursAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.time_slot_hours, android.R.layout.simple_spinner_item);
        hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> minutesAdapter = ArrayAdapter.createFromResource(
                getContext(), R.array.time_slot_minutes, android.R.layout.simple_spinner_item);
        minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timeFromHourSpinner.setAdapter(hoursAdapter);
        timeFromMinutesSpinner.setAdapter(minutesAdapter);
        timeToHourSpinner.setAdapter(hoursAdapter);
        timeToMinutesSpinner.setAdapter(minutesAdapter);

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Every entry of the arrays must parse as an integer: "08" gives 8, while a
                    // non-numeric entry throws NumberFormatException.
                    int fromHour = Integer.parseInt(timeFromHourSpinner.getSelectedItem().toString());
                    int fromMinute = Integer.parseInt(timeFromMinutesSpinner.getSelectedItem().toString());
                    int toHour = Integer.parseInt(timeToHourSpinner.getSelectedItem().toString());
                    int toMinute = Integer.parseInt(timeToMinutesSpinner.getSelectedItem().toString());

                    // new DateTime() is the current moment in the default zone, and withTime keeps
                    // today's date. For example, 08 and 30 give today at 08:30:00.000. An hour
                    // outside 0–23 or a minute outside 0–59 makes Joda throw.
                    DateTime timeFrom = new DateTime().withTime(fromHour, fromMinute, 0, 0);
                    DateTime timeTo = new DateTime().withTime(toHour, toMinute, 0, 0);

                    TimeSlot slot = new TimeSlot(timeFrom, timeTo);
                    // The listener receives the slot; this handler does not dismiss the dialog.
                    listener.onTimeSlotSelected(slot);
                }
            }
        });
    }

    /**
     * Implemented by the host that opens the dialog.
     */
    public interface TimeSlotListener {
        public void onTimeSlotSelected(TimeSlot slot);
    }

}
