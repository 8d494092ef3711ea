/*
 * Subscribes and unsubscribes this install to messaging topics through FirebaseMessaging. Topic
 * names come from the protected get…Topic methods, which subclasses can override. Device and user
 * calls also handle a second topic, "D_" or "U_" plus the id or prefix, with no callback, so only
 * the result for the main topic is reported.
 */
package it.cybenex.app.and.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class TopicSubscriber {

	public interface TopicCallback {
		void onSuccess();
		void onError();
	}

	public void subscribeAll(Context context, TopicCallback callback) {
		subscribeTopic(getAllTopic(context), callback);
	}

	/**
	 * For device 42 this subscribes "D_42" silently and "Open_d_42" with the callback.
	 */
	public void subscribeDevice(Context context, int deviceId, TopicCallback callback) {
		subscribeTopic("D_" + deviceId, null);
		subscribeTopic(getDeviceTopic(deviceId), callback);
	}

	public void subscribeMobile(Context context, long mobileId, TopicCallback callback) {
		subscribeTopic(getMobileTopic(context, mobileId), callback);
	}

	/**
	 * A successful task calls onSuccess and a canceled one calls onError from the complete
	 * listener; a failed task is neither, so its onError comes from the failure listener, giving
	 * one callback per outcome. A null callback means the result is ignored.
	 */
	protected void subscribeTopic(String topicName, final TopicCallback callback) {
		FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (callback != null) {
					if (task.isSuccessful()) {
						callback.onSuccess();
					} else if (task.isCanceled()) {
						callback.onError();
					}
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	public void subscribeUser(Context context, String prefix, TopicCallback callback) {
		subscribeTopic("U_" + prefix, null);
		subscribeTopic(getUserTopic(context, prefix), callback);
	}

	public void unsubscribeAll(Context context, TopicCallback callback) {
		unsubscribeTopic(getAllTopic(context), callback);
	}

	public void unsubscribeDevice(Context context, int deviceId, TopicCallback callback) {
		unsubscribeTopic("D_" + deviceId, null);
		unsubscribeTopic(getDeviceTopic(deviceId), callback);
	}

	public void unsubscribeMobile(Context context, long mobileId, TopicCallback callback) {
		unsubscribeTopic(getMobileTopic(context, mobileId), callback);
	}

	/**
	 * Mirrors subscribeTopic, with the same callback rules for the unsubscribe task.
	 */
	protected void unsubscribeTopic(String topicName, final TopicCallback callback) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (callback != null) {
					if (task.isSuccessful()) {
						callback.onSuccess();
					} else if (task.isCanceled()) {
						callback.onError();
					}
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/**
	 * As in subscribeUser, the bare "U_" topic is left without a callback.
	 */
	public void unsubscribeUser(Context context, String prefix, TopicCallback callback) {
		unsubscribeTopic("U_" + prefix, null);
		unsubscribeTopic(getUserTopic(context, prefix), callback);
	}

	// ### UTILITY
	protected String getAllTopic(Context context) {
		return "Open_Mobile_all";
	}

	protected String getDeviceTopic(int deviceId) {
		return "Open_d_" + deviceId;
	}

	/**
	 * For mobile 7 this gives "Open_Mobile_7_all".
	 */
	protected String getMobileTopic(Context context, long mobileId) {
		return "Open_Mobile_" + mobileId + "_all";
	}

	/**
	 * The name includes the value from UuidProvider.getUuid, so the same prefix yields a different
	 * topic whenever that value differs.
	 */
	protected String getUserTopic(Context context, String prefix) {
		return "Open_u_Mobile_" + UuidProvider.getUuid(context) + "_" + prefix;
	}
}
