// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links is not served): only
// what the app calls. There is no link service to expand a short link: a long
// dynamic link (https://x.page.link/?link=<deep link>&...) yields its "link" parameter, any other
// link stands for itself.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    /** The link in the launching intent's data; null data when the intent has none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return getDynamicLink(intent == null ? null : intent.getData());
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Uri dynamicLink) {
        if (dynamicLink == null) return Tasks.forResult(null);
        String deepLink = dynamicLink.isHierarchical() ? dynamicLink.getQueryParameter("link") : null;
        return Tasks.forResult(new PendingDynamicLinkData(deepLink != null ? Uri.parse(deepLink) : dynamicLink));
    }
}
