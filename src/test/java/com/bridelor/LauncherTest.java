/*
 * Checks that opening the map screen with no stored account sends the user to the login screen and
 * finishes the map screen.
 */
package com.bridelor;

import android.content.Intent;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void opensLoginWithoutStoredAccount() {
        BrideLorActivity activity = Robolectric.buildActivity(BrideLorActivity.class).setup().get();
        // Reads the start request the map screen made during setup.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
