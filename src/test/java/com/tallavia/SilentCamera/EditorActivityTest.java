/*
 * Drives EditorActivity under Robolectric with native graphics on a fixed 360x640dp screen. Each
 * test writes a small JPEG under emulated external storage and launches the editor on its Uri
 * through start. It then clicks views and checks the GPUImage filter chain, panel visibility,
 * dialogs, saved files and the next started activity. The static helpers are shared across tests,
 * and every helper that takes an editor expects one returned by start, after its posted start-up
 * work has run. MediaProvider answers content Uris under the media authority with one fixed row,
 * and reads its photo from a static field that must be set before it is registered.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.Qcamera.everythings.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorActivityTest {

    /**
     * An Exif date-time in the "yyyy:MM:dd HH:mm:ss" form. It is written as DateTimeOriginal into
     * test photos, and a saved copy must carry it back unchanged.
     */
    static final String DATE = "2020:01:02 03:04:05";
    File storage;
    File saveFolder;

    @Before
    public void setUp() {
        TestDevice.setUp(true);
        storage = Environment.getExternalStorageDirectory();
        // The folder the editor falls back to when the configured save path is missing;
        // missingSaveFolderFallsBackToTheDefaultFolder expects app.path to end up here.
        saveFolder = new File(storage, "Q Camera");
    }

    /** A 200x100 JPEG, red on the left and blue on the right, with the given Exif orientation and date (none when null). */
    static File photo(File file, int orientation, String date) throws Exception {
        // Fresh emulated storage has no save folder yet, so it is created before the JPEG is
        // written.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Blue fills the whole bitmap first, then the clip limits the red fill to x 0..100. That
        // leaves red on the left half and blue on the right, which assertUpright uses to tell
        // which way the image was turned.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 100, 100);
        canvas.drawColor(Color.RED);
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Quality 95 keeps the two colours close to pure, so the >200 and <60 channel
            // thresholds in assertUpright still hold after JPEG loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        // Bitmap.compress writes no Exif data, so the tags are added afterwards by rewriting the
        // file in place through ExifInterface.
        ExifInterface exif = new ExifInterface(file.getPath());
        // The Exif orientation code is stored as its decimal string; for example
        // ORIENTATION_ROTATE_90 is 6, and the tests also pass 1 for a normal orientation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        if (date != null) {
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        }
        exif.saveAttributes();
        return file;
    }

    static EditorActivity start(Intent intent) {
        // setup runs create, start and resume. Focus is then given and the main looper drained, so
        // the tests can rely on what the editor posts during start-up: the fitted layout, the
        // read-error dialog and the permission redirect all show up only after this.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    static EditorActivity start(Uri uri) {
        // Only the data Uri is set; no component is needed because buildActivity fills in
        // EditorActivity.
        return start(new Intent().setData(uri));
    }

    static void click(EditorActivity editor, int id) {
        editor.findViewById(id).performClick();
    }

    static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static List<Class<?>> chain(EditorActivity editor) {
        List<Class<?>> classes = new ArrayList<>();
        // The cast assumes the view holds a filter group. Before any edit that sets a filter,
        // getFilter can be null (see the dateless photo case), so callers check that case directly
        // instead of calling chain.
        GPUImageFilter group = ((GPUImageView) editor.findViewById(R.id.gpuimage)).getFilter();
        for (GPUImageFilter filter : ((GPUImageFilterGroup) group).getFilters()) {
            classes.add(filter.getClass());
        }
        return classes;
    }

    static int icon(EditorActivity editor, int id) {
        // The shadow records which resource a drawable was inflated from, so the date button's on
        // and off icons can be compared as R.drawable ids.
        return shadowOf(((ImageButton) editor.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** Turned upright, the red left half of the landscape photo is on top of a portrait image. */
    static void assertUpright(EditorActivity editor) {
        // The GPUImageView's first child is taken to be the ImageView that shows the decoded
        // bitmap.
        ImageView shown = (ImageView) ((GPUImageView) editor.findViewById(R.id.gpuimage)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // A 200x100 landscape source turned 90 degrees must come out 100 wide and 200 high.
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // Turned clockwise, the left edge of the source becomes the top. So (50, 40) in the top
        // half must be red and (50, 160) in the bottom half must be blue; a turn the other way or
        // no turn fails one of these.
        assertTrue(Color.red(bitmap.getPixel(50, 40)) > 200 && Color.blue(bitmap.getPixel(50, 40)) < 60);
        assertTrue(Color.blue(bitmap.getPixel(50, 160)) > 200 && Color.red(bitmap.getPixel(50, 160)) < 60);
    }

    /** The media provider as a gallery app's content Uri reaches it: the row's orientation in degrees and the file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; a test assigns it before
         * setupContentProvider and before any query or openFile.
         */
        static File file;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection gets the three default columns, so the row is well formed
            // whichever columns the editor asks for.
            String[] columns = projection != null ? projection : new String[] {"_id", "orientation", "_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // orientation answers 90 degrees and _data answers the file path. Every other
                // column, _id included, answers 7L, matching the id at the end of the content Uri
                // the test opens.
                row[i] = columns[i].equals("orientation") ? (Object) 90
                        : columns[i].equals("_data") ? file.getPath() : (Object) 7L;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The editor reads the image through this descriptor; it is opened read-only on
            // whatever file the static field holds.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void opensFileAndContentUrisUpright() throws Exception {
        File file = photo(new File(saveFolder, "a.jpg"), ExifInterface.ORIENTATION_ROTATE_90, DATE);
        // The file Uri path relies on the Exif ROTATE_90 tag alone to turn the photo upright.
        assertUpright(start(Uri.fromFile(file)));

        // The media store keeps the rotation in degrees in its orientation column, as it does for
        // a landscape-stored photo taken upright.
        MediaProvider.file = photo(new File(saveFolder, "b.jpg"), ExifInterface.ORIENTATION_NORMAL, DATE);
        // b.jpg has a normal Exif orientation, so assertUpright can only pass if the editor
        // applied the provider's orientation column of 90. Registering under "media" makes the
        // MediaStore-style content Uri resolve to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        assertUpright(start(Uri.parse("content://media/external/images/media/7")));

        // A square photo is fitted to the view's width, so neither side is cut off.
        File square = new File(saveFolder, "c.jpg");
        try (FileOutputStream os = new FileOutputStream(square)) {
            // A 100x100 bitmap compressed with no Exif tags at all, so the editor uses the default
            // orientation.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        View view = start(Uri.fromFile(square)).findViewById(R.id.gpuimage);
        // The view's width equals its parent's width, and its height equals that width, giving a
        // square fitted edge to edge.
        assertEquals(((View) view.getParent()).getWidth(), view.getLayoutParams().width);
        assertEquals(view.getLayoutParams().width, view.getLayoutParams().height);
    }

    @Test
    public void eachToolSelectsAndHighlights() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));
        // buttons and panels are parallel arrays: clicking buttons[i] must show panels[i] and hide
        // the rest.
        int[] buttons = {R.id.buttonLightness, R.id.buttonSaturation, R.id.buttonVignette, R.id.buttonEffect};
        int[] panels = {R.id.frameLayoutLightness, R.id.frameLayoutSaturation, R.id.frameLayoutVignette,
                R.id.horizontalScrollViewEffect};
        for (int tool = 0; tool < buttons.length; tool++) {
            click(editor, buttons[tool]);
            for (int i = 0; i < buttons.length; i++) {
                // Unselected panels become INVISIBLE rather than GONE, and the selected tool's
                // button is the only one with a background drawable.
                assertEquals(i == tool ? View.VISIBLE : View.INVISIBLE, editor.findViewById(panels[i]).getVisibility());
                assertEquals(i == tool, editor.findViewById(buttons[i]).getBackground() != null);
            }
        }
    }

    @Test
    public void pickingAnEffectSetsItsFilterChain() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));

        click(editor, R.id.imageButtonSepia);

        // The effect's own filters (tone curve, then sepia) come first. They are followed by the
        // brightness, saturation and vignette adjustment filters in that fixed order.
        assertEquals(List.of(GPUImageToneCurveFilter.class, GPUImageSepiaToneFilter.class,
                GPUImageBrightnessFilter.class, GPUImageSaturationFilter.class, GPUImageVignetteFilter.class),
                chain(editor));
        assertNotNull(editor.findViewById(R.id.imageButtonSepia).getBackground());
        // Selecting an effect moves the highlight off the Original button.
        assertNull(editor.findViewById(R.id.imageButtonOriginal).getBackground());
    }

    @Test
    public void dateStampTogglesOnlyWhenThePhotoHasADate() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));
        click(editor, R.id.imageButtonDate);
        // While the stamp is on, the screen-blend filter is the last in the chain; turning it off
        // removes it and restores the off icon.
        assertEquals(GPUImageScreenBlendFilter.class, chain(editor).get(chain(editor).size() - 1));
        assertEquals(R.drawable.ic_date_on_white_24dp, icon(editor, R.id.imageButtonDate));
        click(editor, R.id.imageButtonDate);
        assertFalse(chain(editor).contains(GPUImageScreenBlendFilter.class));
        assertEquals(R.drawable.ic_date_off_white_24dp, icon(editor, R.id.imageButtonDate));

        // b.jpg has no DateTimeOriginal, so the date button sets no filter at all and the view's
        // filter stays null.
        editor = start(Uri.fromFile(photo(new File(saveFolder, "b.jpg"), 1, null)));
        click(editor, R.id.imageButtonDate);
        assertNull(((GPUImageView) editor.findViewById(R.id.gpuimage)).getFilter());
    }

    @Test
    public void tappingThePhotoHidesAndShowsThePanels() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));
        int[] panels = {R.id.imageButtonReturn, R.id.imageButtonSave, R.id.imageButtonDate, R.id.linearLayoutFooter};
        // Each tap toggles the four overlays: the first ACTION_DOWN hides them (INVISIBLE) and the
        // second shows them again.
        for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE}) {
            editor.findViewById(R.id.gpuimage).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
            for (int id : panels) {
                assertEquals(visibility, editor.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void resetAndReturnAskFirstWhenSomethingChanged() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));
        ((App) editor.getApplication()).returnToViewer = true;
        // returnToViewer was set so that confirming return opens ViewerActivity. With nothing
        // changed yet, reset acts without asking, so no dialog exists.
        click(editor, R.id.buttonReset);
        assertNull(ShadowDialog.getLatestDialog());

        click(editor, R.id.imageButtonSepia);
        click(editor, R.id.imageButtonDate);
        // After an effect and the date stamp, reset asks first with the reset_image_alert dialog.
        click(editor, R.id.buttonReset);
        assertEquals(editor.getString(R.string.reset_image_alert), title(ShadowDialog.getLatestDialog()));
        clickDialog(R.id.buttonPositive);
        // Confirmed reset leaves a plain GPUImageFilter plus brightness and saturation, with no
        // vignette or blend filter, turns the stamp off and highlights Original again.
        assertEquals(List.of(GPUImageFilter.class, GPUImageBrightnessFilter.class, GPUImageSaturationFilter.class),
                chain(editor));
        assertEquals(R.drawable.ic_date_off_white_24dp, icon(editor, R.id.imageButtonDate));
        assertNotNull(editor.findViewById(R.id.imageButtonOriginal).getBackground());

        click(editor, R.id.imageButtonSepia);
        click(editor, R.id.imageButtonReturn);
        // Declining the return prompt keeps the editor open; confirming it finishes the editor and
        // starts the viewer.
        clickDialog(R.id.buttonNegative);
        assertFalse(editor.isFinishing());
        click(editor, R.id.imageButtonReturn);
        clickDialog(R.id.buttonPositive);
        assertTrue(editor.isFinishing());
        assertEquals(ViewerActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWritesANewJpegWithExifAndReturnsToTheViewer() throws Exception {
        photo(new File(saveFolder, "a.jpg"), 1, DATE);
        // The editor is started from the intent the viewer's edit button produces, so the launch
        // path from the viewer is covered.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, new Intent()).setup().get();
        viewer.findViewById(R.id.buttonEdit).performClick();
        EditorActivity editor = start(shadowOf(viewer).getNextStartedActivity());

        click(editor, R.id.imageButtonSepia);
        String before = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new java.util.Date());
        click(editor, R.id.imageButtonSave);

        // The source a.jpg is excluded, so exactly one new file must have been written for the
        // single save.
        File[] files = saveFolder.listFiles((dir, name) -> !name.equals("a.jpg"));
        assertEquals(1, files.length);
        ExifInterface exif = new ExifInterface(files[0].getPath());
        assertEquals(DATE, exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).compareTo(before) >= 0);
        // The saved file must be registered with the media store: the first insert targets the
        // external images Uri, with DATA holding the new file's path.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(editor.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(files[0].getPath(), inserts.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(ViewerActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void missingSaveFolderFallsBackToTheDefaultFolder() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));
        App app = (App) editor.getApplication();
        // Points the save path at a folder that was never created under storage.
        app.path = new File(storage, "gone").getPath();

        click(editor, R.id.imageButtonSepia);
        click(editor, R.id.imageButtonSave);

        // The fallback folder replaces the missing one both in memory and in the stored "path"
        // preference. The folder then holds the source and the saved copy.
        assertEquals(saveFolder.getPath(), app.path);
        assertEquals(saveFolder.getPath(), app.prefs.get("path", (String) null));
        assertEquals(2, saveFolder.listFiles().length);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(editor.getString(R.string.path_change), CameraActivityTest.toast());
    }

    @Test
    public void failedSaveSaysSoAndKeepsTheEdit() throws Exception {
        EditorActivity editor = start(Uri.fromFile(photo(new File(saveFolder, "a.jpg"), 1, DATE)));
        ((App) editor.getApplication()).path = new File(storage, "gone").getPath();
        // The storage is removed, so the default folder can't be made either.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "removed/sdcard").toPath());

        // Neither the configured folder nor the default under the moved storage root can be used,
        // so the save fails. The editor stays open and shows the save_error toast.
        click(editor, R.id.imageButtonSepia);
        click(editor, R.id.imageButtonSave);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.save_error), CameraActivityTest.toast());

        // With storage restored, the same unsaved edit saves on retry, which also shows the edit
        // survived the failure.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        click(editor, R.id.imageButtonSave);
        assertTrue(editor.isFinishing());
        assertEquals(2, saveFolder.listFiles().length);
    }

    @Test
    public void unreadableImageShowsTheReadErrorAndCloses() throws Exception {
        File file = new File(saveFolder, "broken.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Plain text bytes with a .jpg name, so decoding fails.
            os.write("not a photo".getBytes());
        }
        EditorActivity editor = start(Uri.fromFile(file));

        // The read-error dialog appears during start, and its neutral button closes the editor.
        assertEquals(editor.getString(R.string.Image_read_error_title), title(ShadowDialog.getLatestDialog()));
        clickDialog(R.id.buttonNeutral);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void missingPermissionOpensPermissionActivity() {
        // Denying the permissions that TestDevice.PERMISSIONS names makes the editor redirect
        // during setup, so no focus or looper idle is needed here.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(TestDevice.PERMISSIONS);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent()).setup().get();

        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // The intentFrom extra tells PermissionActivity which screen sent it.
        assertEquals("EditorActivity", started.getStringExtra("intentFrom"));
        assertTrue(editor.isFinishing());
    }
}
