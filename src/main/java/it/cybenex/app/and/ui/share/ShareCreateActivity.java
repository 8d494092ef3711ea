/*
 * Builds a time-limited share of one device's actions, either new for the chosen contacts or by
 * editing a share held by the base class. onCreate fills the recipient labels and the day, time,
 * date and action selectors. When a link device is paired with this device, it also shows the
 * link-opening option and keeps that link's serial, user id and key. submitShare checks the
 * selections and passes on one of two things: a ShareDeviceLink wrapped in a ShareDeviceLinkBuild
 * goes to openShareLinkDetails, and a single-user ShareToken goes to openShareDetails. The date
 * pickers update the startDate and endDate fields, and refreshDateLabels shows them.
 */
package it.cybenex.app.and.ui.share;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.ContactsLoader;
import it.cybenex.app.and.helper.IconResolver;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.TimeSlot;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLinkBuild;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.widget.DaysSelector;
import it.cybenex.app.and.ui.widget.TimeSelector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class ShareCreateActivity extends BaseShareActivity {


    /**
     * The day mask is a byte where 0 means no day. The time selector gives its mask in two forms:
     * getMask for tokens and getMaskString for link shares.
     */
    protected DaysSelector daysSelector;
    protected TimeSelector timeSelector;

    /**
     * Set near the end of onCreate, before any picker listener can run. submitShare cuts both to
     * midnight and writes them back.
     */
    protected DateTime startDate;
    protected DateTime endDate;

    /**
     * Taken from the link that pairs with this device and used only when building a link-opening
     * share.
     */
    protected int linkSerial;
    protected int userId;
    protected String ltk;

    /**
     * True when the base class supplied a share. It decides whether onCreate uses prefilled values
     * and is passed on to the details screen.
     */
    protected boolean editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_create);
        setupToolbar();

        editing = share != null;

        if (editing) {
            // The share's own action list is reused; submitShare clears and refills it.
            actions = (ArrayList<ControlAction>) share.getActions();
            contacts = new ArrayList<>();
            // A number typed by hand matches no contact: the share goes to its number again.
            contacts.add(share.getContact() != null ? share.getContact() : new Contact(null, share.getDestinationPhoneNumber()));

            setTitle(getString(R.string.sharecreate_edit_title));

            if (share.getState() == Share.State.WaitingUser) {
                ((TextView) findViewById(R.id.name_textview)).setText(getString(R.string.share_waiting_user));
            }
            else {
                ((TextView) findViewById(R.id.name_textview)).setText(share.getDestinationUser().getUsername());
            }

            // The phone label adds a tag to the number: share_you for the current user's own
            // number (compared ignoring case), otherwise the saved local name, otherwise
            // share_unknown_number.
            if (ControlUserStore.get().getUser().getPhoneNumber().equalsIgnoreCase(share.getDestinationPhoneNumber())) {
                ((TextView) findViewById(R.id.phone_textview)).setText(share.getDestinationPhoneNumber() + " (" + getString(R.string.share_you) + ")");
            }
            else if (share.getDestinationLocalName() != null) {
                ((TextView) findViewById(R.id.phone_textview)).setText(share.getDestinationPhoneNumber() + " (" + share.getDestinationLocalName() + ")");
            }
            else {
                ((TextView) findViewById(R.id.phone_textview)).setText(share.getDestinationPhoneNumber() + " (" + getString(R.string.share_unknown_number) + ")" );
            }
        }
        else {
            setTitle(getString(R.string.sharecreate_title));
            ((TextView) findViewById(R.id.name_textview)).setText(ContactsLoader.joinContactNames(this, contacts));
            findViewById(R.id.phone_textview).setVisibility(View.GONE);
        }

        daysSelector = (DaysSelector) findViewById(R.id.days_selector);
        daysSelector.setEditable(true);
        if (editing) {
            // An edit restores the token's day mask; a new share starts with 0xFF, every bit set,
            // so all days are on.
            daysSelector.setMask(share.getShareToken().getDayMask());
        }
        else {
            daysSelector.setMask((byte) 0xFF);
        }

        // A tap only toggles the row's selected state; submitShare reads these states later.
        final View.OnClickListener actionPress = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
            }
        };

        findViewById(R.id.action1_layout).setOnClickListener(actionPress);
        findViewById(R.id.action2_layout).setOnClickListener(actionPress);
        findViewById(R.id.action3_layout).setOnClickListener(actionPress);
        findViewById(R.id.action4_layout).setOnClickListener(actionPress);

        findViewById(R.id.link_opening_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
            }
        });

        updateActionViews();

        // The link-opening option stays hidden unless some link device lists this device among its
        // paired devices.
        List<DeviceLink> devices = DeviceStore.get().getLinkDevices();
        if (devices.isEmpty()) {
            findViewById(R.id.link_opening_layout).setVisibility(View.GONE);
        }
        else {
            boolean visible = false;
            // The break leaves only the inner loop, so if several links pair this device, the last
            // one in the list supplies the serial, user id and key.
            for (DeviceLink link : devices) {
                for (LinkPairedDevice paired : link.getPairedDevices()) {
                    if (paired.getSerial() == device.getSerial()) {
                        visible = true;
                        linkSerial = link.getSerial();
                        userId = link.getSecurityData().getUserID();
                        // The key bytes are kept as Base64 without line breaks, the form handed to
                        // ShareDeviceLinkBuild.
                        ltk = Base64.encodeToString(link.getSecurityData().getLtk(), Base64.NO_WRAP);
                        break;
                    }
                }
            }

            findViewById(R.id.link_opening_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // Preselects the rows for the share's actions; a number outside 0 to 3 has no row and is
        // skipped.
        if (editing) {
            for (ControlAction action : actions) {
                if (action.getNumber() == 0) {
                    findViewById(R.id.action1_layout).setSelected(true);
                }
                else if (action.getNumber() == 1) {
                    findViewById(R.id.action2_layout).setSelected(true);
                }
                else if (action.getNumber() == 2) {
                    findViewById(R.id.action3_layout).setSelected(true);
                }
                else if (action.getNumber() == 3) {
                    findViewById(R.id.action4_layout).setSelected(true);
                }
            }
        }

        // The picker opens on the current start date, which onCreate sets below before any tap can
        // happen.
        findViewById(R.id.date_start_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showDatePicker(ShareCreateActivity.this, startDate.toDate(), new DialogHelper.DateSelectListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        startDate = new DateTime(date);

                        refreshDateLabels();
                    }
                });
            }
        });
        findViewById(R.id.date_end_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showDatePicker(ShareCreateActivity.this, endDate.toDate(), new DialogHelper.DateSelectListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        endDate = new DateTime(date);

                        refreshDateLabels();
                    }
                });
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitShare();
            }
        });

        // In edit mode the end date is the last day the token covers: its start date plus its
        // duration in hours, less the 24 hours submitShare adds.
        if (editing) {
            startDate = share.getStartDate();
            endDate = startDate.plusHours(share.getShareToken().getDurationHours() - 24);
        }
        else {
            startDate = new DateTime();
            // A new share defaults to today through ten days later.
            endDate = startDate.plusDays(10);
        }

        timeSelector = (TimeSelector) findViewById(R.id.time_selector);
        timeSelector.setSupportFragmentManager(getSupportFragmentManager());
        // Editing rebuilds the time slots from the token's bit mask.
        if (editing) {
            for (TimeSlot slot : TimeSlot.fromMask(share.getShareToken().getTimeMaskBigInteger())) {
                timeSelector.addSlot(slot);
            }
            timeSelector.refreshWhenActive(this);
        }

        refreshDateLabels();
    }

    /**
     * Run on the UI thread; onCreate and both date picker callbacks call it.
     */
    protected void refreshDateLabels() {
        //dates
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.date_start_textview)).setText(ControlApp.getDateFormat().format(startDate.toDate()));
                ((TextView) findViewById(R.id.date_end_textview)).setText(ControlApp.getDateFormat().format(endDate.toDate()));
            }
        });
    }

    /**
     * The checks run in this order: at least one action, then dates, then days. Each failure shows
     * its own message and returns without building a share.
     */
    protected void submitShare() {

        boolean isGlobalShare = findViewById(R.id.link_opening_view).isSelected();

        // Rebuilt from the device's own action list, keeping the actions whose row is selected, so
        // the order follows the device and not the order of taps.
        actions.clear();
        for (ControlAction action : device.getActions()) {
            if (action.getNumber() == 0 && findViewById(R.id.action1_layout).isSelected()) {
                actions.add(action);
            }
            if (action.getNumber() == 1 && findViewById(R.id.action2_layout).isSelected()) {
                actions.add(action);
            }
            if (action.getNumber() == 2 && findViewById(R.id.action3_layout).isSelected()) {
                actions.add(action);
            }
            if (action.getNumber() == 3 && findViewById(R.id.action4_layout).isSelected()) {
                actions.add(action);
            }
        }

        if (actions.isEmpty()) {
            DialogHelper.showMessage(this, getString(R.string.sharecreate_error_no_actions), null);
            return;
        }

        //check dates
        DateTime now = DateTime.now();
        // Every date is cut to midnight before comparing. A share ending today passes, and a start
        // equal to the end gives a one-day share.
        now = now.withTime(0, 0, 0, 0);
        DateTime start = startDate = startDate.withTime(0, 0, 0, 0);
        DateTime end = endDate = endDate.withTime(0, 0, 0, 0);

        if (end.isBefore(now) || start.isAfter(end)) {
            DialogHelper.showMessage(this, getString(R.string.sharecreate_error_dates), null);
            return;
        }

        if (daysSelector.getMask() == 0) {
            DialogHelper.showMessage(this, getString(R.string.sharecreate_error_days), null);
            return;
        }

        // Bit n is set for action number n: actions 0 and 2 give 1 | 4 = 5. Only numbers 0 to 3
        // can be selected, so the mask fits in a byte.
        byte actionMask = 0;
        for (ControlAction action : actions) {
            actionMask |= 1 << action.getNumber();
        }

        // The link share carries its dates as DateTime with the default time-zone id, and its time
        // mask as a string, unlike the token below.
        if (isGlobalShare) {
            ShareDeviceLink shareDeviceLink = new ShareDeviceLink();
            shareDeviceLink.setLinkSerial(linkSerial);
            shareDeviceLink.setActions(actions);
            shareDeviceLink.setActionMask(actionMask);
            shareDeviceLink.setCreatorUid(ControlUserStore.get().getUser().getUid());
            shareDeviceLink.setDeviceSerial(device.getSerial());
            shareDeviceLink.setDeviceType(device.getDeviceType().toString());
            shareDeviceLink.setStartDate(start);
            shareDeviceLink.setExpirationDate(end);
            shareDeviceLink.setTimeZone(TimeZone.getDefault().getID());
            shareDeviceLink.setDayMask(daysSelector.getMask());
            shareDeviceLink.setTimeMask(timeSelector.getMaskString());
            shareDeviceLink.setName(device.getName());

            shareBuildLink = new ShareDeviceLinkBuild();
            shareBuildLink.setUserId(userId);
            shareBuildLink.setLtk(ltk);
            shareBuildLink.setShareDeviceLink(shareDeviceLink);
            openShareLinkDetails(device, actions, contacts, shareBuildLink, editing);
        }
        else {
            // A user share allows one user and counts whole days: the duration is the hours from
            // start to end plus 24. The same start and end give 24 hours; an end three days later
            // gives 72 + 24 = 96. onCreate undoes this when editing by subtracting 24.
            token = new ShareToken(ShareToken.ShareType.User, ShareToken.generateId(), device.getSecurityData().getUserID(), device.getSerial());
            token.setUsersMax(1);
            token.setActionMask(actionMask);
            token.setStartDate(start);
            token.setDurationHours(Hours.hoursBetween(start, end).getHours() + 24);
            token.setTimeMaskBigInteger(timeSelector.getMask());
            token.setDayMask(daysSelector.getMask());

            openShareDetails(device, actions, token, contacts, null, editing);
        }
    }

    /**
     * Hides all four action rows, then shows only those whose action number is 0 to 3 and is
     * cloned. A Dory's action is no copied remote: it is always there, so it counts as cloned.
     */
    protected void updateActionViews() {
        findViewById(R.id.action1_layout).setVisibility(View.GONE);
        findViewById(R.id.action2_layout).setVisibility(View.GONE);
        findViewById(R.id.action3_layout).setVisibility(View.GONE);
        findViewById(R.id.action4_layout).setVisibility(View.GONE);

        for (ControlAction action : device.getActions()) {
            // Any other action type is copied into an ActionSolo, so the same checks below handle
            // both kinds.
            ActionSolo solo = action instanceof ActionSolo ? (ActionSolo) action
                    : new ActionSolo(action.getNumber(), action.getAddress(), action.getSerial(), action.getName(), action.getIcon());
            solo.setCloned(solo.isCloned() || !(action instanceof ActionSolo));
            if (solo.getNumber() == 0 && solo.isCloned()) {
                findViewById(R.id.action1_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.action1_icon_imageview)).setImageResource(IconResolver.getMarkIconRes(solo.getNumber()));
                // Only the icon is deselected here; the row itself holds the selection state that
                // submitShare reads.
                findViewById(R.id.action1_icon_imageview).setSelected(false);
                ((TextView) findViewById(R.id.action1_name_textview)).setText(solo.getName());
            }
            if (solo.getNumber() == 1 && solo.isCloned()) {
                findViewById(R.id.action2_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.action2_icon_imageview)).setImageResource(IconResolver.getMarkIconRes(solo.getNumber()));
                findViewById(R.id.action2_icon_imageview).setSelected(false);
                ((TextView) findViewById(R.id.action2_name_textview)).setText(solo.getName());
            }
            if (solo.getNumber() == 2 && solo.isCloned()) {
                findViewById(R.id.action3_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.action3_icon_imageview)).setImageResource(IconResolver.getMarkIconRes(solo.getNumber()));
                findViewById(R.id.action3_icon_imageview).setSelected(false);
                ((TextView) findViewById(R.id.action3_name_textview)).setText(solo.getName());
            }
            if (solo.getNumber() == 3 && solo.isCloned()) {
                findViewById(R.id.action4_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.action4_icon_imageview)).setImageResource(IconResolver.getMarkIconRes(solo.getNumber()));
                findViewById(R.id.action4_icon_imageview).setSelected(false);
                ((TextView) findViewById(R.id.action4_name_textview)).setText(solo.getName());
            }
        }
    }

}
