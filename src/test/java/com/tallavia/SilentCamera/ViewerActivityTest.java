/*
 * Tests ViewerActivity against real JPEG files in the external "Q Camera" folder. photo writes
 * files whose widths tell them apart and whose modification times fix their order. start brings
 * the viewer to a focused, idle state. The tests then read back the shown bitmap's width, the
 * position label and the button states.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.Qcamera.everythings.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics makes bitmaps encode and decode real pixels, so the width read back from the
 * ImageView matches the file that was written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerActivityTest {

    File folder;

    @Before
    public void setUp() {
        TestDevice.setUp(true);
        // This is the folder the viewer lists; mkdirs returns false without failing when the
        // folder already exists.
        folder = new File(Environment.getExternalStorageDirectory(), "Q Camera");
        folder.mkdirs();
    }

    /** A JPEG of the given width with a capture date in its Exif, last modified at the given time. */
    static File photo(File folder, String name, int width, long modified) throws Exception {
        File file = new File(folder, name);
        // Only the width varies, with the height fixed at 60, so a test can tell which photo is
        // shown from the bitmap's width alone.
        Bitmap bitmap = Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Every photo gets the same capture date, so the viewer's order can only come from the
        // modification times.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.saveAttributes();
        // Must come after saveAttributes, which rewrites the file and would otherwise leave the
        // current time as its modification time.
        file.setLastModified(modified);
        return file;
    }

    ViewerActivity start() {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, new Intent()).setup().get();
        viewer.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    static int shownWidth(ViewerActivity viewer) {
        ImageView view = viewer.findViewById(R.id.imageViewPhoto);
        // Expects a BitmapDrawable; a null or other drawable throws here and fails the test.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    static String label(ViewerActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.textViewPosition)).getText().toString();
    }

    @Test
    public void listsNewestFirstPagesAndOpensTheEditor() throws Exception {
        // With modification times of 1,000,000, 3,000,000 and 2,000,000 ms, newest first gives b
        // (120 px), c (140) and a (100). Page 1 therefore shows 120 and page 3 shows 100.
        photo(folder, "a.jpg", 100, 1_000_000L);
        photo(folder, "b.jpg", 120, 3_000_000L);
        File middle = photo(folder, "c.jpg", 140, 2_000_000L);
        ViewerActivity viewer = start();

        assertEquals("1 / 3", label(viewer));
        assertEquals(120, shownWidth(viewer));
        assertFalse(viewer.findViewById(R.id.buttonPrevious).isEnabled());

        viewer.findViewById(R.id.buttonNext).performClick();
        viewer.findViewById(R.id.buttonNext).performClick();
        assertEquals("3 / 3", label(viewer));
        assertEquals(100, shownWidth(viewer));
        assertFalse(viewer.findViewById(R.id.buttonNext).isEnabled());
        // Stepping back from page 3 lands on page 2, which is c, the file the editor must receive.
        viewer.findViewById(R.id.buttonPrevious).performClick();
        assertEquals(140, shownWidth(viewer));

        viewer.findViewById(R.id.buttonEdit).performClick();
        // Null when no activity was started, which would fail the test with NullPointerException
        // on the next line.
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(middle), started.getData());
        // Handing over to the editor means flagging the App to come back to the viewer and
        // finishing the viewer itself.
        assertTrue(((App) viewer.getApplication()).returnToViewer);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void emptyFolderShowsTheMessage() {
        // No photo is written, so the folder made in setUp stays empty.
        ViewerActivity viewer = start();

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.textViewNoPhotos).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.imageViewPhoto).getVisibility());
        assertFalse(viewer.findViewById(R.id.buttonEdit).isEnabled());
    }
}
