/*
 * Robolectric test of the moon phase screen: it opens the activity with a phase, date and UTC
 * offset in the intent and checks the title, then moves the day slider and checks that the title,
 * the stored phase and the diagram follow the new date.
 */
package net.norvolin.sunanglecalculator;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class MoonPhaseActivityTest {
    @Test
    public void daySliderRecomputesPhaseAndTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoonPhaseActivity.class)
                .putExtra("MoonPhase", 0.25).putExtra("Date", "17/12/2026").putExtra("UTCOffset", 0f);
        MoonPhaseActivity a = Robolectric.buildActivity(MoonPhaseActivity.class, intent).setup().get();
        assertEquals("Moon Phase for 17/12/2026", a.getTitle().toString());
        ImageView image = a.findViewById(R.id.ivDiagram);
        BitmapDrawable first = (BitmapDrawable) image.getDrawable();

        ((SeekBar) a.findViewById(R.id.dateSlider)).setProgress(7);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals("Moon Phase for " + Util.formatDate(false, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)),
                a.getTitle().toString());
        // The expected phase is computed for midnight with a zero UTC offset.
        assertEquals(MoonAngle.computeMoonIllumination(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), 0, 0, 0, 0f).phase,
                a.m_phase, 1e-9);
        // Only identity is compared, so a new drawable must be set, whatever its pixels.
        assertNotSame(first, image.getDrawable());
    }
}
