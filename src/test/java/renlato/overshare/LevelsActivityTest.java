/*
 * Checks that LevelsActivity displays the level and experience points passed as intent extras: as
 * a label, as a "(points/750)" text, and as a seek bar's progress.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LevelsActivityTest extends AppTest {

    @Test
    public void showsLevelAndPointsFromTheExtras() {
        // The extras ProfileActivity puts from the user's record.
        Intent intent = new Intent(app, LevelsActivity.class).putExtra("level", 3).putExtra("o_points", 120);
        LevelsActivity activity = Robolectric.buildActivity(LevelsActivity.class, intent).setup().get();

        assertEquals("Lv 3", ((TextView) activity.findViewById(R.id.tv_level)).getText().toString());
        assertEquals(app.getString(R.string.experience_points) + " (120/750)",
                ((TextView) activity.findViewById(R.id.tv_o_points)).getText().toString());
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        // The bar's progress is the raw point count, and the bar is disabled so it serves only as
        // a display.
        assertEquals(120, bar.getProgress());
        assertFalse(bar.isEnabled());
    }
}
