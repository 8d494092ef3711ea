/*
 * Lets the user pick phone contacts to share a device with. On each resume it checks the contacts
 * permission and, once the permission is granted, loads the address book. The loaded list leaves
 * out contacts that already have a share, keeps earlier selections by phone number, and is shown
 * through the adapter. Tapping a row toggles that contact's selection, and a search submitted from
 * the menu filters the list by name. The next button passes the selected contacts to
 * ShareCreateActivity, and a menu item opens manual entry instead.
 */
package it.cybenex.app.and.ui.share;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.helper.ContactsLoader;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ContactDto;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareSelectUserActivity extends BaseShareActivity {

    /**
     * Rebuilt from contacts by refreshContactList. Each ContactDto wraps the same Contact object,
     * so toggling selection through a row changes the entry in contacts.
     */
    protected ObjectListAdapter<Contact, ContactDto> contactAdapter;
    /**
     * A null or empty query means no filter. The query is set only on submit and cleared when the
     * search closes.
     */
    protected String searchQuery;
    /**
     * Also acts as a guard in loadContacts: while this dialog is showing, no new load starts.
     */
    protected Dialog loadingDialog;
    // Set when the contacts permission is refused for good; the screen then stops asking for it.
    protected boolean contactsRefused;

    /**
     * Matching is a case-insensitive substring test on the name. For example, the query "ANN"
     * keeps "Giovanna" and drops any contact whose name is null. With no query, every contact is
     * shown, including nameless ones.
     */
    protected void refreshContactList() {
        contactAdapter.clearItems();
        for (Contact contact : this.contacts) {
            if (searchQuery != null && searchQuery.length() > 0) {
                if (contact.getName() != null &&
                    contact.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    contactAdapter.addItem(new ContactDto(contact));
                }
            } else {
                contactAdapter.addItem(new ContactDto(contact));
            }
        }

        contactAdapter.refresh(this);
    }

    /**
     * Returns true only when READ_CONTACTS is already held. Otherwise it starts a request, whose
     * answer arrives in onRequestPermissionsResult, unless the permission was refused for good. It
     * then returns false so the caller does not load.
     */
    protected boolean checkContactsPermission() {
        List<PermissionEntry> perms = new ArrayList<>();
        perms.add(new PermissionEntry(Manifest.permission.READ_CONTACTS,
                getString(R.string.main_permission_contacts)));

        if (PermissionHelper.hasAllPermissions(this, perms)) {
            return true;
        } else {
            if (!contactsRefused) {
                PermissionHelper.requestPermissions(this, perms);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_select_user);
        setTitle(getString(R.string.shareselectuser_title));
        setupToolbar();

        contactAdapter = new ObjectListAdapter<>(this);

        ListView contactList = (ListView) findViewById(R.id.contacts_listview);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click changes selection on the underlying Contact, not on the DTO copy, and
                // refresh redraws the rows to show the new state.
                ContactDto dto = (ContactDto) contactAdapter.getItem(position);
                Contact c = dto.getItem();

                // inverto lo stato
                c.setSelected(!c.isSelected());

                contactAdapter.refresh(ShareSelectUserActivity.this);
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCreateShare();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_select_user_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        // The search view is built in code on the action bar's themed context and attached as the
        // menu item's action view.
        SearchView search = new SearchView(getSupportActionBar().getThemedContext());
        item.setActionView(search);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                refreshContactList();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; the list is filtered only when a query is submitted.
                return true;
            }
        });

        // The hint is wrapped in a font tag so it renders white on the toolbar.
        search.setQueryHint(Html.fromHtml("<font color = #ffffff>" +
                getResources().getString(R.string.shareselectuser_search) + "</font>"));

        // Opening the search hides the contacts hint text. Closing it shows the hint again and
        // removes the filter.
        search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContactsHintVisible(true);
            }
        });

        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setContactsHintVisible(false);
                searchQuery = null;
                refreshContactList();
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Any other item, such as home, falls through to the superclass.
            case R.id.action_insert_manually:
                openManualInsert();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // If the permission is refused, dismissing the message asks again. Each onResume also
            // asks again until it is granted, unless it was refused for good.
            case 100:
                if (!PermissionHelper.allGranted(grantResults)) {
                    // After a denial, shouldShowRequestPermissionRationale returns false once the
                    // user has chosen not to be asked again. Only then does the refusal count as
                    // final.
                    contactsRefused = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
                    DialogHelper.showMessage(this, getString(R.string.main_permissions_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkContactsPermission();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts load only when the permission is already held. Otherwise
        // checkContactsPermission has started a request, and a later resume with the permission
        // granted performs the load.
        if (checkContactsPermission()) {
            loadContacts();
        }
    }

    protected void goToCreateShare() {

        // Selection is read from contacts, not from the adapter, so a selected contact still
        // counts when the current search hides it.
        ArrayList<Contact> selectedContacts = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.isSelected()) {
                selectedContacts.add(c);
            }
        }

        // With nothing selected, the screen only shows a message and stays.
        if (selectedContacts.isEmpty()) {
            DialogHelper.showMessage(this, getString(R.string.shareselectuser_error_no_contacts),
                    null);
        } else {
            openWithContacts(ShareCreateActivity.class, device, selectedContacts);
        }
    }

    /**
     * Passing true hides the hint view (GONE) and false shows it. The change is posted through the
     * UI thread helper.
     */
    protected void setContactsHintVisible(boolean b) {
        final boolean visible = b;
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.contacts_textview).setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });
    }

    protected void openManualInsert() {
        // Manual entry receives only the device and the shares, not the current selections.
        openWithShares(ShareInsertUserManuallyActivity.class, device);
    }

    protected void loadContacts() {

        // A dialog that is still showing means a load is already in progress, for example when
        // onResume fires again before the callback. In that case a second load is skipped.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                return;
            }
        }

        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Created through the UI thread helper; both loader callbacks dismiss it through
                // this field.
                loadingDialog = DialogHelper.showProgressDialog(ShareSelectUserActivity.this,
                        getString(R.string.shareselectuser_loading));
            }
        });

        ContactsLoader.loadContacts(getContentResolver(), new ContactsLoader.ContactsCallback<ArrayList<Contact>>() {
            @Override
            public void onResult(ArrayList<Contact> list) {

                // The list is rebuilt from the loader result, replacing any contacts received
                // through the intent. Selections are carried over by phone number.
                List<String> selectedPhones = new ArrayList<>();
                for (Contact old : contacts) {
                    if (old.isSelected() && old.getPhone() != null) {
                        selectedPhones.add(old.getPhone());
                    }
                }
                // Selected phones are collected before clearing, because clearing contacts would
                // otherwise lose the selections.
                contacts.clear();
                Iterator<Contact> contactsIterator = list.iterator();
                while(contactsIterator.hasNext()){
                    Contact c = contactsIterator.next();

                    boolean toInsert = true;
                    Iterator<Share> sharesIterator = shares.iterator();
                    while (sharesIterator.hasNext()) {
                        Share s = sharesIterator.next();
                        // A contact whose phone equals any existing share's destination is left
                        // out. For example, with a share to 111 and contacts 111 and 222, only 222
                        // is listed. A contact with a null phone never matches and is kept.
                        if (s.getDestinationPhoneNumber().equals(c.getPhone())) {
                            toInsert = false;
                            break;
                        }
                    }

                    if (toInsert) {
                        // Selection is restored by phone number, so a contact without a phone
                        // always starts unselected.
                        if (c.getPhone() != null && selectedPhones.contains(c.getPhone())) {
                            c.setSelected(true);
                        }
                        contacts.add(c);
                    }
                }

                loadingDialog.dismiss();
                refreshContactList();
            }

            @Override
            public void onError() {
                // On failure, contacts keep their previous content and the list is not refreshed.
                loadingDialog.dismiss();

                DialogHelper.showMessage(ShareSelectUserActivity.this,
                        getString(R.string.shareselectuser_error_contacts), null);
            }
        });
    }

}
