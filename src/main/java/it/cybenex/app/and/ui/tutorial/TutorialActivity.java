package it.cybenex.app.and.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.MainActivity;

/**
 * How the app works. From Settings (extra_close_after) it just closes; shown by MainActivity when
 * no page is left, it goes back to MainActivity, which routes the user on.
 */
public class TutorialActivity extends BaseActivity {

    public static final String EXTRA_CLOSE_AFTER = "extra_close_after";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setTitle(R.string.tutorial_title);

        final boolean closeAfter = getIntent().getBooleanExtra(EXTRA_CLOSE_AFTER, false);
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeAfter) {
                    startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                }
                finish();
            }
        });
    }
}
