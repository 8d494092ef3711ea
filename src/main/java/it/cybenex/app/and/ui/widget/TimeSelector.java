/*
 * Edits a list of time slots shown as rows inside this layout. Slots are added through a dialog
 * fragment and removed through each row's delete listener. After each change the rows are rebuilt
 * from the list. When the list is empty, a single placeholder slot row is shown instead. getMask
 * combines every slot's bit mask with OR, or returns a fixed constant when no slot is set.
 * setSupportFragmentManager must be called before the add row can open its dialog.
 */
package it.cybenex.app.and.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.helper.BitStringCodec;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.TimeSlotDto;
import it.cybenex.app.and.ui.share.TimeSlotFragment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TimeSelector extends LinearLayout {

	protected FragmentManager fragmentManager;
	/**
	 * Placeholder shown only while timeSlots is empty; it is never added to timeSlots, so it never
	 * contributes to getMask.
	 */
	protected TimeSlot defaultSlot;
	protected ViewGroup timeListLayout;
	/**
	 * Holds only slots the user added; the rows on screen are rebuilt from it by refreshSlots and
	 * are not read back.
	 */
	private final List<TimeSlot> timeSlots = new ArrayList<TimeSlot>();
	
	public TimeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		
		// default time slot
		defaultSlot = new TimeSlot(null, null);

		DateTime startDate = new DateTime().withTime(8, 0, 0, 0);
		DateTime endDate = new DateTime().withTime(12, 0, 0, 0);
		new TimeSlot(startDate, endDate);

		// inflate layout
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.widget_time, this, false);
	
		timeListLayout = (ViewGroup) layout.findViewById(R.id.time_list_layout);
		
		View addSlotLayout = layout.findViewById(R.id.add_time_slot_layout);
		addSlotLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});

		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The first render shows the placeholder row because timeSlots starts empty.
		addSlotView(defaultSlot, context);
	}
	
	public void addSlot(TimeSlot slot) {
		timeSlots.add(slot);
	}

	/**
	 * Each row gets its own DTO, created, bound and given a delete callback; no reference to the
	 * row or DTO is kept here.
	 */
	protected void addSlotView(TimeSlot slot, Context context) {
		TimeSlotDto slotDto = new TimeSlotDto(slot);
		View slotView = slotDto.createView(context, null);
		slotDto.bindView(context, slotView, null);
		slotDto.setOnTimeSlotDeleteListener(new TimeSlotDto.OnTimeSlotDeleteListener() {
			
			@Override
			public void onTimeSlotDelete(final TimeSlot timeSlot) {
				// Posting defers removing the slot and rebuilding the rows until after the delete
				// click has finished.
				TimeSelector.this.post(new Runnable() {
					@Override
					public void run() {
						removeSlot(timeSlot);
						refreshSlots(getContext());
					}
				});
				
			}
		});
		
		timeListLayout.addView(slotView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}


	/**
	 * List removal relies on TimeSlot equality; if no element matches, nothing changes.
	 */
	public void removeSlot(TimeSlot slot) {
		timeSlots.remove(slot);
		
	}

	/**
	 * Rebuilds all rows from scratch, so row order always matches list order, and deleting the
	 * last slot brings back the placeholder row.
	 */
	public void refreshSlots(Context context) {
		timeListLayout.removeAllViews();
		if(timeSlots.isEmpty()) {
			addSlotView(defaultSlot, context);
		}
		else {
			for (TimeSlot slot : timeSlots) {
				addSlotView(slot, context);
			}
		}
		
	}

	/**
	 * For refreshes triggered off the main thread; the rebuild is delegated to a helper that runs
	 * it on the activity's UI thread.
	 */
	public void refreshWhenActive(final Activity activity) {
		UiThreadHelper.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				refreshSlots(activity);
			}
		});
	}


	/**
	 * Does nothing until a fragment manager has been supplied. Any dialog already shown under the
	 * same tag is removed in the same transaction, so repeated taps do not stack dialogs.
	 */
	protected void showAddDialog() {
		if(fragmentManager != null){
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag("dialogTime");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			final TimeSlotFragment dialog = new TimeSlotFragment();
			dialog.setListener(new TimeSlotFragment.TimeSlotListener() {
				
				@Override
				public void onTimeSlotSelected(final TimeSlot slot) {
					dialog.dismiss();
					
					// A slot whose end is not strictly after its start, such as 10:00 to 10:00, is
					// silently dropped, but the rows are still refreshed.
					if(slot.getEndDate().isAfter(slot.getStartDate())) {				
						addSlot(slot);
					}
					
					post(new Runnable() {
						@Override
						public void run() {
							refreshSlots(getContext());
						}
					});
				}
			});
			
			
			dialog.show(ft, "dialogTime");
		}
	}

	/**
	 * With slots set, the masks are ORed starting from zero. For example, masks 0b0011 and 0b0110
	 * give 0b0111, and overlapping slots do not double count.
	 */
	public BigInteger getMask(){
		if(timeSlots.isEmpty()){
			return new BigInteger("281474976710655", 10);
		}
		else{
			BigInteger b = BigInteger.valueOf(0);
			for(TimeSlot slot : timeSlots) {
				b = b.or(slot.getMask());
			}

			return b;
		}
	}

	public String getMaskString() {
		// Serialises the same mask through the shared codec; empty and non-empty slot lists follow
		// the same rules as getMask.
		return BitStringCodec.toBitString(getMask());
	}

	public void setSupportFragmentManager(FragmentManager fm) {
		fragmentManager = fm;
	}

}
