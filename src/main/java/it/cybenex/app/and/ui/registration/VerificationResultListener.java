/*
 * Decides what follows one verification check: a verified result becomes a ControlUser that is
 * saved with an installation; otherwise another delayed check is scheduled until the attempt
 * limit, and then the timeout message is shown.
 */
package it.cybenex.app.and.ui.registration;

import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.UserPhoneVerificationResult;
import it.cybenex.app.and.network.NetworkController;

class VerificationResultListener implements NetworkController.OnResultNetworkListener<UserPhoneVerificationResult> {
    final VerificationChecker checker;

    VerificationResultListener(VerificationChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onSuccess(UserPhoneVerificationResult result) {
        // Attempts count from 0 and an unverified attempt 3 shows the timeout, so at most four
        // checks run, each posted with a 4000 ms delay.
        if(result.isVerified() == true) {
            ControlUser user = ControlUser.fromPhoneNumberVerification(result, checker.activity.firebaseUser,
                    checker.activity.phoneNumber, checker.activity.phonePrefix);

            checker.activity.saveUserInstallation(user);
        } else if (checker.attempt < 3) {
            //retry
            checker.activity.checkVerificationDelayed(checker.attempt + 1);
        } else {
            //timeout
            checker.activity.showTimeout();
        }
    }

    @Override
    public void onError() {
        checker.activity.showNetworkError();
    }
}
