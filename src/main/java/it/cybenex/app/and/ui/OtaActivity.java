/*
 * Sends the firmware image bundled as the raw resource ota to the current device when the button
 * is tapped, and shows progress and a final transfer rate. startFirmwareUpdate reads the whole
 * resource into firmwareBytes, records startTime, and passes the bytes to
 * DeviceManager.sendRawData. Its WriteCallback drives the progress dialog and the info text, and
 * posts view updates to the UI thread. The screen stays on while this window is visible.
 */
package it.cybenex.app.and.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.open.R;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class OtaActivity extends GateActivity {

    protected TextView infoTextView;
    /**
     * Open only inside startFirmwareUpdate; it is closed in the finally block right after being
     * read.
     */
    protected InputStream firmwareStream;
    /**
     * Wall-clock milliseconds when sending starts; onWritten subtracts it to get the transfer
     * time.
     */
    protected long startTime;
    protected byte[] firmwareBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        infoTextView = (TextView) findViewById(R.id.info_textview);

        findViewById(R.id.ota_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFirmwareUpdate();
            }
        });
    }

    protected void startFirmwareUpdate() {
        final ProgressDialog progressDialog = DialogHelper.showCancelableProgress(this, getString(R.string.loading), "annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        firmwareStream = getResources().openRawResource(R.raw.ota);
        // The whole image is loaded into memory before anything is sent. On a read failure the
        // dialog is dismissed and nothing is sent, and the stream is closed in finally on both
        // paths.
        try {
            firmwareBytes = IOUtils.toByteArray(firmwareStream);
        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            return;
        } finally {
            IOUtils.closeQuietly(firmwareStream);
        }
        startTime = System.currentTimeMillis();
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                infoTextView.setText("running... ");
            }
        });
        DeviceManager.getInstance().sendRawData(this, getControlDevice(), firmwareBytes, 1, new DeviceManager.WriteCallback() {
            @Override
            public void onProgress(final int totalWritten, final int totalBytes) {
                UiThreadHelper.runOnUiThread(OtaActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // Integer percentage: for example, 51200 of 204800 bytes gives
                        // 51200*100/204800 = 25.
                        progressDialog.setProgress(totalWritten * 100 / totalBytes);
                        infoTextView.setText("running... " + totalWritten + "bytes of " + totalBytes);
                    }
                });
            }

            @Override
            public void onWritten(final int totalBytes) {
                progressDialog.dismiss();
                // Elapsed time is taken in the callback, before posting to the UI thread. For
                // example, 204800 bytes in 4000 ms gives 4.0 s and 204800/4.0/1024 = 50.0 KB/s.
                final long elapsed = System.currentTimeMillis() - startTime;
                UiThreadHelper.runOnUiThread(OtaActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        double elapsedTimeSecs = elapsed / 1000d;
                        double speed = totalBytes / elapsedTimeSecs;
                        infoTextView.setText("Completed in " + (elapsedTimeSecs) + "s (" + (speed / 1024d) + "KB/s)");
                    }
                });
            }

            @Override
            public void onError() {
                // On failure only the dialog is closed; the info text keeps the last progress
                // shown.
                progressDialog.dismiss();
            }
        });

    }
}
