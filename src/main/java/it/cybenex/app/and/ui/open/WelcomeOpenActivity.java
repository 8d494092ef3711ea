/*
 * The welcome screen for a stored configuration. It loads the configured logo into the image view
 * with Glide, center-cropped. The next button moves on to SharedOrNotActivity and finishes this
 * screen, so Back does not return here.
 */
package it.cybenex.app.and.ui.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.SharedOrNotActivity;

public class WelcomeOpenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_open);

        // Expects a configuration already stored, because getLogoImageUrl is called on it
        // directly.
        OpenAppConfiguration configuration = OpenAppConfig.get(this).getConfig();

        String logoUrl = configuration.getLogoImageUrl();

        ImageView imageView = (ImageView) findViewById(R.id.logo_imageview);
        Glide.with(this).load(logoUrl).centerCrop().into(imageView);

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(WelcomeOpenActivity.this, SharedOrNotActivity.class);
                startActivity(i);
                finish();
            }
        });


    }

}
