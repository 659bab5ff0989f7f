package com.cytator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.cytator.player.PlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void manifestApplicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CytatorApp);
        assertNotNull(PlayerManager.get());
    }
}
