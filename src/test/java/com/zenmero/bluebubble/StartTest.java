/*
 * Launches MainActivity as a new user and checks the register and login screen, the added login
 * fragment, and that a registration id was saved during launch.
 */
package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void newUserSeesRegisterAndLoginTabs() {
        MainActivity activity = Host.launch().get();
        String screen = Host.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Register") && screen.contains("Login") && screen.contains("SIGN UP"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LoginTabFragment").isAdded());
        // The empty-string default is what a missing key yields, so an empty id means nothing was
        // saved under PROPERTY_REG_ID.
        String regId = activity.getSharedPreferences("MainActivityGCMDemo", Context.MODE_PRIVATE).getString(MainActivity.PROPERTY_REG_ID, "");
        assertFalse(regId.isEmpty());
    }
}
