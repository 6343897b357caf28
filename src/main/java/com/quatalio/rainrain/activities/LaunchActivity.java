/*
 * Startup router that opens onboarding when OnboardingActivity asks for it, otherwise the
 * fullscreen screen, then finishes itself.
 */
package com.quatalio.rainrain.activities;

import android.app.Activity;
import android.os.Bundle;

public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (OnboardingActivity.shouldShowOnboarding(this)) {
            OnboardingActivity.startOnboarding(this);
        } else {
            FullscreenActivity.launch(this);
        }

        // Finishing right after starting the next screen removes this activity from the back
        // stack, so Back never returns to it.
        finish();
    }
}
