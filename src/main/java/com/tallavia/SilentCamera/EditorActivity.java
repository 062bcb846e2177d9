/*
 * Edits one image passed in by intent URI. It decodes a scaled-down, rotation-corrected copy and a
 * square thumbnail, previews GPU filter chains live, and writes the edited result as a new JPEG.
 * Every render goes through buildFilterChain, which rebuilds one effect chosen by filterIndex,
 * then brightness, saturation, an optional vignette and an optional date stamp, all read from
 * shared fields that the preview strips also overwrite for a moment while drawing their tiles.
 * onCreate loads the images and the first preview row. onWindowFocusChanged finishes the strips,
 * the second row, the ad and the date overlay once the views have sizes.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.Qcamera.everythings.camera.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * Activity state lives in package-private fields that the anonymous listeners below read and write
 * directly. The value fields are the single source for every render, so a change to one shows in
 * the next applyFilters or save.
 */
public class EditorActivity extends AppCompatActivity
{
    /**
     * Application object cast in onCreate after the permission check. It holds the save folder,
     * the preferences, the purchase state, the ad request and the returnToViewer flag read by
     * every exit path. It stays null if checkPermissions ended the activity early.
     */
    App app;

	// ---------------------------------------------------------------------
	// Constants / State Variables
	// ---------------------------------------------------------------------
	int toolMode = 3;               // 0=Lightness, 1=Saturation, 2=Vignette, 3=Effect
	/**
	 * Read by addLightnessAdjust. Written by the lightness strip's scroll listener, by reset, and
	 * for a moment by setupLightnessStrip while it draws its tiles.
	 */
	int lightnessValue = 50;        // 0-100; 50 = no change
	int saturationValue = 50;       // 0-100; 50 = no change
	int vignetteValue = 0;          // 0-100; 0 = no effect
	/**
	 * Chooses the effect case in addFiltersForIndex and the button position in highlightButton.
	 * Both use the same numbering, 0 to 20, and 0 is the pass-through effect.
	 */
	int filterIndex = 0;
	/**
	 * Replaced by the display width in onCreate. The strip listeners divide scroll offsets by it,
	 * so it is the scroll distance that maps to a full 0-to-100 sweep.
	 */
	int screenWidth = 1080;
	/**
	 * Side of the square thumbnail in pixels, set to screenWidth / 7 in onCreate (1080 / 7 = 154),
	 * so seven strip tiles together span about one screen width.
	 */
	int thumbWidth = 150;

	/**
	 * Rotation in degrees applied to sourceBitmap during loadSourceImage. It is 0 when no rotation
	 * was found.
	 */
	int orientation = 0;
	boolean userAdjusted = false;	// Flag if vignette adjusted by user

	/**
	 * Both flags start true, so below API 23, where checkPermissions checks nothing, onCreate goes
	 * on to build the screen.
	 */
	boolean cameraGranted = true;
	boolean storageGranted = true;
	/**
	 * Guards the one-time setup in onWindowFocusChanged. That callback fires on every focus gain,
	 * but the strips, second row and overlay must be built only once.
	 */
	boolean needsLayout = true;
	/**
	 * Set by onResume and cleared once the ad has been resumed inside onWindowFocusChanged.
	 */
	boolean needsAdResume = true;

    // ---------------------------------------------------------------------
    // Membre Variables
    // ---------------------------------------------------------------------
	ImageButton returnButton;
	ImageButton saveButton;
	GPUImageView gpuImageView;
	LinearLayout footerLayout;
	Button resetButton;
	Button lightnessButton;
	Button saturationButton;
	Button vignetteButton;
	Button effectButton;
	ImageButton originalButton;
	ImageButton processButton;
	ImageButton deliciousButton;
	ImageButton memoryButton;
	ImageButton pureButton;
	ImageButton passionButton;
	ImageButton monochromeButton;
	ImageButton sepiaButton;
	ImageButton retroButton;
	ImageButton dateButton;
	ImageButton hdrButton;
	ImageButton artButton;
	ImageButton vintageButton;
	ImageButton sketchButton;
	ImageButton sphereButton;
	ImageButton miniatureButton;
	ImageButton cherryButton;
	ImageButton toyButton;
	ImageButton gothicButton;
	ImageButton honeyButton;
	ImageButton sunsetButton;
	ImageButton beautyButton;

	/**
	 * Each strip scroll view turns its horizontal offset into a 0-to-100 value in its scroll
	 * listener. The listener acts only while toolMode selects that strip.
	 */
	HorizontalScrollView lightnessScroll;
	HorizontalScrollView saturationScroll;
	HorizontalScrollView vignetteScroll;
	HorizontalScrollView effectScroll;
	FrameLayout lightnessFrame;
	FrameLayout saturationFrame;
	FrameLayout vignetteFrame;

	Bitmap sourceBitmap;            // Original image (scaled down)
	/**
	 * Input for every preview tile. loadThumbnail makes it square, thumbWidth on a side, and
	 * onCreate stops with the read error dialog if it is still null.
	 */
	Bitmap thumbnailBitmap;         // Thumbnail for filter previews
	Uri imageUri;                   // Image URI from the intent

    /**
     * Flipped by togglePanel on each tap of the preview.
     */
    boolean isPanelHidden = false;
    /**
     * When true, buildFilterChain appends the screen-blend overlay last. The date button can
     * switch it only while watermark is non-null.
     */
    boolean dateStamp = false;
    /**
     * Full-size overlay built by applyDateStamp. It stays null when no date could be read, and
     * then the date button does nothing.
     */
    Bitmap watermark = null;
    /**
     * Assigned only when the app is not purchased. Every ad lifecycle call checks it for null.
     */
    AdView adView = null;

    @Override
	protected void onDestroy()
	{
		// Releases the ad view when the activity is destroyed. adView is null when purchased or
		// when the editor quit early, so it is skipped then.
		super.onDestroy();
		if (adView != null)
		{
			adView.destroy();
		}
	}

	@Override
	protected void onPause()
	{
		// Pauses the ad. The matching resume waits for window focus in onWindowFocusChanged, not
		// for onResume.
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onResume()
	{
		// Resume the ad on the next window focus
		super.onResume();
		needsAdResume = true;
	}

    /**
     * Runs in a fixed order. Permissions come first because checkPermissions may finish the
     * activity. Layout and listeners follow, then both bitmaps, whose absence ends in the read
     * error dialog. Only then come the first preview row and the GPU view, which both need the
     * bitmaps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for required permissions
		checkPermissions();
		// When a permission is missing, checkPermissions has already started PermissionActivity
		// and called finish, so no layout is set and none of the fields below are assigned.
		if (!cameraGranted || !storageGranted)
			return;

		// ------------------------------------------------------------------
		// Initialize the layout - Adapt buttons to screen size
		// ------------------------------------------------------------------
		setContentView(R.layout.activity_editor);
		app = (App) getApplication();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        int screenHeight = size.y;
		// Integer division, so 1080 gives 154 and 1000 gives 142.
		thumbWidth = screenWidth / 7;

        // ------------------------------------------------------------------
        //  Return button
        // ------------------------------------------------------------------
        returnButton = (ImageButton) findViewById(R.id.imageButtonReturn);
        // With edits pending, a confirm dialog asks before they are dropped. In the default state
        // the editor leaves at once. Neither path saves the image.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDefaultState()) {
                    final CustomDialog dialog = new CustomDialog(EditorActivity.this, 0);
                    dialog.setTitle(R.string.reset_image_alert);
                    dialog.setMessage(R.string.reset_image_text);
                    dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ViewerActivity is started only when app.returnToViewer is set;
                            // otherwise the editor just closes back to its caller.
                            if (app.returnToViewer) {
                                Intent intent = new Intent(EditorActivity.this, ViewerActivity.class);
                                startActivity(intent);
                            }
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.cancel), null);
                    dialog.show();
                } else {
                    if (app.returnToViewer) {
                        Intent intent = new Intent(EditorActivity.this, ViewerActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });

        // ------------------------------------------------------------------
        //  Save button
        // ------------------------------------------------------------------
        saveButton = (ImageButton) findViewById(R.id.imageButtonSave);
        // In the default state the click does nothing, since an unedited copy would add nothing.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDefaultState()) {
                    List<GPUImageFilter> filters = new LinkedList<>();
                    // Built fresh from the current shared values rather than taken from the GPU
                    // view. The saved file therefore matches what the preview shows, at full
                    // source resolution.
                    buildFilterChain(filters, filterIndex);
                    // The full-size source is filtered here, not the preview. sourceBitmap is
                    // kept, so a failed save can be tried again with the same edit.
                    Bitmap edited = applyFilterChain(sourceBitmap, filters);
                    String path = buildImagePath();
                    // buildImagePath returns null when the default folder cannot be created.
                    // saveBitmap then fails, and the editor stays open with the edit.
                    if (!saveBitmap(edited, path)) {
                        new ToastHelper(EditorActivity.this).showToast(R.string.save_error, Gravity.BOTTOM, 0, 350);
                        return;
                    }
                    // On success the editor closes, after opening the viewer when the app asks to
                    // return there.
                    if (app.returnToViewer) {
                        Intent intent = new Intent(EditorActivity.this, ViewerActivity.class);
                        startActivity(intent);
                    }
                    finish();
					// finish only schedules the close, so this assignment still runs on the same
					// click.
					app.lastAdState = -1;
                }
            }
        });

		// ------------------------------------------------------------------
		//  Date stamp button
		// ------------------------------------------------------------------
		dateButton = (ImageButton) findViewById(R.id.imageButtonDate);
		// The click changes state only when applyDateStamp built an overlay. The icon is set to
		// the new state before the flag is flipped, so turning the stamp off shows the off icon.
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (watermark != null) {
					if (dateStamp)
						dateButton.setImageResource(R.drawable.ic_date_off_white_24dp);
					else
						dateButton.setImageResource(R.drawable.ic_date_on_white_24dp);
					dateStamp = !dateStamp;
					applyFilters();
				}
			}
		});

		// ------------------------------------------------------------------
		//  Footer toolbar - Retrieve all buttons
        // ------------------------------------------------------------------
        footerLayout = (LinearLayout) findViewById(R.id.linearLayoutFooter);
		resetButton = (Button) findViewById(R.id.buttonReset);
		// A dialog only appears when something differs from the default. Confirming restores every
		// value isDefaultState checks, plus userAdjusted, so preset vignettes from the effect
		// buttons apply again.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDefaultState()) {
					final CustomDialog dialog = new CustomDialog(EditorActivity.this, 0);
					dialog.setTitle(R.string.reset_image_alert);
					dialog.setMessage(R.string.reset_image_text);
					dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							lightnessValue = 50;
							saturationValue = 50;
							vignetteValue = 0;
							filterIndex = 0;
							userAdjusted = false;
							dateStamp = false;
							dateButton.setImageResource(R.drawable.ic_date_off_white_24dp);
							// Renders the restored values before the strips move. The scrolls come
							// later through post, after any pending layout.
							applyFilters();
							// If this strip is the active tool, the scroll fires its listener,
							// which recomputes the value from the position. On a 1080 screen, 539
							// px rounds back to 50.
							lightnessScroll.post(new Runnable() {
								@Override
								public void run() {
									lightnessScroll.scrollTo((int) (thumbWidth * 7d * 0.5d), 0);
								}
							});
							saturationScroll.post(new Runnable() {
								@Override
								public void run() {
									saturationScroll.scrollTo((int) (thumbWidth * 7d * 0.5d), 0);
								}
							});
							vignetteScroll.post(new Runnable() {
								@Override
								public void run() {
									vignetteScroll.scrollTo(0, 0);
								}
							});
							// Index 0 highlights the original button, matching filterIndex.
							highlightButton(filterIndex);
							// The effect row is scrolled back to its start immediately, without
							// post.
							effectScroll.scrollTo(0, 0);
							dialog.dismiss();
						}
					});
					dialog.setNegativeButton(getString(R.string.cancel), null);
					dialog.show();
				}
			}
		});
		// Each tool button shows one panel and hides the other three. toolMode also gates the
		// scroll listeners, so only the visible strip writes its value. Any exception is
		// swallowed, for example while a frame field is still null because onWindowFocusChanged
		// has not yet run.
		lightnessButton = (Button) findViewById(R.id.buttonLightness);
		lightnessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try
				{
					toolMode = 0;
					lightnessFrame.setVisibility(View.VISIBLE);
					saturationFrame.setVisibility(View.INVISIBLE);
					vignetteFrame.setVisibility(View.INVISIBLE);
					effectScroll.setVisibility(View.INVISIBLE);
					updateToolHighlight();
				} catch (Throwable ex) {}
			}
		});
		saturationButton = (Button) findViewById(R.id.buttonSaturation);
		saturationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					toolMode = 1;
					lightnessFrame.setVisibility(View.INVISIBLE);
					saturationFrame.setVisibility(View.VISIBLE);
					vignetteFrame.setVisibility(View.INVISIBLE);
					effectScroll.setVisibility(View.INVISIBLE);
					updateToolHighlight();
				} catch (Throwable ex) {}
			}
		});

		vignetteButton = (Button) findViewById(R.id.buttonVignette);
		vignetteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					toolMode = 2;
					lightnessFrame.setVisibility(View.INVISIBLE);
					saturationFrame.setVisibility(View.INVISIBLE);
					vignetteFrame.setVisibility(View.VISIBLE);
					// Turns the value back into an offset: 10 * 1080 / 100 = 108 px, which the
					// listener reads back as 108 * 100 / 1080 = 10. toolMode is already 2 here, so
					// if that scroll moves the strip the listener runs and, for a nonzero value,
					// sets userAdjusted.
					vignetteScroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							int offset = (vignetteValue * screenWidth / 100);
							vignetteScroll.scrollTo(offset, 0);
						}
					});
					effectScroll.setVisibility(View.INVISIBLE);
					updateToolHighlight();
				}
				catch (Throwable ex)
				{}
			}
		});
		effectButton = (Button) findViewById(R.id.buttonEffect);
		effectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					toolMode = 3;
					lightnessFrame.setVisibility(View.INVISIBLE);
					saturationFrame.setVisibility(View.INVISIBLE);
					vignetteFrame.setVisibility(View.INVISIBLE);
					effectScroll.setVisibility(View.VISIBLE);
					updateToolHighlight();
				}
				catch (Throwable ex)
				{}
			}
		});
        // Matches the initial toolMode of 3, so the effect tool starts highlighted.
        effectButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));

        // ------------------------------------------------------------------
        //  Load source image (scaled down)
        // ------------------------------------------------------------------
        imageUri = getIntent().getData();
        loadSourceImage();

        // ------------------------------------------------------------------
        //  Load thumbnail image
        // ------------------------------------------------------------------
        loadThumbnail();

        // Either bitmap being null means decoding failed. The dialog finishes the activity, and
        // onWindowFocusChanged skips its setup for the same reason.
        if (sourceBitmap == null || thumbnailBitmap == null)
        {
        	// Show read error dialog
        	showReadError();
        	return;
		}

        // ------------------------------------------------------------------
		//  Horizontal scroll view for first row filter previews
        // ------------------------------------------------------------------
		setupFilterRowOne();

		// ------------------------------------------------------------------
		//  Setup GPUImage
        // ------------------------------------------------------------------
		gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);
		// CENTER_INSIDE keeps the whole image visible until fitPreviewLayout resizes the view to
		// the image's aspect ratio.
		gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		gpuImageView.setImage(sourceBitmap);
		gpuImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles, so a single tap switches the panels once. Returning
				// false leaves the rest of the gesture to the view.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					togglePanel();
				}
				return false;
			}
		});
    }

	void showReadError()
	{
		// Not cancelable, so OK, which also finishes the activity, is the only way out of the
		// dialog.
		final CustomDialog dialog = new CustomDialog(this, 0);
		dialog.setTitle(R.string.Image_read_error_title);
		dialog.setMessage(R.string.Image_read_error_message);
		dialog.setNeutralButton(R.string.ok, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				finish();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	// ---------------------------------------------------------------------
	// Set state of filter preview buttons in row one
	// ---------------------------------------------------------------------
	void setupFilterRowOne()
	{
		// Wires six effect buttons. Each one gets a tile of its effect applied to the thumbnail
		// and a click handler. The handler sets a preset vignette of 10 or 0 unless the user has
		// moved the vignette strip, then calls selectFilter with its index.
		effectScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewEffect);
		originalButton = (ImageButton) findViewById(R.id.imageButtonOriginal);
		processButton = (ImageButton) findViewById(R.id.imageButtonProcess);
		passionButton = (ImageButton) findViewById(R.id.imageButtonPassion);
		deliciousButton = (ImageButton) findViewById(R.id.imageButtonDelicious);
		memoryButton = (ImageButton) findViewById(R.id.imageButtonMemory);
		pureButton = (ImageButton) findViewById(R.id.imageButtonPure);

		// Adjust button size
		int thumb = (int) (screenWidth * 0.166666);
		// About one sixth of the screen, 179 px on a 1080 screen. The 154 px tile bitmaps are
		// scaled into these slightly larger buttons. Each button gets its own LayoutParams object.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(thumb, thumb);
		originalButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		processButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		passionButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		deliciousButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		memoryButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		pureButton.setLayoutParams(param);

		// Scroll view button for unchanged image
		originalButton.setImageBitmap(thumbnailBitmap);
		// The original button starts highlighted, matching filterIndex 0, and shows the thumbnail
		// without any filter chain.
		originalButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
		originalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(0);
			}
		});

		// Scroll view button for 'process'
		List<GPUImageFilter> filterList = new LinkedList<>();
		// buildFilterChain clears filterList first, so one list serves every tile.
		// applyFilterChain returns a finished bitmap before the next call clears the list. The
		// chain also carries the current lightness, saturation and vignette, which are still the
		// defaults at this point.
		buildFilterChain(filterList, 3);
		Bitmap processBitmap = applyFilterChain(thumbnailBitmap, filterList);
		processButton.setImageBitmap(processBitmap);
		processButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(3);
			}
		});

		// Scroll view button for 'delicious'
		buildFilterChain(filterList, 12);
		Bitmap deliciousBitmap = applyFilterChain(thumbnailBitmap, filterList);
		deliciousButton.setImageBitmap(deliciousBitmap);
		deliciousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(12);
			}
		});

		// Scroll view button for 'memory'
		buildFilterChain(filterList, 13);
		Bitmap memoryBitmap = applyFilterChain(thumbnailBitmap, filterList);
		memoryButton.setImageBitmap(memoryBitmap);
		memoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(13);
			}
		});

		// Scroll view button for 'pure'
		buildFilterChain(filterList, 14);
		Bitmap pureBitmap = applyFilterChain(thumbnailBitmap, filterList);
		pureButton.setImageBitmap(pureBitmap);
		pureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(14);
			}
		});

		// Scroll view button for 'passion'
		buildFilterChain(filterList, 5);
		passionButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		passionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(5);
			}
		});

	}

	// ---------------------------------------------------------------------
	// Set state of filter preview buttons in row two
	// ---------------------------------------------------------------------
	void setupFilterRowTwo()
	{
		// Same pattern as row one. It is called from onWindowFocusChanged after the strips have
		// put the shared values back, so these tiles also show the bare effects.
		monochromeButton = (ImageButton) findViewById(R.id.imageButtonMonochrome);
		sepiaButton = (ImageButton) findViewById(R.id.imageButtonSepia);
		retroButton = (ImageButton) findViewById(R.id.imageButtonRetro);
		hdrButton = (ImageButton) findViewById(R.id.imageButtonHDR);
		artButton = (ImageButton) findViewById(R.id.imageButtonArt);
		vintageButton = (ImageButton) findViewById(R.id.imageButtonVintage);
		sketchButton = (ImageButton) findViewById(R.id.imageButtonSketch);
		sphereButton = (ImageButton) findViewById(R.id.imageButtonSphere);
		miniatureButton = (ImageButton) findViewById(R.id.imageButtonMiniature);
		cherryButton = (ImageButton) findViewById(R.id.imageButtonCherry);
		toyButton = (ImageButton) findViewById(R.id.imageButtonToy);
		gothicButton = (ImageButton) findViewById(R.id.imageButtonGothic);
		honeyButton = (ImageButton) findViewById(R.id.imageButtonHoney);
		sunsetButton = (ImageButton) findViewById(R.id.imageButtonSunset);
		beautyButton = (ImageButton) findViewById(R.id.imageButtonBeauty);

		// Adjust button size
		int thumb = (int) (screenWidth * 0.166666);
		// Same one-sixth size as row one, so both rows line up.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(thumb, thumb);
		monochromeButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		sepiaButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		retroButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		hdrButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		artButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		vintageButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		sketchButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		sphereButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		miniatureButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		cherryButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		toyButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		gothicButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		honeyButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		sunsetButton.setLayoutParams(param);
		param = new LinearLayout.LayoutParams(thumb, thumb);
		beautyButton.setLayoutParams(param);

		// Scroll view button for 'monochrome'
		List<GPUImageFilter> filterList = new LinkedList<>();
		// Each index here must match both the case in addFiltersForIndex and the button's position
		// in the highlightButton array.
		buildFilterChain(filterList, 1);
		Bitmap monochrome = applyFilterChain(thumbnailBitmap, filterList);
		monochromeButton.setImageBitmap(monochrome);
		monochromeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(1);
			}
		});

		// Scroll view button for 'sepia'
		buildFilterChain(filterList, 2);
		Bitmap sepiaBitmap = applyFilterChain(thumbnailBitmap, filterList);
		sepiaButton.setImageBitmap(sepiaBitmap);
		sepiaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(2);
			}
		});

		// Scroll view button for 'cherry'
		buildFilterChain(filterList, 15);
		cherryButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		cherryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(15);
			}
		});

		// Scroll view button for 'toy'
		buildFilterChain(filterList, 16);
		toyButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		toyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(16);
			}
		});

		// Scroll view button for 'gothic'
		buildFilterChain(filterList, 17);
		gothicButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		gothicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(17);
			}
		});

		// Scroll view button for 'honey'
		buildFilterChain(filterList, 18);
		honeyButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		honeyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(18);
			}
		});

		// Scroll view button for 'sunset'
		buildFilterChain(filterList, 19);
		sunsetButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		sunsetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(19);
			}
		});

		// Scroll view button for 'beauty'
		buildFilterChain(filterList, 20);
		beautyButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		beautyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(20);
			}
		});

		// Scroll view button for 'HDR'
		buildFilterChain(filterList, 7);
		hdrButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		hdrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(7);
			}
		});

		// Scroll view button for 'retro'
		buildFilterChain(filterList, 4);
		retroButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		retroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(4);
			}
		});

		// Scroll view button for 'art'
		buildFilterChain(filterList, 8);
		artButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		artButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(8);
			}
		});

		// Scroll view button for 'vintage'
		buildFilterChain(filterList, 6);
		vintageButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		vintageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 10;
				selectFilter(6);
			}
		});

		// Scroll view button for 'sketch'
		buildFilterChain(filterList, 10);
		sketchButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		sketchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(10);
			}
		});

		// Scroll view button for 'sphere'
		buildFilterChain(filterList, 11);
		sphereButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		sphereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(11);
			}
		});

		// Scroll view button for 'miniature'
		buildFilterChain(filterList, 9);
		miniatureButton.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		miniatureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userAdjusted)
					vignetteValue = 0;
				selectFilter(9);
			}
		});
	}

    // ---------------------------------------------------------------------
    // Fix the preview layout to maintain aspect ratio
    // ---------------------------------------------------------------------
	void fitPreviewLayout()
	{
		// Sizes the GPU view to the aspect ratio of sourceBitmap, using the view's measured size.
		// It is only valid after layout, which is why onWindowFocusChanged calls it.
		int bwidth = sourceBitmap.getWidth();
		int bheight = sourceBitmap.getHeight();

		// Layout parameters
        ViewGroup.LayoutParams param = gpuImageView.getLayoutParams();
        // Portrait or square images start from the full view height. Landscape images start from
        // the full width.
        if (bheight >= bwidth)
        {
            param.height = gpuImageView.getHeight();
            // When purchased, the ad view is GONE, and 50 dp is added to the height. At density 3
            // that is 150 px.
            if (app.isPurchased())
            {
				int adHeight = (int) (50 * this.getResources().getDisplayMetrics().density);
				param.height += adHeight;
			}
            // Rounds the height down to a multiple of 16, so 1500 becomes 1488. A 3000x4000 image
            // then gets a width of 1488 * 3000 / 4000 = 1116. If the view is only 1080 wide, the
            // check below refits it to 1080x1440.
            param.height = (param.height / 16) * 16;
            param.width = (param.height * bwidth) / bheight;
            // A square or 3:4 image would then be wider than the view; it fits the width instead.
            if (param.width > gpuImageView.getWidth()) {
                param.width = gpuImageView.getWidth();
                param.height = (param.width * bheight) / bwidth;
            }
        }
        else
        {
            // For example, a 4000x3000 image in a 1080-wide view gets a height of 1080 * 3000 /
            // 4000 = 810.
            param.width = gpuImageView.getWidth();
            param.height = (param.width * bheight) / bwidth;
        }
        gpuImageView.setLayoutParams(param);
	}

	// ---------------------------------------------------------------------
    // Setup the lightness strip
    // ---------------------------------------------------------------------
	void setupLightnessStrip()
	{
		// The two half-screen spacers, one before and one after the seven tiles, pad the strip.
		// Their current height is reused, which works only because this runs after layout.
		ImageView lightnessFront = (ImageView) findViewById(R.id.imageViewLightnessFront);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        				screenWidth / 2, lightnessFront.getHeight());
		lightnessFront.setLayoutParams(param);

		ImageView lightnessBack = (ImageView) findViewById(R.id.imageViewLightnessBack);
		param = new LinearLayout.LayoutParams(
				screenWidth / 2, lightnessBack.getHeight());
		lightnessBack.setLayoutParams(param);

		lightnessFrame = (FrameLayout) findViewById(R.id.frameLayoutLightness);
		lightnessScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewLightness);
		// Centres the strip at the default value. The listener ignores this scroll unless toolMode
		// is 0, and the editor starts in mode 3.
		lightnessScroll.post(new Runnable()
		{
			@Override
			public void run()
			{
				lightnessScroll.scrollTo((int) (thumbWidth * 7d * 0.5d), 0);
			}
		});
		lightnessScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				if (toolMode == 0)
				{
					int x_position = lightnessScroll.getScrollX();
					// Rounded, so the centring scroll of thumbWidth * 7 / 2 (154 * 3.5 = 539 on a
					// 1080 screen) reads back as 50, the default.
					lightnessValue = Math.round((x_position * 100f) / screenWidth);
					applyFilters();
				}
			}
		});

		// Draws seven tiles at lightness values roughly a sixth apart, 0, 17, 33, 50, 67, 83 and
		// 100. Each uses index 0, the pass-through effect, so a tile shows only the lightness
		// change. Saturation and vignette take their current values.
		List<GPUImageFilter> filterList = new LinkedList<>();
		ImageView lightness0 = (ImageView) findViewById(R.id.imageViewLightness0);
		lightnessValue = 0;
		buildFilterChain(filterList, 0);
		lightness0.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView lightness1 = (ImageView) findViewById(R.id.imageViewLightness1);
		lightnessValue = 17;
		buildFilterChain(filterList, 0);
		lightness1.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView lightness2 = (ImageView) findViewById(R.id.imageViewLightness2);
		lightnessValue = 33;
		buildFilterChain(filterList, 0);
		lightness2.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView lightness3 = (ImageView) findViewById(R.id.imageViewLightness3);
		lightnessValue = 50;
		buildFilterChain(filterList, 0);
		lightness3.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView lightness4 = (ImageView) findViewById(R.id.imageViewLightness4);
		lightnessValue = 67;
		buildFilterChain(filterList, 0);
		lightness4.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView lightness5 = (ImageView) findViewById(R.id.imageViewLightness5);
		lightnessValue = 83;
		buildFilterChain(filterList, 0);
		lightness5.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView lightness6 = (ImageView) findViewById(R.id.imageViewLightness6);
		lightnessValue = 100;
		buildFilterChain(filterList, 0);
		lightness6.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		// Restores the default. Left at 100, the preview and isDefaultState would both treat the
		// image as edited.
		lightnessValue = 50;
	}

	// ---------------------------------------------------------------------
	// Setup the saturation strip
	// ---------------------------------------------------------------------
	void setupSaturationStrip()
	{
		// Built the same way as the lightness strip, with its own spacers, centring scroll, gated
		// listener and seven tiles.
		ImageView saturationFront = (ImageView) findViewById(R.id.imageViewSaturationFront);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						screenWidth / 2, saturationFront.getHeight());
		saturationFront.setLayoutParams(param);

		ImageView saturationBack = (ImageView) findViewById(R.id.imageViewSaturationBack);
		param = new LinearLayout.LayoutParams(
				screenWidth / 2, saturationBack.getHeight());
		saturationBack.setLayoutParams(param);

		saturationFrame = (FrameLayout) findViewById(R.id.frameLayoutSaturation);
		saturationScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewSaturation);
		saturationScroll.post(new Runnable()
		{
			@Override
			public void run()
			{
				saturationScroll.scrollTo((int) (thumbWidth * 7d * 0.5d), 0);
			}
		});
		saturationScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				if (toolMode == 1)
				{
					int x_position = saturationScroll.getScrollX();
					// Rounded like lightness. For example, scrollX 900 on a 1080 screen gives
					// round(83.33) = 83.
					saturationValue = Math.round((x_position * 100f) / screenWidth);
					applyFilters();
				}
			}
		});

		// Seven saturation tiles at the same steps as lightness, drawn with the pass-through
		// effect.
		List<GPUImageFilter> filterList = new LinkedList<>();
		ImageView saturation0 = (ImageView) findViewById(R.id.imageViewSaturation0);
		saturationValue = 0;
		buildFilterChain(filterList, 0);
		saturation0.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView saturation1 = (ImageView) findViewById(R.id.imageViewSaturation1);
		saturationValue = 17;
		buildFilterChain(filterList, 0);
		saturation1.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView saturation2 = (ImageView) findViewById(R.id.imageViewSaturation2);
		saturationValue = 33;
		buildFilterChain(filterList, 0);
		saturation2.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView saturation3 = (ImageView) findViewById(R.id.imageViewSaturation3);
		saturationValue = 50;
		buildFilterChain(filterList, 0);
		saturation3.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView saturation4 = (ImageView) findViewById(R.id.imageViewSaturation4);
		saturationValue = 67;
		buildFilterChain(filterList, 0);
		saturation4.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView saturation5 = (ImageView) findViewById(R.id.imageViewSaturation5);
		saturationValue = 83;
		buildFilterChain(filterList, 0);
		saturation5.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView saturation6 = (ImageView) findViewById(R.id.imageViewSaturation6);
		saturationValue = 100;
		buildFilterChain(filterList, 0);
		saturation6.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		// Restores the neutral saturation of 50 after the tiles are drawn.
		saturationValue = 50;
	}

    // ---------------------------------------------------------------------
    // Setup the vignette strip
    // ---------------------------------------------------------------------
	void setupVignetteStrip()
	{
		// Unlike the other strips there is no centring scroll here, because the default value 0 is
		// offset 0.
		ImageView vignetteFront = (ImageView) findViewById(R.id.imageViewVignetteFront);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				screenWidth / 2, vignetteFront.getHeight());
		vignetteFront.setLayoutParams(param);

		ImageView vignetteBack = (ImageView) findViewById(R.id.imageViewVignetteBack);
		param = new LinearLayout.LayoutParams(
				screenWidth / 2, vignetteBack.getHeight());
		vignetteBack.setLayoutParams(param);

		vignetteFrame = (FrameLayout) findViewById(R.id.frameLayoutVignette);
		vignetteScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewVignette);
		vignetteScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				if (toolMode == 2)
				{
					int x_position = vignetteScroll.getScrollX();
					// Integer division truncates, so 539 px on a 1080 screen gives 49, not 50.
					// userAdjusted is only ever set here, never cleared, so scrolling back to 0
					// leaves presets disabled until reset.
					vignetteValue = (x_position * 100) / screenWidth;
					if (vignetteValue != 0)
						userAdjusted = true;
					applyFilters();
				}
			}
		});

		// Seven vignette tiles from 0 to 100 on the pass-through effect. The tile at 0 adds no
		// vignette stage.
		List<GPUImageFilter> filterList = new LinkedList<>();
		ImageView vignette0 = (ImageView) findViewById(R.id.imageViewVignette0);
		vignetteValue = 0;
		buildFilterChain(filterList, 0);
		vignette0.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView vignette1 = (ImageView) findViewById(R.id.imageViewVignette1);
		vignetteValue = 17;
		buildFilterChain(filterList, 0);
		vignette1.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView vignette2 = (ImageView) findViewById(R.id.imageViewVignette2);
		vignetteValue = 33;
		buildFilterChain(filterList, 0);
		vignette2.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView vignette3 = (ImageView) findViewById(R.id.imageViewVignette3);
		vignetteValue = 50;
		buildFilterChain(filterList, 0);
		vignette3.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView vignette4 = (ImageView) findViewById(R.id.imageViewVignette4);
		vignetteValue = 67;
		buildFilterChain(filterList, 0);
		vignette4.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView vignette5 = (ImageView) findViewById(R.id.imageViewVignette5);
		vignetteValue = 83;
		buildFilterChain(filterList, 0);
		vignette5.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		ImageView vignette6 = (ImageView) findViewById(R.id.imageViewVignette6);
		vignetteValue = 100;
		buildFilterChain(filterList, 0);
		vignette6.setImageBitmap(applyFilterChain(thumbnailBitmap, filterList));
		// Leaves vignetteValue at 0 whatever it held before this setup ran.
		vignetteValue = 0;
	}

	// ---------------------------------------------------------------------
	// Check for required permissions
	// ---------------------------------------------------------------------
	void checkPermissions()
	{
		// Any exception is swallowed and the flags keep their previous values.
		try
		{
			// Below API 23 nothing is checked and both flags stay true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// Check for camera permission
				cameraGranted = checkSelfPermission(Manifest.permission.CAMERA) ==
								PackageManager.PERMISSION_GRANTED;
				// Check for storage permission
				storageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
								PackageManager.PERMISSION_GRANTED;

				// If any are missing
				if (!cameraGranted || !storageGranted)
				{
					// Call our permissions activity
					Intent permissionsIntent = new Intent(this, PermissionActivity.class);
					// Tells PermissionActivity which screen sent it. The editor then finishes, and
					// onCreate returns before setting any layout.
					permissionsIntent.putExtra("intentFrom", "EditorActivity");
					startActivity(permissionsIntent);
					finish();
				}
			}
		}
		catch (Throwable ex)
		{}
	}

	// ---------------------------------------------------------------------
	// Return the path of the current image
	// ---------------------------------------------------------------------
	String buildImagePath()
	{
		// Uses the folder remembered in app.path, or the default folder under external storage
		// when none is recorded.
		final String familyFolder = "Q Camera";
		String imagePath;

		// If no last path recorded
		if (app.path == null)
			// Default path
			imagePath = Environment.getExternalStorageDirectory().getPath() + "/" + familyFolder;
		else
			// Use last known path
			imagePath = app.path;

		// If path does not exist
		File fileFolder = new File(imagePath);

		// This branch also runs when app.path was null and the default folder does not exist yet,
		// so the first save can show both toasts. mkdir creates only the last folder level, and a
		// failure returns null, which makes saveBitmap fail.
		if (!fileFolder.exists()) {
			// Notify the user
			ToastHelper toast = new ToastHelper(this);
			toast.showToast(R.string.path_not_found, Gravity.BOTTOM, 0, 350);

			// Define the default path
			imagePath = Environment.getExternalStorageDirectory().getPath() + "/" + familyFolder;
			// Try to create the default path
			fileFolder = new File(imagePath);
			// If path does not exist
			if (!fileFolder.exists())
			{
				// Try to create it
				if (!fileFolder.mkdir())
					return null;
			}

			// Remembers the fallback folder in memory and in the preferences, so later saves skip
			// this branch.
			app.path = imagePath;
			app.prefs.putString("path", app.path);
			// Notify the user
			toast.showToast(R.string.path_change, Gravity.BOTTOM, 0, 350);
		}

		// Append date as the filename to the path
		final Date date = new Date();
		// Millisecond timestamp, giving names made of 8 date digits, an underscore, 9 time digits
		// and .jpg.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
		return fileFolder + "/" + sdf.format(date) + ".jpg";
	}

    // ---------------------------------------------------------------------
	// Load source image from content URI scaled
	// to avoid Out Of Memory exceptions
	// ---------------------------------------------------------------------
	void loadSourceImage()
	{
		// Available system memory in MB, taken from ActivityManager rather than the per-app heap
		// limit. It only decides the pixel format below.
		int memClass;

		try
		{
			// Get available RAM
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memoryInfo);
			memClass = (int) (memoryInfo.availMem / 1024 / 1024);
		}
		catch (Throwable ex)
		{
			// On error, set to a reasonable RAM value.
			memClass = 200;
		}

        // Reads the stream twice: once for the bounds alone, then again for the real decode with
        // the sample size. Any exception leaves sourceBitmap null, which onCreate treats as a read
        // error.
        try
        {
            InputStream is = getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
            // Keeps the decoded image near 2048 px on its shorter side. See calculateInSampleSize
            // for worked values.
            opts.inSampleSize = calculateInSampleSize(opts, 2048, 2048);

            is = getContentResolver().openInputStream(imageUri);
            opts.inJustDecodeBounds = false;
			// If RAM is less than 400MB
			if (memClass < 400)
				// Prefer lower quality images
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 2000x1500 decode takes 6 MB
            // instead of 12 MB.
            sourceBitmap = BitmapFactory.decodeStream(is, null, opts);
            is.close();

            // Rotates after decoding. A 90 or 270 degree turn swaps width and height, which
            // fitPreviewLayout and applyDateStamp then read.
            orientation = readOrientation(EditorActivity.this, imageUri);
            if (orientation != 0) {
                sourceBitmap = rotateBitmap(sourceBitmap, orientation);
            }
        }
        catch (Throwable ex)
        {}
    }

    // ---------------------------------------------------------------------
	// Get the path of the image from cursor
	// ---------------------------------------------------------------------
	String getDataPath(Uri uri)
	{
		// Returns the DATA column of the first row, or null when the cursor is null or empty. It
		// is used only as the last date fallback in applyDateStamp.
		Cursor cursor;
		String[] filePathColumn = { MediaStore.Files.FileColumns.DATA };
        cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        String filePath = null;
        if (cursor != null) {
			if (cursor.moveToFirst())
                filePath = cursor.getString(0);
            cursor.close();
        }
        return filePath;
    }

    // ---------------------------------------------------------------------
	// Load image thumbnail from MediaStore
	// ---------------------------------------------------------------------
	void loadThumbnail()
	{
		// Takes the _ID from the last row of the URI's query and asks MediaStore for its micro
		// thumbnail. Any failure, such as a missing _ID column, is swallowed and falls back to a
		// bundled drawable.
		Cursor cc = null;
		try
		{
			ContentResolver cr = getContentResolver();
			cc = cr.query(imageUri, null, null, null, null);
			if (cc != null && cc.getCount() > 0)
			{
				cc.moveToLast();
				long image_id = cc.getLong(cc.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
				cc.close();
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				thumbnailBitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, image_id,
						MediaStore.Images.Thumbnails.MICRO_KIND, bmpFactoryOptions);
			}
		}
		catch (Throwable ex)
		{}
		finally
		{
			if (cc != null)
				cc.close();
		}

		// Fallback used when MediaStore gave no thumbnail.
		if (thumbnailBitmap == null)
			thumbnailBitmap =
					BitmapFactory.decodeResource(this.getResources(), R.drawable.thumb);

			// The cropping below runs for both sources, whatever the indentation suggests. Only
			// the assignment above belongs to the if.
			int bwidth = thumbnailBitmap.getWidth();
			int bheight = thumbnailBitmap.getHeight();
			int dim = bwidth;
			int x_off = 0;
			int y_off = 0;
			// Centre-crops to a square. For example, 120x160 gives dim 120 and y_off 20, and a
			// scale of 154 / 120 = 1.283 then yields a 154x154 bitmap.
			if (bwidth < bheight)
			{
				dim = bwidth;
				y_off = (bheight - bwidth) / 2;
			}
			else
			{
				dim = bheight;
				x_off = (bwidth - bheight) / 2;
			}

			// Scale the thumbnail to the size of the filter thumbnails
			float scaleWidth = ((float) thumbWidth) / dim;
			float scaleHeight = scaleWidth;

			// Create matrix for use in scaling
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			// Create the thumbnail bitmap and adjust size
			thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, x_off, y_off, dim, dim, matrix, true);
	}

	/**
	 * Uses the shorter side's ratio, so the shorter side ends up near the requested size. For
	 * example, 4000x3000 gives ceil(3000 / 2048) = 2, decoding at 2000x1500.
	 */
	int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images within the request on both sides keep 1 and decode at full size.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio;
			final int widthRatio;
			if (width > height) {
				heightRatio = (int) Math.ceil(height / (float) reqHeight);
				inSampleSize = heightRatio;
			}
			else {
				widthRatio = (int) Math.ceil(width / (float) reqWidth);
				inSampleSize = widthRatio;
			}
		}
		// Round larger sample sizes up to a power of two
		if (inSampleSize > 2)
		{
			// For example, 8000x6000 gives ceil(2.93) = 3, and log2(3) = 1.58 rounds up to 2,
			// returning 4 and decoding at 2000x1500. A ratio of exactly 2 is returned unchanged.
			double inSampleSizePow2 = Math.ceil(Math.log(inSampleSize) / Math.log(2));
			return (int) Math.pow(2.0, inSampleSizePow2);
		}
		return inSampleSize;
	}

	// ---------------------------------------------------------------------
	// Select the filter index
	// ---------------------------------------------------------------------
	void selectFilter(int index)
	{
		// Used by every effect button. Each one may set vignetteValue first, and that value is
		// then part of this render.
		filterIndex = index;
		highlightButton(index);
		applyFilters();
	}

	// ---------------------------------------------------------------------
	// Return the state of the current filter status
	// ---------------------------------------------------------------------
	boolean isDefaultState()
	{
		// Used by the return, save and reset buttons. userAdjusted and toolMode do not count as
		// edits.
		if (lightnessValue != 50) return false;
		if (saturationValue != 50) return false;
		if (vignetteValue != 0) return false;
		if (filterIndex != 0) return false;
		// Return true for default state
		return !dateStamp;
	}

	// ---------------------------------------------------------------------
	// Finish the layout once the window has focus
	// ---------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// View sizes are known only after layout, so the work that needs them waits for the first
		// focus gain.
		super.onWindowFocusChanged(hasFocus);

		// Skipped when loading failed, since the read error dialog is showing and no bitmaps
		// exist.
		if (sourceBitmap != null && thumbnailBitmap != null)
		{
			// Finalize layouts etc.
			if (needsLayout) {
				// Initialize the scrolling strips
				setupLightnessStrip();
				setupSaturationStrip();
				setupVignetteStrip();
				// Initialize the second filter preview row
				setupFilterRowTwo();
			
                // Setup the ad
                if (app.isPurchased())
				{
                    // Purchased users get no ad. fitPreviewLayout then adds the ad's height back
                    // to the preview.
                    findViewById(R.id.adView).setVisibility(View.GONE);
                }
                else if (adView == null)
				{
                    adView = (AdView) findViewById(R.id.adView);
					// adView is assigned once, so later passes here never reload the ad.
					adView.loadAd(app.adRequest);
				}
            
                // Setup layout size
				fitPreviewLayout();

				// Build the date stamp overlay
				applyDateStamp();

				// Cleared only after all setup steps, so a later focus change skips them.
				needsLayout = false;
			}
			if (needsAdResume)
			{
				// Call the 'resume' callback of the ad to reactivate it.
				if (adView != null)
					adView.resume();
				// Cleared even when adView is null, so it is set again only by the next onResume.
				needsAdResume = false;
			}
		}
	}

    // ---------------------------------------------------------------------
	// Hide/show the toolbars on tap
	// ---------------------------------------------------------------------
	void togglePanel()
	{
		// INVISIBLE rather than GONE keeps the toolbars' space reserved, so the GPU view does not
		// resize or jump when the panels toggle.
		if (isPanelHidden)
		{
			returnButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			dateButton.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			returnButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);
			dateButton.setVisibility(View.INVISIBLE);
			footerLayout.setVisibility(View.INVISIBLE);
		}
		isPanelHidden = !isPanelHidden;
	}

	private int readOrientation(Context context, Uri imageUri)
	{
		// Content URIs give MediaStore's ORIENTATION column, which already holds degrees. File
		// URIs give an Exif code, which exifToDegrees converts.
		if (imageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
		{
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
			// An empty result falls through and returns 0, the same as an unreadable file.
			if (cursor.moveToFirst())
			{
				int orientation = cursor.getInt(0);
				cursor.close();
				return orientation;
			}
			cursor.close();
		}
		else if (imageUri.getScheme().equals(ContentResolver.SCHEME_FILE))
		{
			try
			{
				ExifInterface exif = new ExifInterface(imageUri.getPath());
				// A missing tag reads as ORIENTATION_NORMAL, which exifToDegrees maps to 0.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				return exifToDegrees(orientation);
			}
			catch (IOException ex)
			{}
		}

		// Unable to read the orientation; assume no rotation
		return 0;
	}

	// The three plain Exif rotations give 90, 180 and 270 degrees
	private int exifToDegrees(int exifOrientation) {
		// Mirrored codes and any other value return 0, so those images are not rotated.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Returns a new bitmap and leaves the input untouched. For 90 or 270 degrees the size swaps,
	 * so 2000x1500 becomes 1500x2000. The final true turns on filtering while resampling.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		// Get the dimensions of the bitmap
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Create a matrix for the rotation
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		// Create and return the rotated bitmap
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	// ---------------------------------------------------------------------
	// Highlight only the button in the toolbar that is selected
	// ---------------------------------------------------------------------
	void updateToolHighlight()
	{
		// Clears all four backgrounds first, so exactly one tool shows highlighted. A toolMode
		// outside 0 to 3 leaves none highlighted.
		lightnessButton.setBackground(null);
		saturationButton.setBackground(null);
		vignetteButton.setBackground(null);
		effectButton.setBackground(null);

		switch(toolMode)
		{
			case 0:
				lightnessButton.setBackground(getResources().getDrawable(
						R.drawable.custom_button_editor));
				break;
			case 1:
				saturationButton.setBackground(getResources().getDrawable(
						R.drawable.custom_button_editor));
				break;
			case 2:
				vignetteButton.setBackground(getResources().getDrawable(
						R.drawable.custom_button_editor));
				break;
			case 3:
				effectButton.setBackground(getResources().getDrawable(
						R.drawable.custom_button_editor));
				break;
			default:
				break;
		}
	}

	// ---------------------------------------------------------------------
	// Highlight only the button in the filter list that is selected
	// ---------------------------------------------------------------------
	void highlightButton(int index)
	{
		// A button's position in this array is its filter index, and it must match the cases in
		// addFiltersForIndex. An index above 20 highlights no button.
		ImageButton[] buttons = {originalButton, monochromeButton,
				sepiaButton, processButton, retroButton, passionButton,
				vintageButton, hdrButton, artButton, miniatureButton, sketchButton, sphereButton,
				deliciousButton, memoryButton, pureButton, cherryButton, toyButton, gothicButton,
				honeyButton, sunsetButton, beautyButton};

		int count = 0;
		for (ImageButton b: buttons)
		{
			if (count == index)
				b.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
			else
				b.setBackground(null);
			++count;
		}
	}

	// ---------------------------------------------------------------------
    // Apply all filters
    // ---------------------------------------------------------------------
	void applyFilters()
	{
		// Builds a new group on every call and hands it to the GPU view, which then renders
		// sourceBitmap again with it.
		LinkedList<GPUImageFilter> filter_list = new LinkedList<>();
		buildFilterChain(filter_list, filterIndex);
		GPUImageFilterGroup filter_group = new GPUImageFilterGroup(filter_list);
		gpuImageView.setFilter(filter_group);
	}

	// ---------------------------------------------------------------------
	// Build the complete filter chain per selected filter and adjustments
	// ---------------------------------------------------------------------
	void buildFilterChain(List<GPUImageFilter> filter_list, int index)
	{
		// Clearing first lets one list be reused. The adjustments come after the effect, and the
		// stamp comes last, so the vignette and effect never darken or tint the date text.
		filter_list.clear();
		addFiltersForIndex(filter_list, index);
		addLightnessAdjust(filter_list);
		addSaturationAdjust(filter_list);
		addVignetteFilter(filter_list);

		if (dateStamp)
			addDateStampFilter(filter_list);
	}

	// ---------------------------------------------------------------------
	// Add the effect filters for the selected filter index
	// ---------------------------------------------------------------------
	void addFiltersForIndex(List<GPUImageFilter> filter_list, int index)
	{
		// An unknown index adds no effect stage, so only the adjustments remain in the chain.
		switch (index)
		{
			case 0:
				addPassThroughFilter(filter_list);
				break;
			case 1:
				addHighContrastMonoFilter(filter_list);
				break;
			case 2:
				addSepiaFilter(filter_list);
				break;
			case 3:
				addProcessFilter(filter_list);
				break;
			case 4:
				addRetroFilter(filter_list);
				break;
			case 5:
				addToasterFilter(filter_list);
				break;
			case 6:
				addAmatorkaFilter(filter_list);
				break;
			case 7:
				addHdrFilter(filter_list);
				break;
			case 8:
				addArtFilter(filter_list);
				break;
			case 9:
				addSharpenFilter(filter_list);
				break;
			case 10:
				addSketchFilter(filter_list);
				break;
			case 11:
				addSphereFilter(filter_list);
				break;
			case 12:
				addLoFiFilter(filter_list);
				break;
			case 13:
				addWaldenFilter(filter_list);
				break;
			case 14:
				addClarendonFilter(filter_list);
				break;
			case 15:
				addPink1977Filter(filter_list);
				break;
			case 16:
				addXproFilter(filter_list);
				break;
			case 17:
				addSutroFilter(filter_list);
				break;
			case 18:
				addEarlybirdFilter(filter_list);
				break;
			case 19:
				addKelvinFilter(filter_list);
				break;
			case 20:
				addMayfairFilter(filter_list);
				break;
			default:
				break;
		}
	}

	// ---------------------------------------------------------------------
	// Apply the selected filter chain to an image
	// ---------------------------------------------------------------------
	Bitmap applyFilterChain(Bitmap sourceBitmap, List<GPUImageFilter> filters)
	{
		// Renders offscreen with a fresh GPUImage. It returns a new bitmap at the input's size and
		// does not change the input.
		GPUImage image = new GPUImage(this);
		image.setImage(sourceBitmap);
		GPUImageFilter filter = new GPUImageFilterGroup(filters);
		image.setFilter(filter);
		return image.getBitmapWithFilterApplied();
	}

	// ---------------------------------------------------------------------
	// Save bitmap, add metadata and update gallery
	// ---------------------------------------------------------------------
	public boolean saveBitmap(Bitmap bmp, String imagePath) {

		// True once the JPEG is written; the gallery update after it does not decide the result.
		boolean saved = false;
		// Quality 100. saved reflects only what compress returns. Any exception is swallowed, and
		// if it comes before compress finishes, the result stays false.
		try {
			FileOutputStream fos = new FileOutputStream(new File(imagePath));
			saved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// The file is flushed and closed before writeExifDateTime reopens it by path.
			fos.flush();
			fos.close();

			// Write the current Date/Time to the Exif tag
			writeExifDateTime(imagePath);

			// Update the gallery
			insertImageToMediaStore(imagePath);

		} catch (Throwable ex) {
		}
		return saved;
	}

	/**
	 * Registers the saved path in the gallery through the DATA column.
	 */
	private void insertImageToMediaStore(String imagePath) {

		final ContentValues values = new ContentValues();
		ContentResolver contentResolver = getContentResolver();
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, imagePath);
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
 	}

	// ---------------------------------------------------------------------
	// Write the current Date/Time to the Exif tag
	// ---------------------------------------------------------------------
	void writeExifDateTime(String imagePath)
	{
		// Copies the capture time from the source image into the new file and sets the modified
		// time to now. Any failure is ignored, leaving the JPEG as written.
		try
		{
			// Get the original Exif Date/Time
			InputStream is = getContentResolver().openInputStream(imageUri);
			ExifInterface exif = new ExifInterface(is);
			is.close();
			String originalDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

			// Open the Exif of the saved file
			exif = new ExifInterface(imagePath);

			// Write the original and the modified Date/Time
			String nowDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
			exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, originalDate);
			exif.setAttribute(ExifInterface.TAG_DATETIME, nowDateTime);
			exif.saveAttributes();
		}
		catch (Throwable ex)
		{
		}
	}

	void addLightnessAdjust(List<GPUImageFilter> filter_list) {
		// Maps 0..100 to -1..1: 0 -> -1, 50 -> 0, 100 -> 1.
		float brightness = (float) (lightnessValue - 50) / 50f;
		GPUImageBrightnessFilter filter_lightness = new GPUImageBrightnessFilter(brightness);
		filter_list.add(filter_lightness);
	}

	void addSaturationAdjust(List<GPUImageFilter> filter_list) {
		// Maps 0 to 0.0, 50 to 1.0 and 100 to 2.0, a linear scale centred on the neutral value 50.
		float saturation = (float) saturationValue / 50f;
		GPUImageSaturationFilter filter_saturation = new GPUImageSaturationFilter(saturation);
		filter_list.add(filter_saturation);
	}

	void addVignetteFilter(List<GPUImageFilter> filter_list)
	{
		// For example, 10 gives 1 - 10 / 300 = 0.967, and 100 gives 0.667. A black vignette
		// starting at 0 whose end distance shrinks as the value grows darkens more of the edges.
		if (vignetteValue != 0)
		{
			PointF center = new PointF();
			center.x = .5f;
			center.y = .5f;

			float[] vignette_color = new float[]{0.0f, 0.0f, 0.0f};

			// Adjust vignette effect radius based on control value
			float vignette = 1.0f - vignetteValue / 300f;
			GPUImageVignetteFilter filter_vignette = new GPUImageVignetteFilter(center, vignette_color, 0.0f, vignette);

			// Add vignette only if not at default value
			filter_list.add(filter_vignette);
		}
	}

	void addDateStampFilter(List<GPUImageFilter> filter_list) {
		// Screen-blends the watermark as the second input. Because applyDateStamp sizes it like
		// sourceBitmap, the text keeps its place relative to the image.
		GPUImageTwoInputFilter filter_stamp = new GPUImageScreenBlendFilter();
		filter_stamp.setBitmap(watermark);
		filter_list.add(filter_stamp);
	}

	// ---------------------------------------------------------------------
	// Filter chains for each effect
	// ---------------------------------------------------------------------

	// Sepia effect
	void addSepiaFilter(List<GPUImageFilter> filter_list) {
		// Applies the tone curve before the sepia tone at full intensity, so contrast is raised
		// before the tint.
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.high_contrast));
		GPUImageSepiaToneFilter filter_sepia = new GPUImageSepiaToneFilter(1.0f);
		filter_list.add(filter_curve);
		filter_list.add(filter_sepia);
	}

	// Monochrome effect
	void addHighContrastMonoFilter(List<GPUImageFilter> filter_list) {
		// Same curve resource as sepia, followed by grayscale.
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.high_contrast));
		GPUImageGrayscaleFilter filter_mono = new GPUImageGrayscaleFilter();
		filter_list.add(filter_curve);
		filter_list.add(filter_mono);
	}

	void addRetroFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.retro));
		filter_list.add(filter_curve);
	}

	void addAmatorkaFilter(List<GPUImageFilter> filter_list) {
		// Decodes the lookup bitmap resource on every call, which means on each applyFilters and
		// each save while this effect is selected.
		GPUImageTwoInputFilter filter_amatorka = new GPUImageLookupFilter();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka);
		filter_amatorka.setBitmap(bitmap);
		filter_list.add(filter_amatorka);
	}

	void addSphereFilter(List<GPUImageFilter> filter_list) {
		// Radius 0.5 is given in the filter's normalized image coordinates.
		GPUImageGlassSphereFilter filter_sphere = new GPUImageGlassSphereFilter();
		filter_sphere.setRadius(0.5f);
		filter_list.add(filter_sphere);
	}

	void addHdrFilter(List<GPUImageFilter> filter_list) {
		GPUImageFilter filter_hdr = new GPUImageSmoothToonFilter();
		filter_list.add(filter_hdr);
	}

	void addToasterFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.toaster));
		filter_list.add(filter_curve);
	}

	void addSharpenFilter(List<GPUImageFilter> filter_list) {
		// Sharpening runs before MiniatureFilter.
		GPUImageSharpenFilter filter_sharpen = new GPUImageSharpenFilter();
		filter_sharpen.setSharpness(2.0f);
		MiniatureFilter filter_miniature = new MiniatureFilter();
		filter_list.add(filter_sharpen);
		filter_list.add(filter_miniature);
	}

	void addSketchFilter(List<GPUImageFilter> filter_list) {
		GPUImageSketchFilter filter_sketch = new GPUImageSketchFilter();
		filter_list.add(filter_sketch);
	}

	void addArtFilter(List<GPUImageFilter> filter_list) {
		// Radius 5 sets the size of the neighbourhood the filter samples.
		GPUImageKuwaharaFilter filter_art = new GPUImageKuwaharaFilter();
		filter_art.setRadius(5);
		filter_list.add(filter_art);
	}

	void addPink1977Filter(List<GPUImageFilter> filter_list) {
		// This method and the curve methods below differ only in their raw curve resource. Each
		// call opens that resource again.
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.pink1977));
		filter_list.add(filter_curve);
	}

	void addLoFiFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.lo_fi));
		filter_list.add(filter_curve);
	}

	void addWaldenFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.walden));
		filter_list.add(filter_curve);
	}

	void addSutroFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.sutro));
		filter_list.add(filter_curve);
	}

	void addClarendonFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.clarendon));
		filter_list.add(filter_curve);
	}

	void addMayfairFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.mayfair));
		filter_list.add(filter_curve);
	}

	void addKelvinFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.kelvin));
		filter_list.add(filter_curve);
	}

	void addEarlybirdFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.earlybird));
		filter_list.add(filter_curve);
	}

	void addXproFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.xpro2));
		filter_list.add(filter_curve);
	}

	void addProcessFilter(List<GPUImageFilter> filter_list) {
		GPUImageToneCurveFilter filter_curve = new GPUImageToneCurveFilter();
		filter_curve.setFromCurveFileInputStream(getResources().openRawResource(R.raw.process));
		filter_list.add(filter_curve);
	}

	void addPassThroughFilter(List<GPUImageFilter> filter_list) {
		// Pass-through stage, so index 0 still gives the group a first stage ahead of the
		// adjustments.
		GPUImageFilter filter_passthrough = new GPUImageFilter();
		filter_list.add(filter_passthrough);
	}

	// Build the date stamp overlay from the image's Exif date
    void applyDateStamp()
	{
		// Read the DateStamp from the Exif
		String dateTime = null;
		// Tries the original capture time, then the general Exif time, then the file's
		// modification time from getDataPath. If none is found it returns, leaving watermark null.
		try
		{
			// Get the original Exif Date/Time
			InputStream is = getContentResolver().openInputStream(imageUri);
			ExifInterface exif = new ExifInterface(is);
			is.close();
			dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
			if (dateTime == null)
			{
				dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
				if (dateTime == null)
				{
					String imagePath = getDataPath(imageUri);
					if (imagePath != null)
					{
						File file = new File(imagePath);
						long time = file.lastModified();
						dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
					}
					// With no date at all, watermark stays null and the date button remains inert.
					if (dateTime == null)
						return;
				}
			}
			// Takes characters 2-3, 5-6 and 8-9 of the yyyy:MM:dd form, giving the two-digit year,
			// month and day. They follow an apostrophe, with a space between digits and wider gaps
			// between groups. A string shorter than 10 characters throws and is caught below.
			String date = "' ";
			date += dateTime.substring(2, 3) + " ";
			date += dateTime.substring(3, 4) + "   ";
			date += dateTime.substring(5, 6) + " ";
			date += dateTime.substring(6, 7) + "   ";
			date += dateTime.substring(8, 9) + " ";
			date += dateTime.substring(9, 10);
			dateTime = date;
		}
		catch (Throwable ex)
		{
			return;
		}

		// Get width and height of the image
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();

		// Calculate text size
		int factor = 20;
		// Text size is the shorter side divided by 20. A 1500x2000 image gives 75 px.
		if (width <= height)
			factor = width / factor;
		else
			factor = height / factor;

		// Coordinates to draw on lower right
		int x_pos = width - factor * 7;
		// Anchored 7 text sizes from the right and one text size above the bottom. For a 1500x2000
		// image that is x 975 and baseline 1925.
		int y_pos = height - factor;

		// Prepare canvas and paint
		watermark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The overlay is the same size as sourceBitmap, so the blend applies it one-to-one over
		// the full image.
		Canvas cw = new Canvas(watermark);
		Paint pText = new Paint();
		pText.setAntiAlias(true);
		pText.setColor(Color.rgb(255, 64, 0));
		// Loads a font from the app's assets for the date text.
		Typeface d_7 = Typeface.createFromAsset(getAssets(),"digital-7.ttf");
		pText.setTypeface(d_7);
		pText.setTextSize(factor);

		// Draw the watermark
		cw.drawText(dateTime, x_pos, y_pos, pText);

		// Blurs the drawn text with a separate offscreen GPUImage, and the blurred copy replaces
		// watermark.
		GPUImage image = new GPUImage(this);
		GPUImageFilter blur = new GPUImageGaussianBlurFilter();
		image.setFilter(blur);
		watermark = image.getBitmapWithFilterApplied(watermark);
	}
}
