/*
 * Turns a fixed numeric keypad layout into callbacks. One listener set by the host receives a
 * digit from 0 to 9, a delete or a done event. Each key is wired once when the view is built. A
 * press made before any listener is set is dropped, not queued, so the host should register its
 * listener before the keypad is shown.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.cybenex.app.and.open.R;

public class Keyboard extends LinearLayout {

	/**
	 * Single receiver for every key; replacing it drops the previous one, and null turns all keys
	 * into no-ops.
	 */
	private KeyboardKeyListener keyListener;

	public Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initKeys(context);
	}

	/**
	 * Runs once from the constructor, so the layout must contain every key id looked up below; a
	 * missing id makes findViewById return null and the setOnClickListener call throws during
	 * inflation.
	 */
	private void initKeys(Context context) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false and then adding the view explicitly lets the root be
		// sized full width and content height, whatever the layout file declares.
		View root = li.inflate(R.layout.widget_keyboard, this, false);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView zeroKeyText = (TextView)root.findViewById(R.id.keyboard_zero);
		zeroKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is read at click time, not captured at wiring time, so a listener
				// set later still receives presses on keys wired here.
				if(keyListener != null) {
					keyListener.onDigitPressed(0);
				}
			}
		});

		TextView oneKeyText = (TextView)root.findViewById(R.id.keyboard_one);
		oneKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(1);
				}
			}
		});

		TextView twoKeyText = (TextView)root.findViewById(R.id.keyboard_two);
		twoKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(2);
				}
			}
		});

		TextView threeKeyText = (TextView)root.findViewById(R.id.keyboard_three);
		threeKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(3);
				}
			}
		});

		TextView fourKeyText = (TextView)root.findViewById(R.id.keyboard_four);
		fourKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(4);
				}
			}
		});

		TextView fiveKeyText = (TextView)root.findViewById(R.id.keyboard_five);
		fiveKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(5);
				}
			}
		});

		TextView sixKeyText = (TextView)root.findViewById(R.id.keyboard_six);
		sixKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(6);
				}
			}
		});

		TextView sevenKeyText = (TextView)root.findViewById(R.id.keyboard_seven);
		sevenKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(7);
				}
			}
		});

		TextView eightKeyText = (TextView)root.findViewById(R.id.keyboard_eight);
		eightKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(8);
				}
			}
		});

		TextView nineKeyText = (TextView)root.findViewById(R.id.keyboard_nine);
		nineKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDigitPressed(9);
				}
			}
		});

		// Delete and done carry no value; the listener alone decides what they do to the entered
		// text.
		TextView deleteKeyText = (TextView)root.findViewById(R.id.keyboard_delete);
		deleteKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDeletePressed();
				}
			}
		});

		TextView doneKeyText = (TextView)root.findViewById(R.id.keyboard_done);
		doneKeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(keyListener != null) {
					keyListener.onDonePressed();
				}
			}
		});

	}

	/**
	 * Can be called at any time, including with null to stop delivering key events.
	 */
	public void setOnKeyboardKeyListener(KeyboardKeyListener listener) {
		this.keyListener = listener;
	}

	/**
	 * All three callbacks are invoked from click handlers, so they run on the thread that
	 * dispatches the view's clicks.
	 */
	public interface KeyboardKeyListener {
		void onDigitPressed(int digit);
		void onDeletePressed();
		void onDonePressed();
	}
	
}
