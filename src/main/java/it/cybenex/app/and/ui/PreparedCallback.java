/*
 * Second step of a Dory operation: once share deletion finishes, it asks DeviceManager.setDoryFlag
 * to open or close, and OperationCallback receives the answer.
 */
package it.cybenex.app.and.ui;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.ShareManager;

class PreparedCallback
        implements ShareManager.DeleteCallback {

    final OperationRunnable operation;

    PreparedCallback(OperationRunnable operation) {
        this.operation = operation;
    }

    @Override
    public void onFinished() {
        // Trigger the internal action
        DeviceManager.getInstance().setDoryFlag(operation.fragment.getContext(), operation.fragment.device,
                operation.open, new OperationCallback(this));
    }
}
