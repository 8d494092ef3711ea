/*
 * Shows one device's access log for a chosen day, naming users from the phone's contacts. onResume
 * calls loadContacts, which loads contacts only while the cached list is empty. Then, success or
 * not, it calls loadAccesses, which fetches entries for selectedDate and the device serial.
 * showLogs matches each entry's user phone number against the contacts. Picking a new date in the
 * date picker updates selectedDate and its label and calls loadAccesses directly. The two loading
 * methods share one progress dialog.
 */
package it.cybenex.app.and.ui.log;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.helper.ContactsLoader;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.dto.AccessLogDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class LogActivity extends DeviceActivity {
    /**
     * Set to the current time at the end of onCreate, so the picker always has a value by the time
     * the button can be tapped.
     */
    protected DateTime selectedDate;
    protected ObjectListAdapter<AccessLog, AccessLogDto> logAdapter;
    protected Dialog loadingDialog;
    /**
     * Replaced wholesale by each successful fetch; showLogs reads it.
     */
    protected List<AccessLog> accessLogs = new ArrayList<>();
    /**
     * An empty list means not loaded yet. After a load error, or when the phone has no contacts,
     * it stays empty and loading is attempted again on the next resume.
     */
    protected ArrayList<Contact> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        setTitle(getControlDevice().getName());
        lockScreen();

        logAdapter = new ObjectListAdapter<>(this);
        ListView listView = (ListView) findViewById(R.id.log_listview);

        listView.setEmptyView(findViewById(R.id.no_logs_textview));
        listView.setAdapter(logAdapter);

        findViewById(R.id.log_select_date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextView dateText = (TextView) findViewById(R.id.log_date_textview);

                // The picker opens on the currently selected day.
                DialogHelper.showDatePicker(LogActivity.this, selectedDate.toDate(), new DialogHelper.DateSelectListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        selectedDate = new DateTime(date);

                        UiThreadHelper.runOnUiThread(LogActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                dateText.setText(ControlApp.getDateFormat().format(selectedDate.toDate()));
                            }
                        });
                        // Only the accesses are reloaded, because contacts are cached.
                        loadAccesses();
                    }
                });

            }
        });

        selectedDate = new DateTime();
        ((TextView) findViewById(R.id.log_date_textview)).setText(ControlApp.getDateFormat().format(selectedDate.toDate()));

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadContacts();
    }

    protected void loadAccesses() {
        // When loadContacts has already opened the dialog, the same one is reused instead of a
        // second being stacked over it.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.showProgressDialog(LogActivity.this, getString(R.string.log_loading));
        }
        NetworkController.get().getAccesses(getControlDevice().getSerial(), selectedDate,
                new NetworkController.OnResultNetworkListener<List<AccessLog>>() {
                    @Override
                    public void onSuccess(List<AccessLog> accessLogList) {
                        // The dialog is dismissed on both outcomes, which closes the one opened in
                        // loadContacts as well.
                        loadingDialog.dismiss();
                        accessLogs = accessLogList;
                        showLogs();
                    }

                    @Override
                    public void onError() {
                        loadingDialog.dismiss();
                        DialogHelper.showMessage(LogActivity.this, getString(R.string.log_error), null);
                    }
                }
        );

    }

    protected void loadContacts() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.showProgressDialog(LogActivity.this, getString(R.string.log_loading));
        }

        // Both contact callbacks continue to loadAccesses, so a contacts failure still shows the
        // log, just without contact names.
        if (contacts.isEmpty()) {
            ContactsLoader.loadContacts(getContentResolver(), new ContactsLoader.ContactsCallback<ArrayList<Contact>>() {
                @Override
                public void onResult(ArrayList<Contact> contactsList) {
                    contacts = contactsList;
                    loadAccesses();
                }

                @Override
                public void onError() {
                    contacts = new ArrayList<>();
                    loadAccesses();
                }
            });
        } else {
            loadAccesses();
        }

    }

    protected void showLogs() {
        logAdapter.clearItems();

        for (AccessLog access : accessLogs) {

            // Entries without a user are skipped by the continue and never reach the adapter.
            if (access.getUser() != null) {
                for (Contact contact : contacts) {
                    // Exact string comparison. The first matching contact wins, and if none
                    // matches setContactName is not called: "+39 333…" and "333…" do not match.
                    if(access.getUser().getPhoneNumber().equals(contact.getPhone())) {
                        access.setContactName(contact.getName());
                        break;
                    }
                }
            } else {
                continue;
            }


            logAdapter.addItem(new AccessLogDto(access));
        }

        logAdapter.refresh(this);

    }
}
