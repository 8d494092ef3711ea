package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;

/**
 * The user counters a device reports (0x07 sub-command 2). usersIndex is where the next user goes,
 * so users are stored at indexes 0 to usersIndex - 1.
 */
public class UsersData extends AbstractModel {

    protected int customUsers;
    protected int actualUserIndex;
    protected int usersIndex;
    protected int currentUserIndex;

    public UsersData(int customUsers, int actualUserIndex, int usersIndex, int currentUserIndex) {
        this.customUsers = customUsers;
        this.actualUserIndex = actualUserIndex;
        this.usersIndex = usersIndex;
        this.currentUserIndex = currentUserIndex;
    }

    /**
     * The number of stored users, read by index from 0 on.
     */
    public int getUsersCount() {
        return usersIndex;
    }

    @Override
    public String toString() {
        return "UsersData{" + "customUsers=" + customUsers + ", actualUserIndex=" + actualUserIndex + ", usersIndex=" + usersIndex + ", currentUserIndex=" + currentUserIndex + '}';
    }
}
