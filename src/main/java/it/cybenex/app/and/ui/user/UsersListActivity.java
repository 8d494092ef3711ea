/*
 * Reads every user stored on the current device and lists them, opens UserDetailsActivity for a
 * tapped user, and drops that user from the list when a deletion comes back. Loading asks
 * DeviceManager for the user count, then requests users one index at a time. It waits on a latch
 * for each reply before sending the next request, while a cancelable progress dialog shows the
 * percentage read. The device is disconnected when loading ends, fails or is cancelled. A failure
 * offers a single retry dialog that restarts loadUsers.
 */
package it.cybenex.app.and.ui.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceUser;
import it.cybenex.app.and.model.UsersData;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.dto.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsersListActivity extends DeviceActivity {

    protected ObjectListAdapter<DeviceUser,UserDto> userAdapter;
    /**
     * Reset by each loadUsers call and set when the retry dialog appears, so several errors in one
     * load produce one dialog.
     */
    protected boolean retryShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);
        setTitle(getString(R.string.userslist_title));

        lockScreen();

        userAdapter = new ObjectListAdapter<>(this);
        ListView listView = (ListView) findViewById(R.id.listview);
        View emptyView = findViewById(R.id.no_users_textview);
        // The list shows the no-users text whenever the adapter holds no items, for example after
        // a load that found zero users.
        listView.setEmptyView(emptyView);
        listView.setAdapter(userAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UsersListActivity.this, UserDetailsActivity.class);
                intent.putExtra("extra_user", ((UserDto) userAdapter.getItem(position)).getItem());
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE,getControlDevice());
                // Request code 1234 is matched in onActivityResult to remove a deleted user.
                startActivityForResult(intent, 1234);
            }
        });

        loadUsers();
    }

    protected void loadUsers() {
        retryShown = false;
        // Set by the cancel button and read only before each per-user request, so a request
        // already sent still completes before the activity finishes.
        final AtomicBoolean cancelled = new AtomicBoolean();
        final ProgressDialog dialog = DialogHelper.showCancelableProgress(this,
                getString(R.string.userslist_loading),
                getString(R.string.userslist_undo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled.set(true);
                    }
                });


        DeviceManager.getInstance().getUsers(this, getControlDevice(), new DeviceManager.ResultCallback<UsersData>() {
            @Override
            public void onError() {
                dialog.dismiss();
                onLoadError();
            }

            @Override
            public void onSuccessDevice(ControlDevice controlDevice, UsersData result) {
                final List<DeviceUser> usersList = new ArrayList<DeviceUser>();

                final int usersNum = result.getUsersCount();

                // With zero users there is nothing to read, so the device is released and an empty
                // list is shown at once.
                if (usersNum == 0) {
                    DeviceManager.getInstance().disconnectDevice();
                    dialog.dismiss();
                    populateList(usersList);
                } else {
                    for (int i = 0; i < usersNum; i++) {
                        if (cancelled.get()) {
                            DeviceManager.getInstance().disconnectDevice();
                            dialog.dismiss();
                            finish();

                            return;
                        }

                        // One latch per index lets the await below block this callback's thread
                        // until the reply for that index arrives.
                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        final AtomicBoolean failed = new AtomicBoolean();
                        final int id = i;

                        DeviceManager.getInstance().getDeviceUser(UsersListActivity.this, getControlDevice(), id, new DeviceManager.ResultCallback<DeviceUser>() {
                            @Override
                            public void onError() {
                                dialog.dismiss();
                                onLoadError();
                                failed.set(true);
                                countDownLatch.countDown();
                            }

                            @Override
                            public void onSuccessDevice(ControlDevice controlDevice, DeviceUser result) {
                                // Null replies are skipped but still use up their index, so the
                                // list can end up shorter than usersNum.
                                if (result != null) usersList.add(result);

                                // Progress counts stored users against the total; with 4 users and
                                // 3 stored it is 100.0 / 4 * 3 = 75.
                                dialog.setProgress((int) (100.0 / (double) usersNum * usersList.size()));

                                countDownLatch.countDown();

                                // The list is shown once the last index has been read. Null results
                                // are not added to it.
                                if (id == usersNum - 1) {
                                    DeviceManager.getInstance().disconnectDevice();

                                    dialog.dismiss();
                                    populateList(usersList);
                                }
                            }

                            @Override
                            public void onNeedPairing() {
                                dialog.dismiss();
                                DeviceManager.getInstance().showPairingRequired(UsersListActivity.this, getControlDevice());
                                failed.set(true);
                                countDownLatch.countDown();
                            }
                        });

                        // Wait for this user to be read before requesting the next one
                        try {
                            countDownLatch.await();
                        } catch (InterruptedException e) {
                        }
                        // A failed or pairing-needed reply stops the loop; the error and pairing
                        // handlers have already closed the progress dialog.
                        if (failed.get()) return;
                    }
                }
            }

            @Override
            public void onNeedPairing() {
                dialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(UsersListActivity.this, getControlDevice());
            }
        });
    }

    /**
     * Disconnects on every error but opens the retry dialog only once per load.
     */
    protected void onLoadError() {
        DeviceManager.getInstance().disconnectDevice();
        if (!retryShown)
            showRetryDialog();
    }

    protected void showRetryDialog() {
        retryShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.userslist_communication_error),
                getString(R.string.userslist_retry),
                getString(R.string.userslist_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Retry restarts from the user count, which also clears retryShown.
                            loadUsers();
                        } else {
                            finish();
                        }
                    }
                });
    }

    protected void populateList(List<DeviceUser> users) {
        // Replaces the whole adapter content, so a reload never duplicates users.
        userAdapter.clearItems();
        for (DeviceUser deviceUser: users) {
            userAdapter.addItem(new UserDto(deviceUser));
        }
        userAdapter.refresh(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234 && resultCode == RESULT_OK && data != null && data.hasExtra("user_deleted_result")) {
            //User deleted
            final int deleteUserId = data.getIntExtra("user_deleted_result", -1);

            if (deleteUserId != -1) {

                // Removes only the first user whose id matches, then stops iterating right after
                // the removal.
                for (UserDto userDto : userAdapter.getItems()) {
                    if (userDto.getItem().getId()==deleteUserId) {
                        userAdapter.removeItem(userDto);
                        userAdapter.refresh(this);
                        break;
                    }
                }
            }
        }
    }
}
