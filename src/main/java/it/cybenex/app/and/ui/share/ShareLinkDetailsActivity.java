/*
 * Shows the details of a device share in one of two modes. With a shareLink it describes an
 * existing share: its state, its destination phone, and menu actions to edit, delete or resend the
 * invite. Without one it previews a new share for the selected contacts. In that mode the next
 * button calls createShares, which hands the network work to a ShareCreator thread. Both modes
 * read actions, dates, the day mask and the time mask from the inherited shareBuildLink, and they
 * show them read-only.
 */
package it.cybenex.app.and.ui.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.ContactsLoader;
import it.cybenex.app.and.helper.BitStringCodec;
import it.cybenex.app.and.helper.ShareLinkCreator;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.widget.DaysSelector;
import common.android.app.ui.helper.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareLinkDetailsActivity extends BaseShareActivity {
    /**
     * Read from the "extra_edit_mode" intent extra. When true, the next button is shown with the
     * edit label and no options menu is inflated.
     */
    protected boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_link_details);
        setTitle(getString(R.string.sharedetails_title));

        lockScreen();

        // The field keeps its default of false when the extra is absent.
        if (getIntent().hasExtra("extra_edit_mode")) {
            editMode = getIntent().getBooleanExtra("extra_edit_mode", false);
        }

        // A non-null shareLink means an existing share is being viewed. Its own contact then
        // replaces the contact list, so createShares would target only that one contact.
        if (shareLink != null) {
            // This cast needs getActions to return an ArrayList at run time.
            actions = (ArrayList<ControlAction>) shareLink.getActions();
            contacts = new ArrayList<>();
            contacts.add(shareLink.getContact());

            TextView detailsText = findViewById(R.id.details_textview);
            TextView nameText = findViewById(R.id.name_textview);
            detailsText.setVisibility(View.VISIBLE);

            // Only the WaitingUser branch avoids reading the destination user. A state other than
            // these four leaves both texts as the layout set them.
            if (shareLink.getState() == ShareDeviceLink.State.WaitingUser) {
                nameText.setText(R.string.share_waiting_user);
                detailsText.setText(R.string.sharedetails_share_waiting_user);
            } else if (shareLink.getState() == ShareDeviceLink.State.New) {
                nameText.setText(shareLink.getDestinationUser().getUsername());
                detailsText.setText(R.string.sharedetails_share_new);
            } else if (shareLink.getState() == ShareDeviceLink.State.Used) {
                nameText.setText(shareLink.getDestinationUser().getUsername());
                // The format receives three arguments in order: the username, then the date and
                // the time of the used date.
                String text = String.format(getString(R.string.sharedetails_share_used),
                        shareLink.getDestinationUser().getUsername(),
                        ControlApp.getDateFormat().format(shareLink.getUsedDate().toDate()),
                        ControlApp.getTimeFormat().format(shareLink.getUsedDate().toDate()));
                detailsText.setText(text);
            } else if (shareLink.getState() == ShareDeviceLink.State.Rejected) {
                nameText.setText(shareLink.getDestinationUser().getUsername());
                detailsText.setText(R.string.sharedetails_share_rejected);
            }

            // The number is compared with the signed-in user's number, ignoring case. A match is
            // labelled with the share_you string; otherwise the contact's local name is used, or
            // the unknown-number string when no name was found.
            if (ControlUserStore.get().getUser().getPhoneNumber().equalsIgnoreCase(shareLink.getDestinationPhoneNumber())) {
                TextView phoneText = findViewById(R.id.phone_textview);
                phoneText.setText(shareLink.getDestinationPhoneNumber() + " (" + getString(R.string.share_you) + ")");
            } else {
                if (shareLink.getDestinationLocalName() != null) {
                    TextView phoneText = findViewById(R.id.phone_textview);
                    phoneText.setText(shareLink.getDestinationPhoneNumber() + " (" + shareLink.getDestinationLocalName() + ")");
                } else {
                    TextView phoneText = findViewById(R.id.phone_textview);
                    phoneText.setText(shareLink.getDestinationPhoneNumber() + " (" + getString(R.string.share_unknown_number) + ")");
                }
            }
        } else {
            // New-share mode lists every selected contact's name and hides the phone row.
            TextView namesText = findViewById(R.id.name_textview);
            namesText.setText(ContactsLoader.joinContactNames(this, contacts));

            TextView phoneText = findViewById(R.id.phone_textview);
            phoneText.setVisibility(View.GONE);

            // This multi label survives because the block below sets the single label only when
            // there are at most one contact.
            if (contacts.size() > 1) {
                TextView nextButton = findViewById(R.id.next_button);
                nextButton.setText(getString(R.string.sharedetails_multi_next));
            }
        }

        View openingView = findViewById(R.id.link_opening_view);
        openingView.setSelected(true);

        TextView nextButton = findViewById(R.id.next_button);
        // In edit mode the button is always shown. When an existing share is viewed it is hidden,
        // and in new-share mode it is shown.
        if (editMode) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.sharedetails_next_edit);
        } else if (shareLink != null) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            if (contacts.size() <= 1) {
                nextButton.setText(R.string.sharedetails_next);
            }
        }
        // Every visible state of the button starts createShares, including edit mode.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShares();
            }
        });

        DaysSelector daysSelector = findViewById(R.id.days_selector);
        daysSelector.setEditable(false);

        // Each name is appended with a trailing ", ", and the last two characters are then cut.
        // For example, Gate1 and Gate2 give "Gate1, Gate2, " (14 chars), and substring(0, 12)
        // leaves "Gate1, Gate2".
        String actionsText = "";
        for (ControlAction action : actions) {
            actionsText += action.getName() + ", ";
        }
        actionsText = actionsText.substring(0, actionsText.length() - 2);
        actionsText = String.format(getString(R.string.sharedetails_access), actionsText);
        TextView gatesTextView = findViewById(R.id.gates_textview);
        gatesTextView.setText(actionsText);

        // In both modes the dates and masks come from shareBuildLink, not from shareLink.
        ShareDeviceLink shareDeviceLink = shareBuildLink.getShareDeviceLink();
        String startDateString = ControlApp.getDateFormat().format(shareDeviceLink.getStartDate().toDate());
        String endDateString = ControlApp.getDateFormat().format(shareDeviceLink.getExpirationDate().toDate());
        String dateText = String.format(getString(R.string.sharedetails_dates), startDateString, endDateString);
        TextView datesText = findViewById(R.id.dates_textview);
        datesText.setText(dateText);

        daysSelector.setMask(shareDeviceLink.getDayMask());

        // The time mask is stored as a bit string. It is turned into a BigInteger before
        // TimeSlot.fromMask splits it into slots.
        List<TimeSlot> timeSlots = TimeSlot.fromMask(BitStringCodec.toBigInteger(shareDeviceLink.getTimeMask()));

        if (timeSlots.isEmpty()) {
            TextView timesText = findViewById(R.id.times_textview);
            timesText.setText(R.string.time_slot_no_times);
        } else {
            // Each slot adds one formatted line ending in a newline, so the text also ends with a
            // newline.
            String timesText = "";
            for (TimeSlot slot : timeSlots) {
                String startTime = ControlApp.getTimeFormat().format(slot.getStartDate().toDate());
                String endTime = ControlApp.getTimeFormat().format(slot.getEndDate().toDate());
                String timesString = String.format(getString(R.string.time_slot_times), startTime, endTime);
                timesText += timesString + "\n";
            }

            TextView times = findViewById(R.id.times_textview);
            times.setText(timesText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu appears only when an existing share is viewed outside edit mode.
        if (editMode || shareLink == null) return super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.share_details_menu, menu);

        MenuItem editItem = menu.findItem(R.id.action_edit);
        // Edit is hidden only for Rejected shares. Invite is hidden for Used and Rejected shares,
        // so New and WaitingUser shares show both.
        editItem.setVisible(shareLink.getState() != ShareDeviceLink.State.Rejected);

        MenuItem inviteItem = menu.findItem(R.id.action_invite);
        inviteItem.setVisible(shareLink.getState() != ShareDeviceLink.State.Used && shareLink.getState() != ShareDeviceLink.State.Rejected);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            openEditor();
            return true;
        } else if (id == R.id.action_delete) {
            confirmDelete();
            return true;
        } else if (id == R.id.action_invite) {
            sendShareLink();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button deletes; the other button just closes the dialog.
     */
    protected void confirmDelete() {
        DialogHelper.showConfirmDialog(this, getString(R.string.sharedetails_delete_ask),
            getString(R.string.sharedetails_delete_yes), getString(R.string.sharedetails_delete_undo),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteShare();
                    }
                }
            });
    }

    /**
     * Reopens the share in ShareCreateActivity with the current device and share.
     */
    protected void openEditor() {
        openWithShareLink(ShareCreateActivity.class, device, shareLink);
    }

    protected void sendShareLink() {
        // Both callback branches dismiss this progress dialog.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        ShareLinkCreator creator = new ShareLinkCreator();
        creator.createDeviceShareLink(this, shareLink, new ShareLinkCreator.ShareLinkCallback() {
            @Override
            public void onSuccess(String link) {
                // The generated link is put into the invite text and offered through the system
                // chooser as a plain-text ACTION_SEND. The dialog is dismissed after the chooser
                // starts.
                String invite = String.format(getString(R.string.sharedetails_share_link_message), link);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, invite);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.sendshare_share)));

                dialog.dismiss();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(ShareLinkDetailsActivity.this, getString(R.string.sharedetails_share_link_error), null);
            }
        });

    }

    protected void deleteShare() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.sharedetails_delete_loading));
        // The share is deleted by its id. On success the screen closes once the message is
        // acknowledged; an error leaves the screen open.
        NetworkController.get().deleteShare(shareLink.getId(), new NetworkController.OnResultNetworkListener() {
            @Override
            public void onSuccess(Object result) {
                dialog.dismiss();
                DialogHelper.showMessage(ShareLinkDetailsActivity.this, getString(R.string.sharedetails_delete_completed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(ShareLinkDetailsActivity.this, getString(R.string.sharedetails_delete_error), null);
            }
        });
    }

    /**
     * Returns at once. The worker thread sends the requests in sequence and posts the result back
     * to the UI thread, and the flag starts true so that only a failed request turns it false.
     */
    protected void createShares() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.sharedetails_creating_shares));
        final AtomicBoolean success = new AtomicBoolean(true);

        Runnable creator = new ShareCreator(this, success, dialog);
        Thread t = new Thread(creator);
        t.start();
    }
}
