/*
 * Lets the user choose between buying a device and waiting for a shared one, and leaves for
 * MainActivity once a share sync returns at least one share. Sync runs on every resume and again
 * on each share-received broadcast. The receiver is registered in onResume and removed in onPause,
 * so it fires only while the screen is in the foreground.
 */
package it.cybenex.app.and.ui.vinci;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.helper.VinciShareHelper;
import it.cybenex.app.and.model.vinci.VinciShare;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.SelectDeviceActivity;

import java.util.List;

public class VinciSharedOrNotActivity
  extends BaseActivity
{
  /**
   * Reloads shares on each share-received broadcast. It is live only between onResume and onPause.
   */
  protected BroadcastReceiver shareReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      VinciSharedOrNotActivity.this.loadShares();
    }
  };
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_vinci_shared_or_not);
    setTitle(getString(R.string.sharedornot_title));
    lockScreen();
    findViewById(R.id.sharedornot_buy_layout).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        VinciSharedOrNotActivity.this.startActivity(new Intent(VinciSharedOrNotActivity.this, SelectDeviceActivity.class));
      }
    });
    findViewById(R.id.sharedornot_share_layout).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        VinciSharedOrNotActivity.this.startActivity(new Intent(VinciSharedOrNotActivity.this, VinciWaitShareActivity.class));
      }
    });
  }
  
  @Override
  protected void onPause()
  {
    // unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
    // the catch keeps onPause from crashing in that case.
    try
    {
      unregisterReceiver(shareReceiver);
    }
    catch (Exception localException) {}
    super.onPause();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // The receiver is registered before loadShares, so a broadcast sent during the sync still
    // triggers another load.
    registerReceiver(shareReceiver, new IntentFilter("it.cybenex.app.and.open.share_received"));
    loadShares();
  }
  
  protected void loadShares()
  {
    // Each call shows its own progress dialog, and each callback dismisses only the dialog from
    // its own call.
    final Dialog localDialog = DialogHelper.showProgressDialog(this, getString(R.string.sharedornot_loading_shares));
    VinciShareHelper.syncVinciShares(this, new VinciShareHelper.VinciShareCallback()
    {
      @Override
      public void onError()
      {
        // A sync error only closes the dialog; the screen stays as it is and no message is shown.
        localDialog.dismiss();
      }
      
      @Override
      public void onShares(List<VinciShare> paramAnonymousList)
      {
        localDialog.dismiss();
        // An empty list keeps the user here. Any share sends them to MainActivity with
        // SHARE_RECEIVED set, and this screen finishes so Back does not return to it.
        if (!paramAnonymousList.isEmpty())
        {
          Intent localIntent = new Intent(VinciSharedOrNotActivity.this, MainActivity.class);
          localIntent.putExtra("SHARE_RECEIVED", true);
          VinciSharedOrNotActivity.this.startActivity(localIntent);
          VinciSharedOrNotActivity.this.finish();
        }
      }
    });
  }
}
