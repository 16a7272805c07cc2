package net.norvolin.sunanglecalculator;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherScreenShowsSunAndMoonTimes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a, R.id.sunBMNT).matches("BMNT: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.sunRise).matches("Rise: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.sunSet).matches("Set: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.sunEENT).matches("EENT: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.moonRise).matches("Rise: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.moonSet).matches("Set: \\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.moonIllumination).matches("Illum: \\d+ %"));
    }
}
