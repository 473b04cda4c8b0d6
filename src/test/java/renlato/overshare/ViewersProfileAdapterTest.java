/*
 * Tests ViewersProfileAdapter, whose getView looks up each viewer's user record by uid and fills
 * the Viewers object with the name and picture. Rows are built directly against a FrameLayout
 * parent. idle() lets the database answers and image loads finish.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;

import java.util.ArrayList;

import renlato.overshare.adapter.ViewersProfileAdapter;
import renlato.overshare.model.Viewers;

public class ViewersProfileAdapterTest extends AppTest {

    /**
     * Builds a viewer with only its uid set, the state the adapter starts from.
     */
    private static Viewers viewer(String uid) {
        Viewers viewer = new Viewers();
        viewer.setUid(uid);
        return viewer;
    }

    @Test
    public void aRowLoadsTheRecordThenShowsThePictureOrTheDefault() {
        ArrayList<Viewers> viewers = new ArrayList<>();
        viewers.add(viewer("alice01"));
        viewers.add(viewer("carol03"));
        ViewersProfileAdapter adapter = new ViewersProfileAdapter(app, R.layout.image, viewers);
        FrameLayout parent = new FrameLayout(app);

        adapter.getView(0, null, parent);
        adapter.getView(1, null, parent);
        idle();
        // The loaded names are written into the Viewers objects of the given list.
        assertEquals("Alice", viewers.get(0).getName());
        assertEquals("Carol", viewers.get(1).getName());

        ImageView row = (ImageView) adapter.getView(0, null, parent);
        idle();
        BitmapDrawable picture = (BitmapDrawable) row.getDrawable();
        // A later getView shows a 48-pixel-wide bitmap, and it is the same object kept in the
        // viewer's profile_bitmap.
        assertEquals(48, picture.getBitmap().getWidth());
        assertSame(picture.getBitmap(), viewers.get(0).getProfile_bitmap());

        // The same row reused for a viewer without a picture shows the default one.
        adapter.getView(1, row, parent);
        assertEquals(R.drawable.profile_default, shadowOf(row.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachRecordIsReadOnceAndAMissingOneLeavesTheRowUnloaded() {
        ArrayList<Viewers> viewers = new ArrayList<>();
        viewers.add(viewer("carol03"));
        viewers.add(viewer("gone07"));
        ViewersProfileAdapter adapter = new ViewersProfileAdapter(app, R.layout.image, viewers);
        // A one-element array lets the anonymous observer count data-set change notifications.
        final int[] redraws = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        FrameLayout parent = new FrameLayout(app);
        // Carol's row is drawn twice before her record comes, then her record changes.
        adapter.getView(0, null, parent);
        adapter.getView(0, null, parent);
        adapter.getView(1, null, parent);
        idle();
        database.getReference("users/carol03/bio").setValue("Sailing");
        idle();
        // The count is two: one when Carol's record arrives, despite her two getView calls, and
        // one when her bio changes. The missing gone07 record adds none.
        assertEquals(2, redraws[0]);
        // gone07 has no stored record, so its name stays null.
        assertEquals(null, viewers.get(1).getName());
    }
}
