/*
 * Shows a password of up to eight characters as a row of single-character cells. Each cell can be
 * masked or revealed, and a built-in button toggles between the two modes. The number of active
 * cells comes from maxLength when setupViews runs. setPassword fills cells left to right, and
 * clearPassword empties them before refilling. The selected flag on a cell marks it as holding a
 * character.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.cybenex.app.and.open.R;

import java.util.ArrayList;
import java.util.List;

public class PasswordField extends LinearLayout {

	/**
	 * Ordered list of the active cells, index 0 being the first character; only its first
	 * maxLength entries exist, so setPassword indexes it directly.
	 */
	private final List<ControlPswTextView> characterViews = new ArrayList<ControlPswTextView>();
	/**
	 * Tracks the toggle button's mode only; calling showPassword or hidePassword directly does not
	 * update it, so the next toggle may repeat the same mode.
	 */
	private boolean passwordVisible;
	/**
	 * Defaults to 8, which is also the number of cells in the layout; values above 8 still yield
	 * only eight cells.
	 */
	protected int maxLength;
	private View passwordLayout;

	public PasswordField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.maxLength = 8;
		setupViews(context);
	}
	
	/**
	 * Resets every active cell to empty and unselected before writing defaultText, so leftover
	 * characters from a longer previous value do not remain.
	 */
	public void clearPassword(String defaultText){
		for(TextView t : characterViews){
			t.setText("");
			t.setSelected(false);
		}

		setPassword(defaultText);
	}

	/**
	 * Masks every cell and recomputes its selected flag from its text: empty cells become
	 * unselected, filled ones selected.
	 */
	public void hidePassword(Context context){
		for(ControlPswTextView tv : characterViews){
			tv.setRevealed(context, false);
			if(tv.getText().toString().equalsIgnoreCase("")){
				tv.setSelected(false);
			} else {
				tv.setSelected(true);
			}
		}
	}
	
	/**
	 * Can be called again after setMaxPwdLenght to rebuild the list. The layout is inflated only
	 * the first time, and later calls just rerun the visibility and membership rules. It also
	 * re-sets the toggle listener each time, replacing the previous one.
	 */
	public void setupViews(final Context context){
		characterViews.clear();
		
		if(passwordLayout == null){
			LayoutInflater li = LayoutInflater.from(context);
			passwordLayout = li.inflate(R.layout.widget_password, this, false);
			addView(passwordLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		// first textview mandatory
		ControlPswTextView fTv = (ControlPswTextView)passwordLayout.findViewById(R.id.first_character_textview);
		characterViews.add(fTv);

		ControlPswTextView sTv = (ControlPswTextView)passwordLayout.findViewById(R.id.second_character_textview);
		// Cells beyond maxLength are hidden with GONE so the visible row shrinks. With maxLength
		// 3, for example, the cells from the fourth to the eighth disappear and the list holds
		// three entries.
		sTv.setVisibility(maxLength > 1 ? View.VISIBLE : View.GONE);
		if(maxLength > 1){
			characterViews.add(sTv);
		}

		ControlPswTextView trTv = (ControlPswTextView)passwordLayout.findViewById(R.id.third_character_textview);
		if(maxLength > 2){
			characterViews.add(trTv);
		}
		trTv.setVisibility(maxLength > 2 ? View.VISIBLE : View.GONE);

		ControlPswTextView fouTv = (ControlPswTextView)passwordLayout.findViewById(R.id.fourth_character_textview);
		if(maxLength > 3){
			characterViews.add(fouTv);
		} 
		fouTv.setVisibility(maxLength > 3 ? View.VISIBLE : View.GONE);

		ControlPswTextView fiTv = (ControlPswTextView)passwordLayout.findViewById(R.id.fifth_character_textview);
		if(maxLength > 4){
			characterViews.add(fiTv);
		}
		fiTv.setVisibility(maxLength > 4 ? View.VISIBLE : View.GONE);

		ControlPswTextView sixTv = (ControlPswTextView)passwordLayout.findViewById(R.id.sixth_character_textview);
		if(maxLength > 5){
			characterViews.add(sixTv);
		}
		sixTv.setVisibility(maxLength > 5 ? View.VISIBLE : View.GONE);

		ControlPswTextView sevTv = (ControlPswTextView)passwordLayout.findViewById(R.id.seventh_character_textview);
		if(maxLength > 6){
			characterViews.add(sevTv);
		}
		sevTv.setVisibility(maxLength > 6 ? View.VISIBLE : View.GONE);

		ControlPswTextView eigTv = (ControlPswTextView)passwordLayout.findViewById(R.id.eigthth_character_textview);
		if(maxLength > 7){
			characterViews.add(eigTv);
		}
		eigTv.setVisibility(maxLength > 7 ? View.VISIBLE : View.GONE);


		TextView showPasswordButton = (TextView)passwordLayout.findViewById(R.id.show_password_button);
		showPasswordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Chooses the action from the current mode and flips the flag afterwards, so the
				// first press reveals the cells.
				if(passwordVisible){
					hidePassword(context);
				} else {
					showPassword(context);
				}

				passwordVisible = !passwordVisible;
			}
		});
	}

	public void showPassword(Context context){
		for(ControlPswTextView tv : characterViews){
			tv.setRevealed(context, true);
		}
	}

	/**
	 * Only stores the value; the cells do not change until setupViews is called again.
	 */
	public void setMaxPwdLenght(int length){
		this.maxLength = length;
	}
	
	/**
	 * A null password throws on length(). A password longer than maxLength is ignored entirely.
	 * Cells after the last character keep their previous text.
	 */
	public void setPassword(String password){
		
		int pasLength = password.length();
		
		// Example with maxLength 4: "ab" fills cells 0 and 1, "abcd" fills all four, and "abcde"
		// (length 5) changes nothing.
		if(pasLength <= maxLength){
			
			for(int i=0; i < pasLength; i++){
				
				char pswChar = password.charAt(i);
				characterViews.get(i).setText(pswChar + "");
				characterViews.get(i).setSelected(true);
				
			}
			
		}
	}
	
}
