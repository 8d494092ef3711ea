package it.cybenex.app.and.ui;

/**
 * Repeats renameAction with the listener's stored name. It does not touch retryCount.
 */
class GateActionDetailsActivity$SetNameRetryListener$SetNameRetryTask implements Runnable {

	final GateActionDetailsActivity$SetNameRetryListener listener;

	GateActionDetailsActivity$SetNameRetryListener$SetNameRetryTask(GateActionDetailsActivity$SetNameRetryListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.renameAction(listener.name);
	}

}
