/*
 * Lists the shares of the device. onResume checks the contacts permission and then calls
 * loadContacts, which loads the phone contacts once and continues into loadShares. loadShares
 * refreshes the shares by device serial and hands them to showShares. showShares attaches contact
 * names by matching phone numbers. When nothing is left to show, it opens the help screen and
 * closes this one. Tapping a share opens its details, and the add button starts the flow for
 * picking a user.
 */
package it.cybenex.app.and.ui.share;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.helper.ContactsLoader;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ShareListDto;

import java.util.ArrayList;
import java.util.List;

public class ShareListActivity extends BaseShareActivity {
    /**
     * Created in loadContacts only when none is showing, so repeated resumes do not stack dialogs.
     * Both share callbacks dismiss it.
     */
    protected Dialog progressDialog;
    // Set when the contacts permission is refused for good; the screen then stops asking for it.
    protected boolean contactsRefused;
    protected ObjectListAdapter<Share, ShareListDto> shareAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_list);
        setTitle(getString(R.string.sharelist_title));

        lockScreen();

        Handler handler = new Handler();

        shareAdapter = new ObjectListAdapter<>(this);
        TextView msgText = findViewById(R.id.message_textview);
        msgText.setText(String.format(getString(R.string.sharelist_message), device.getName()));

        final ListView listView = findViewById(R.id.share_listview);
        View emptyView = findViewById(R.id.no_users_textview);
        listView.setEmptyView(emptyView);
        listView.setAdapter(shareAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each adapter position holds a ShareListDto, and getItem returns the Share it
                // wraps.
                ShareListDto dto = (ShareListDto) shareAdapter.getItem(i);
                openWithShare(ShareDetailsActivity.class, device, dto.getItem());
            }
        });

        View addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithShares(ShareSelectUserActivity.class, device);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100 is handled. A denial shows the message and then asks again,
        // repeating until the permission is granted or refused for good.
        if (requestCode == 100) {
            if (!PermissionHelper.allGranted(grantResults)) {
                // After a denial, a false rationale result means the system will not show the
                // prompt again. That is what sets the refused flag.
                contactsRefused = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
                DialogHelper.showMessage(ShareListActivity.this, getString(R.string.main_permissions_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkContactsPermission();
                        }
                    });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing loads without the permission; the request is made instead (unless it was refused
        // for good), and loading is retried on a later onResume.
        if (checkContactsPermission()) {
            loadContacts();
        }
    }

    protected void loadShares() {
        ShareManager.refreshSharesBySerial(this, device.getSerial(), new ShareManager.ShareListCallback() {

            @Override
            public void onShares(List<Share> shares) {
                progressDialog.dismiss();
                // This cast needs the callback list to be an ArrayList at run time.
                ShareListActivity.this.shares = (ArrayList<Share>) shares;
                showShares();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(ShareListActivity.this, getString(R.string.sharelist_communication_error), null);
            }
        });
    }

    protected void loadContacts() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.sharelist_loading));
        }

        // Contacts are fetched only while the list is empty, so later resumes reuse them. A load
        // error substitutes an empty list, and the shares still load, just without local names.
        if (contacts.isEmpty()) {
            ContactsLoader.loadContacts(getContentResolver(), new ContactsLoader.ContactsCallback<ArrayList<Contact>>() {
                @Override
                public void onResult(ArrayList<Contact> newContacts) {
                    contacts = newContacts;
                    loadShares();
                }

                @Override
                public void onError() {
                    contacts = new ArrayList<>();
                    loadShares();
                }
            });
        } else {
            loadShares();
        }
    }

    protected void showShares() {
        shareAdapter.clearItems();

        for (Share share : shares) {
            // Shares marked ToDelete are left out of the list.
            if (share.getState() != Share.State.ToDelete) {
                for (Contact contact : contacts) {
                    // Numbers are matched by exact string equality, and the first matching contact
                    // wins. The same number written in two different formats does not match.
                    if (share.getDestinationPhoneNumber().equals(contact.getPhone())) {
                        share.setDestinationLocalName(contact.getName());
                        share.setContact(contact);
                        break;
                    }
                }

                ShareListDto dto = new ShareListDto(share);
                shareAdapter.addItem(dto);
            }
        }
        shareAdapter.refresh(this);

        // An empty result after filtering, even when only ToDelete shares were returned, sends the
        // user to the help screen and closes this screen.
        if (shareAdapter.isEmpty()) {
            openWithShares(ShareHelpActivity.class, device);
            finish();
        }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it asks for the permission
     * unless the user refused it for good, and returns false.
     */
    protected boolean checkContactsPermission() {
        List<PermissionEntry> permissions = new ArrayList<>();
        permissions.add(new PermissionEntry(Manifest.permission.READ_CONTACTS, getString(R.string.main_permission_contacts)));

        if (PermissionHelper.hasAllPermissions(this, permissions)) {
            return true;
        }

        if (!contactsRefused) {
            PermissionHelper.requestPermissions(this, permissions);
        }
        return false;
    }
}
