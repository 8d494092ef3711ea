/*
 * Screen shown while the user waits to receive a share; it displays the registered phone number.
 * Shares are synced on every resume and on each share-received broadcast. When a sync returns at
 * least one share it opens MainActivity with SHARE_RECEIVED set and finishes; a failed sync shows
 * a network error message.
 */
package it.cybenex.app.and.ui.vinci;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.VinciShareHelper;
import it.cybenex.app.and.model.vinci.VinciShare;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.share.BaseShareActivity;

import java.util.List;

public class VinciWaitShareActivity
  extends BaseShareActivity
{
  protected BroadcastReceiver shareReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      VinciWaitShareActivity.this.loadShares();
    }
  };
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_vinci_wait_share);
    setTitle(getString(R.string.waitshare_title));
    lockScreen();
    ((TextView)findViewById(R.id.waitshare_registered_textview)).setText(String.format(getString(R.string.waitshare_message_registered), new Object[] { ControlUserStore.get().getUser().getPhoneNumber() }));
  }
  
  @Override
  protected void onPause()
  {
    try
    {
      // unregisterReceiver throws if the receiver is not currently registered, so the call is
      // wrapped in a try to let onPause always reach super.onPause.
      unregisterReceiver(shareReceiver);
    }
    catch (Exception localException) {}
    super.onPause();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Registering first means a broadcast that arrives while the following sync is in flight
    // starts another sync.
    registerReceiver(shareReceiver, new IntentFilter("it.cybenex.app.and.open.share_received"));
    loadShares();
  }
  
  protected void loadShares()
  {
    // The dialog reference is final so that both callbacks can dismiss it.
    final Dialog localDialog = DialogHelper.showProgressDialog(this, getString(R.string.waitshare_loading_shares));
    VinciShareHelper.syncVinciShares(this, new VinciShareHelper.VinciShareCallback()
    {
      @Override
      public void onError()
      {
        localDialog.dismiss();
        Activity localActivity = VinciWaitShareActivity.this;
        // Unlike the shared-or-not screen, a failure here is reported with a message dialog after
        // the progress dialog closes.
        DialogHelper.showMessage(localActivity, localActivity.getString(R.string.waitshare_network_error), null);
      }
      
      @Override
      public void onShares(List<VinciShare> paramAnonymousList)
      {
        localDialog.dismiss();
        // An empty result leaves the user on this screen until the next broadcast or resume.
        if (!paramAnonymousList.isEmpty())
        {
          Intent localIntent = new Intent(VinciWaitShareActivity.this, MainActivity.class);
          localIntent.putExtra("SHARE_RECEIVED", true);
          VinciWaitShareActivity.this.startActivity(localIntent);
          VinciWaitShareActivity.this.finish();
        }
      }
    });
  }
}
