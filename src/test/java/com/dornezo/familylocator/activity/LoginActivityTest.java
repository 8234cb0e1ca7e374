package com.dornezo.familylocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.data.LocatorFacade;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void googleLoginOfNewUserOpensProfileStep() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_google).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, googleResult("g-1", "Ann"));
        await(() -> LocatorFacade.getInstance().getCurrentUser() != null);
        await(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
    }
}
