/*
 * Renders one time slot as a list row: createView inflates the row layout and bindView fills it
 * from the wrapped TimeSlot. When both dates exist, the row shows the formatted time range and a
 * delete icon. A click on that icon is forwarded to the listener set through
 * setOnTimeSlotDeleteListener; otherwise the row shows a no-times text and hides the icon.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.open.R;

public class TimeSlotDto extends AbstractDto<TimeSlot> {

    /**
     * Set by the owner of the list; while it is null, delete clicks are ignored.
     */
    protected OnTimeSlotDeleteListener mOnTimeSlotDeleteListener;

    public TimeSlotDto(TimeSlot timeSlot) {

        super(timeSlot);
    }

    @Override
    public int getViewType() {

        // Returns 0 for every item, so all rows of this class report one view type.
        return 0;
    }

    @Override
    public View createView(Context context, ObjectListAdapter<TimeSlot, AbstractDto<TimeSlot>> parent) {

        return LayoutInflater.from(context).inflate(R.layout.dto_time_slot, null);
    }

    @Override
    public void bindView(final Context context, View view, ObjectListAdapter<TimeSlot, AbstractDto<TimeSlot>> parent) {

        // Both dates are needed to format a range; a slot missing either one takes the else
        // branch.
        if (getItem().getStartDate() != null && getItem().getEndDate()!= null) {

            String start = ControlApp.getTimeFormat().format(getItem().getStartDate().toDate());
            String end = ControlApp.getTimeFormat().format(getItem().getEndDate().toDate());

            ((TextView)view.findViewById(R.id.text_textview)).setText(String.format(context.getString(R.string.time_slot_times), start, end));
            view.findViewById(R.id.delete_imageview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.delete_imageview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hands the wrapped slot to the listener; the row itself removes nothing.
                    if (mOnTimeSlotDeleteListener != null) mOnTimeSlotDeleteListener.onTimeSlotDelete(getItem());
                }
            });
        }
        else {

            ((TextView)view.findViewById(R.id.text_textview)).setText(context.getString(R.string.time_slot_no_times));
            // INVISIBLE rather than GONE keeps the icon's space, so the text lines up with rows
            // that show it.
            view.findViewById(R.id.delete_imageview).setVisibility(View.INVISIBLE);
        }
    }

    public void setOnTimeSlotDeleteListener(OnTimeSlotDeleteListener listener) {

        mOnTimeSlotDeleteListener = listener;
    }

    //region listeners

    public interface OnTimeSlotDeleteListener {

        void onTimeSlotDelete(final TimeSlot timeSlot);
    }

    //endregion
}
