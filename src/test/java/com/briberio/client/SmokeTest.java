package com.briberio.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() throws Exception {
        assertEquals("Durdur", RuntimeEnvironment.getApplication().getString(2131689640));
        assertEquals("com.briberio.client", RuntimeEnvironment.getApplication().getPackageName());
        new java.io.BufferedReader(new java.io.InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("www/x.txt"))).readLine();
    }
}
