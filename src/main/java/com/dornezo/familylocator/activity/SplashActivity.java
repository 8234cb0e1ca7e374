/*
 * Shows a splash layout for 700 ms, then opens the main screen when the facade has a current user
 * and the login screen otherwise, finishing itself in both cases. The timer restarts on each
 * resume and is cancelled on stop, so leaving the screen before it fires prevents the redirect.
 */
package com.dornezo.familylocator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        // Cancelling first makes each resume begin a fresh 700 ms countdown.
        redirectTimer.cancel();
        redirectTimer.start();
        super.onResume();
    }

    CountDownTimer redirectTimer= new CountDownTimer(700, 700) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (LocatorFacade.getInstance().getCurrentUser()!=null) {
                Intent intent =  new Intent(SplashActivity.this, MainActivity.class);
                // The extras that launched the splash are passed on only to the main screen, not
                // to login.
                if(getIntent().getExtras() != null){
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                overridePendingTransition(-1, R.anim.activity_exit_alpha);
                finish();
            }else {
                startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                overridePendingTransition(-1, R.anim.activity_exit_alpha);
                finish();
            }
        }
    };

    @Override
    protected void onStop() {
        redirectTimer.cancel();
        super.onStop();
    }
}
