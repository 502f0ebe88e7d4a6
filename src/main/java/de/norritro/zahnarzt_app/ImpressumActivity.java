package de.norritro.zahnarzt_app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class ImpressumActivity extends MainMenuActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_impressum);

        // get backbutton
        RelativeLayout header_small_back_btn = (RelativeLayout) findViewById(R.id.header_small_back_btn);
        // add ClickListener
        header_small_back_btn.setOnClickListener(new View.OnClickListener() {
            // Back always starts a new SurgeryDetailActivity instead of finishing this screen; the
            // intent carries no extras, so no "position" is passed.
            @Override
            public void onClick(View view) {
                // user gets to the last activity
                // create intent to switch to SurgeryDetailActivity
                Intent intent = new Intent(getApplicationContext(), de.norritro.zahnarzt_app.SurgeryDetailActivity.class);
                // go to the last activity
                startActivity(intent);
            }
        });

        // add bottom_bar
        super.setBottomBar();


    }
}
