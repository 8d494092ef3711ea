package it.cybenex.app.and;

import d.b.a.b.b_2.d_2;

class PairingCountCallback implements d_2<Integer> {

    final ConnectTask task;

    PairingCountCallback(ConnectTask task) {
        this.task = task;
    }

    @Override
    public void a(Integer countObj, byte returnCode) {
        // The loader blocks on every read, so it runs on its own thread.
        new Thread(new PairingLoader(this, countObj)).start();
    }
}
