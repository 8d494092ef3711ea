package it.cybenex.app.and.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import it.cybenex.app.and.open.R;

/**
 * Asks where an action's background picture comes from: a new photo, the gallery, or none (back
 * to the default background).
 */
public class TakePictureDialogHelper extends DialogFragment {

    public enum Selection {
        SCATTA, GALLERIA, RIMUOVI
    }

    public interface PictureSourceListener {
        void onSelected(Selection selection);
    }

    protected PictureSourceListener listener;

    public void setListener(PictureSourceListener listener) {
        this.listener = listener;
    }

    /**
     * The items follow the order of Selection. Cancelling the dialog selects nothing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = new CharSequence[]{
                getString(R.string.takepicture_camera),
                getString(R.string.takepicture_gallery),
                getString(R.string.takepicture_remove)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.takepicture_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelected(Selection.values()[which]);
                        }
                    }
                })
                .create();
    }
}
