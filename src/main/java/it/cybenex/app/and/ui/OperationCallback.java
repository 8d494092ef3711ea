/*
 * Handles the device's answer to a Dory open or close request, reaching the fragment through
 * PreparedCallback and then OperationRunnable. A retry logs NeedDate and starts a date sync in the
 * same direction, and busy stays set. A result shows success or an error on the button that
 * started the request. An error drops the connection, restarts discovery and marks that button as
 * failed.
 */
package it.cybenex.app.and.ui;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.AccessLogger;
import it.cybenex.app.and.model.AccessLog;

class OperationCallback
        implements DeviceManager.DoryCallback {

    final PreparedCallback prepared;

    OperationCallback(PreparedCallback prepared) {
        this.prepared = prepared;
    }

    @Override
    public void onRetry() {
        AccessLogger.getInstance().logAccess(prepared.operation.fragment.action, AccessLog.AccessState.NeedDate);
        AccessLogger.getInstance().sendAccessesAsync();
        prepared.operation.fragment.syncDateAndOperate(prepared.operation.open);
    }

    @Override
    public void onResult(final boolean success, final int retries) {
        // Only a successful result is logged and sent, as OpenGranted or CloseGranted; a failed
        // result only marks the button.
        if (success) {
            if (prepared.operation.open) {
                AccessLogger.getInstance().logAccess(prepared.operation.fragment.action, AccessLog.AccessState.OpenGranted);
                prepared.operation.fragment.openButton.showSuccess();
            } else {
                AccessLogger.getInstance().logAccess(prepared.operation.fragment.action, AccessLog.AccessState.CloseGranted);
                prepared.operation.fragment.closeButton.showSuccess();
            }
            AccessLogger.getInstance().sendAccessesAsync();
        } else {
            if (prepared.operation.open) {
                prepared.operation.fragment.openButton.showError();
            } else {
                prepared.operation.fragment.closeButton.showError();
            }
        }

        // Runs after both success and failure, unlike onError, which releases the device instead
        // of starting the location service.
        prepared.operation.fragment.startLocationService();
        prepared.operation.fragment.busy = false;
    }

    @Override
    public void onError() {
        DeviceManager.getInstance().disconnectDevice();
        DeviceManager.getInstance().startDiscovery();
        if (prepared.operation.open) {
            prepared.operation.fragment.openButton.showError();
        } else {
            prepared.operation.fragment.closeButton.showError();
        }
        prepared.operation.fragment.busy = false;
    }
}
