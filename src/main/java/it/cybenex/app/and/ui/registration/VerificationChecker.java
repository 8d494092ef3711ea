/*
 * Runnable posted by checkVerificationDelayed: when the delay ends, it asks the server whether the
 * user's phone number is verified, passing itself to the result listener so the attempt index
 * travels with the request.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.network.NetworkController;

class VerificationChecker implements Runnable {
    final RegistrationAlternativeSmsActivity activity;
    final int attempt;

    VerificationChecker(RegistrationAlternativeSmsActivity activity, int attempt) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        NetworkController.get().checkPhoneNumberVerification(
                this.activity.firebaseUser.getUid(), this.activity.phoneNumber,
                new VerificationResultListener(VerificationChecker.this)
        );
    }
}
