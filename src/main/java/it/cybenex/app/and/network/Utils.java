package it.cybenex.app.and.network;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

/**
 * Authorization of the cloud calls: the signed-in user's Firebase ID token, sent as a bearer.
 */
public class Utils {

    public interface OnTokenListener {
        void onSuccess(String authToken);

        void onError();
    }

    /**
     * Hands over the current user's ID token; with no signed-in user, or when the token can't be
     * had, the listener gets onError.
     */
    public static void getToken(final OnTokenListener listener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            listener.onError();
            return;
        }
        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null) {
                    listener.onSuccess(task.getResult().getToken());
                } else {
                    listener.onError();
                }
            }
        });
    }

    public static String getBearer(String token) {
        return "Bearer " + token;
    }
}
