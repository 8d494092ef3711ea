// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): not part of
// Firebase's client API. A provider's own sign-in web page (e.g. Apple's) can't be had here, so
// the host of a try answers in its place: what the next startActivityForLinkWithProvider for that
// provider gets back. Without an answer the page counts as closed by the user.
package com.google.firebase.auth.internal;

import java.util.HashMap;
import java.util.Map;

public final class WebSignIn {
    private static final Map<String, String[]> answers = new HashMap<>();

    private WebSignIn() {
    }

    /** The account (its id at the provider, and e-mail) that the provider's page signs in next. */
    public static synchronized void answer(String providerId, String uid, String email) {
        answers.put(providerId, new String[]{uid, email});
    }

    /** {uid, email} for the provider, once, or null when nobody signed in on its page. */
    public static synchronized String[] take(String providerId) {
        return answers.remove(providerId);
    }
}
