/*
 * Starts the app through an AppHost under Robolectric and checks the text of its first screen;
 * setUp builds a fresh host for each test and tearDown stops it.
 */
package com.dorbevia.gcuflashingapp.activities;

import com.dorbevia.gcuflashingapp.launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsMainScreenAndFirstRunPrompt() {
        host.start();
        // Passing the screen text as the assertion message makes any failure print it.
        String screen = host.screen();
        assertTrue(screen, screen.contains("Mobile Flash"));
        assertTrue(screen, screen.contains("App version : 8.0.1"));
        assertTrue(screen, screen.contains("Setting Page"));
        assertTrue(screen, screen.contains("Tap YES to Select Product Categories"));
    }
}
