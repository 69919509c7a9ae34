package com.dorbevia.gcuflashingapp.activities;

import com.dorbevia.gcuflashingapp.launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainScreenAndFirstRunPrompt() {
        String screen = AppHost.screen(AppHost.start());
        assertTrue(screen, screen.contains("Mobile Flash"));
        assertTrue(screen, screen.contains("App version : 8.0.1"));
        assertTrue(screen, screen.contains("Setting Page"));
        assertTrue(screen, screen.contains("Tap YES to Select Product Categories"));
    }
}
