package com.evtetec.sentouin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * How-to screen opened by MainActivity.onClickUseBtn. It shows the how-to picture; back returns
 * home, whose onStart sets its images again.
 */
public class HowtoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView howto = new ImageView(this);
        howto.setImageResource(R.drawable.howto);
        setContentView(howto);
    }
}
