/*
 * Shows an existing share (view mode, when the inherited share field is set) or a summary of
 * shares about to be created for the selected contacts (creation mode). View mode fills token,
 * actions and contacts from the share so that the common rendering of actions, dates, days and
 * times works for both modes. From here the user can create or edit (createShares starts a
 * CreateSharesTask on a new thread), delete (confirmDelete, then updateSecurityDataThenDelete,
 * then deleteShare) or send an invite link through the chooser.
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

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.ContactsLoader;
import it.cybenex.app.and.helper.ShareLinkCreator;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.widget.DaysSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareDetailsActivity extends BaseShareActivity {

    /**
     * Read from the intent in onCreate. It picks the button label here, hides the options menu,
     * and ShowResultRunnable uses it to choose edit or create messages.
     */
    protected boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_details);

        setTitle(getString(R.string.sharedetails_title));

        setupToolbar();

        // Without the extra, editMode stays false.
        if (getIntent().hasExtra("extra_edit_mode")) {
            editMode = getIntent().getBooleanExtra("extra_edit_mode", false);
        }

        // The single contact of the share goes into a one-element list, so the contact count used
        // by the result logic is 1 in view mode.
        if (share != null) { //visualization mode
            token = share.getShareToken();
            actions = (ArrayList<ControlAction>) share.getActions();
            contacts = new ArrayList<Contact>();
            contacts.add(share.getContact());

            ((TextView) findViewById(R.id.details_textview)).setVisibility(View.VISIBLE);
            // Each state sets the name and detail text. Only WaitingUser avoids getDestinationUser
            // and shows a fixed label instead. Any other state leaves the texts as the layout sets
            // them.
            if (share.getState() == Share.State.WaitingUser) {
                ((TextView) findViewById(R.id.name_textview)).setText(R.string.share_waiting_user);
                ((TextView) findViewById(R.id.details_textview)).setText(R.string.sharedetails_share_waiting_user);
            } else if (share.getState() == Share.State.New) {
                ((TextView) findViewById(R.id.name_textview)).setText(share.getDestinationUser().getUsername());
                ((TextView) findViewById(R.id.details_textview)).setText(R.string.sharedetails_share_new);
            } else if (share.getState() == Share.State.Used) {
                ((TextView) findViewById(R.id.name_textview)).setText(share.getDestinationUser().getUsername());
                ((TextView) findViewById(R.id.details_textview)).setText(String.format(getString(R.string.sharedetails_share_used),
                        share.getDestinationUser().getUsername(), ControlApp.getDateFormat().format(share.getUsedDate().toDate()),
                        ControlApp.getTimeFormat().format(share.getUsedDate().toDate())));
            } else if (share.getState() == Share.State.Rejected) {
                ((TextView) findViewById(R.id.name_textview)).setText(share.getDestinationUser().getUsername());
                ((TextView) findViewById(R.id.details_textview)).setText(R.string.sharedetails_share_rejected);
            }
            // The current user's own number is matched ignoring case and gets the share_you label
            // appended after the number.
            if (ControlUserStore.get().getUser().getPhoneNumber().equalsIgnoreCase(share.getDestinationPhoneNumber())) {
                ((TextView) findViewById(R.id.phone_textview)).setText(share.getDestinationPhoneNumber()
                        + " (" + getString(R.string.share_you) + ")");
            } else {
                // For another user's number, the local name is shown when known, otherwise the
                // unknown-number text.
                if (share.getDestinationLocalName() != null) {
                    ((TextView) findViewById(R.id.phone_textview)).setText(share.getDestinationPhoneNumber()
                            + " (" + share.getDestinationLocalName() + ")");
                } else {
                    ((TextView) findViewById(R.id.phone_textview)).setText(share.getDestinationPhoneNumber()
                            + " (" + getString(R.string.share_unknown_number) + ")");
                }
            }

            //gestione link
            if (share.getShareDeviceLinkId() != null) {
                //link scelto
                findViewById(R.id.link_opening_view).setSelected(true);
            } else {
                //no scelta, mostra l'opzione se il dispositivo è associato a un link

                List<DeviceLink> linkDevices = DeviceStore.get().getLinkDevices();
                // With no link devices at all, the link-opening option is hidden.
                if (linkDevices.isEmpty()) {
                    findViewById(R.id.link_opening_layout).setVisibility(View.GONE);
                } else {
                    //tipo link
                    boolean isLinkDevice = false;
                    // The break exits only the inner loop, but once isLinkDevice is true it stays
                    // true, so the result is correct when any link has the device paired.
                    for (DeviceLink deviceLink : linkDevices) {
                        for (LinkPairedDevice linkPairedDevice : deviceLink.getPairedDevices()) {
                            if (linkPairedDevice.getSerial() == device.getSerial()) {
                                isLinkDevice = true;
                                break;
                            }
                        }
                    }

                    // The option is shown only when this device's serial is paired to some link.
                    findViewById(R.id.link_opening_layout).setVisibility(isLinkDevice ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            //creation mode

            ((TextView) findViewById(R.id.name_textview)).setText(ContactsLoader.joinContactNames(this, contacts));
            ((TextView) findViewById(R.id.phone_textview)).setVisibility(View.GONE); //hide
            // With several contacts the button label switches to the multi-share text.
            if (contacts.size() > 1) {
                ((TextView) findViewById(R.id.next_button)).setText(getString(R.string.sharedetails_multi_next));
            }

            //gestione link
            List<DeviceLink> linkDevices = DeviceStore.get().getLinkDevices();
            // Same link check as in view mode: the option is hidden unless this device is paired
            // to a link device.
            if (linkDevices.isEmpty()) {
                findViewById(R.id.link_opening_layout).setVisibility(View.GONE);
            } else {
                //tipo link
                boolean isLinkDevice = false;
                for (DeviceLink deviceLink : linkDevices) {
                    for (LinkPairedDevice linkPairedDevice : deviceLink.getPairedDevices()) {
                        if (linkPairedDevice.getSerial() == device.getSerial()) {
                            isLinkDevice = true;
                            break;
                        }
                    }
                }

                findViewById(R.id.link_opening_layout).setVisibility(isLinkDevice ? View.VISIBLE : View.GONE);
            }
        }

        // Button rules: edit mode shows the edit label, viewing an existing share hides it, and
        // creation shows the default label, or keeps the multi-contact label set above.
        TextView nextButton = (TextView) findViewById(R.id.next_button);
        // Edit mode wins over view mode, so an existing share opened for editing still shows the
        // button.
        if (editMode) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.sharedetails_next_edit);
        } else if (share != null) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            // With more than one contact, the multi-share label set earlier is kept.
            if (contacts.size() <= 1) {
                nextButton.setText(R.string.sharedetails_next);
            }
        }

        // The same handler serves both creation and editing.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShares(); //create or edit
            }
        });

        DaysSelector daysSelector = (DaysSelector) findViewById(R.id.days_selector);
        // Days are shown read-only from the token's day mask.
        daysSelector.setEditable(false);

        /*
          Actions
         */
        String gateLabel = "";
        // Each name is followed by ", ", e.g. Gate and Garage build "Gate, Garage, ".
        for (ControlAction a : actions) {
            gateLabel += a.getName() + ", ";
        }
        // Cuts the final ", " (giving "Gate, Garage"); this relies on at least one action being
        // present.
        gateLabel = gateLabel.substring(0, gateLabel.length() - 2);
        gateLabel = String.format(getString(R.string.sharedetails_access), gateLabel);
        ((TextView) findViewById(R.id.gates_textview)).setText(gateLabel);

        /*
        Dates
         */
        String startDateText = ControlApp.getDateFormat().format(token.getStartDate().toDate());
        // Uses the same end formula as CreateSharesTask: durationHours 72 shows an end date two
        // days after the start.
        String endDateText = ControlApp.getDateFormat().format(token.getStartDate().plusHours(token.getDurationHours() - 24).toDate());
        String dateText = String.format(getString(R.string.sharedetails_dates), startDateText, endDateText);
        ((TextView) findViewById(R.id.dates_textview)).setText(dateText);

        /*
        Days
         */
        daysSelector.setMask(token.getDayMask());

        /*
        Times
         */
        List<TimeSlot> slots = TimeSlot.fromMask(token.getTimeMaskBigInteger());
        // An empty mask yields no slots, and a fixed no-times text is shown instead.
        if (slots.isEmpty()) {
            ((TextView) findViewById(R.id.times_textview)).setText(R.string.time_slot_no_times);
        } else {
            String text = "";
            for (TimeSlot timeSlot : slots) {
                String s = ControlApp.getTimeFormat().format(timeSlot.getStartDate().toDate());
                String e = ControlApp.getTimeFormat().format(timeSlot.getEndDate().toDate());
                String tt = String.format(getString(R.string.time_slot_times), s, e);
                // One line per slot, each ending with a newline, the last included.
                text += tt + "\n";
            }
            ((TextView) findViewById(R.id.times_textview)).setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu appears only when viewing an existing share outside edit mode.
        if (editMode || share == null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.share_details_menu, menu);

        // Edit is hidden for rejected shares. Invite is hidden for used and rejected ones.
        menu.findItem(R.id.action_edit).setVisible(share.getState() != Share.State.Rejected);
        menu.findItem(R.id.action_invite).setVisible(share.getState() != Share.State.Used
                && share.getState() != Share.State.Rejected);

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

        // Unhandled items, such as toolbar navigation, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    protected void confirmDelete() {
        DialogHelper.showConfirmDialog(this, getString(R.string.sharedetails_delete_ask),
                getString(R.string.sharedetails_delete_yes), getString(R.string.sharedetails_delete_undo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button continues; the undo button just closes the
                        // dialog.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            updateSecurityDataThenDelete();
                        }
                    }
                });
    }

    /**
     * Deletion always follows the security-data update, whether that update succeeds or fails. It
     * also proceeds directly when there is no security data. The progress dialog is handed on and
     * dismissed in deleteShare.
     */
    protected void updateSecurityDataThenDelete() {
        // The progress dialog is created before any branch, and deleteShare dismisses it in both
        // of its callbacks.
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.sharedetails_delete_loading));

        // Security data is updated first only when a device with security data is present.
        if (device != null && device.getSecurityData() != null) {
            NetworkController.get().
                    createUpdateSecurityData(device.getSecurityData(), new NetworkController.OnResultNetworkListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            deleteShare(dialog);
                        }

                        @Override
                        public void onError() {
                            deleteShare(dialog);
                        }
                    });
        } else {
            deleteShare(dialog);
        }
    }

    protected void deleteShare(final Dialog dialog) {
        // The delete result value is not used; only success or error matters.
        NetworkController.get().deleteShare(share.getId(), new NetworkController.OnResultNetworkListener() {
            @Override
            public void onSuccess(Object result) {
                dialog.dismiss();
                // The activity finishes only after the completion message is acknowledged.
                DialogHelper.showMessage(ShareDetailsActivity.this, getString(R.string.sharedetails_delete_completed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
            }

            @Override
            public void onError() {
                dialog.dismiss();
                // On error the message has no listener, so the activity stays open.
                DialogHelper.showMessage(ShareDetailsActivity.this, getString(R.string.sharedetails_delete_error), null);
            }
        });
    }

    protected void sendShareLink() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));
        // The progress dialog is dismissed on both paths, and on success only after the chooser
        // has been started.
        new ShareLinkCreator().createShareLink(this, share, new ShareLinkCreator.ShareLinkCallback() {
            @Override
            public void onSuccess(String url) {
                String message = String.format(getString(R.string.sharedetails_share_link_message), url);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.sendshare_share)));

                dialog.dismiss();
            }

            @Override
            public void onError() {
                dialog.dismiss();

                DialogHelper.showMessage(ShareDetailsActivity.this, getString(R.string.sharedetails_share_link_error), null);
            }
        });
    }

    protected void openEditor() {
        // Editing reopens the share in ShareCreateActivity with the same device.
        openWithShare(ShareCreateActivity.class, device, share);
    }

    protected void createShares() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.sharedetails_creating_shares));
        // The flag starts true, and only CreateShareListener sets it to false, so a run with no
        // failures reports success.
        AtomicBoolean success = new AtomicBoolean(true);
        // The task blocks on latches, so it runs on its own thread rather than the UI thread.
        new Thread(new CreateSharesTask(this, success, dialog)).start();
    }
}
