package com.torleza.gestion_foyer;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppareilTest {

    private final Pont pont = new Pont();

    @Test
    public void getAndroidIdRendLIdentifiantOuLeRepli() throws Exception {
        assertEquals("ANDROID-FALLBACK", pont.appeler("getAndroidId", "{}").getString("id"));
        Settings.Secure.putString(pont.activite.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", pont.appeler("getAndroidId", "{}").getString("id"));
    }
}
