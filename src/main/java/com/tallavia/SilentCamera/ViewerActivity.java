/*
 * Lists the JPEG files of the save folder once in onCreate, sorts them newest first, and shows one
 * at a time by index. The previous and next buttons call showPhoto with the index moved by one.
 * showPhoto disables each button at its end of the list, so the index never leaves the range. Each
 * photo is decoded at a reduced sample size sized to the screen. The edit button hands the shown
 * file to the editor and finishes this viewer, relying on the app flag to bring a fresh viewer
 * back.
 */
package com.tallavia.SilentCamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qcamera.everythings.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the JPEG photos of the save folder one at a time, newest first, and opens the editor for
 * the one shown.
 */
public class ViewerActivity extends AppCompatActivity {
	App app;
	List<File> photos = new ArrayList<>();
	/**
	 * Index into photos of the photo on screen. It is valid only while photos is non-empty.
	 */
	int position = 0;

	ImageView photoView;
	TextView positionLabel, messageLabel;
	Button previousButton, nextButton, editButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);
		app = (App)getApplication();

		photoView = (ImageView)findViewById(R.id.imageViewPhoto);
		positionLabel = (TextView)findViewById(R.id.textViewPosition);
		messageLabel = (TextView)findViewById(R.id.textViewNoPhotos);

		previousButton = (Button)findViewById(R.id.buttonPrevious);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhoto(position - 1);
			}
		});

		nextButton = (Button)findViewById(R.id.buttonNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhoto(position + 1);
			}
		});

		// The editor starts a fresh viewer on its return when app.returnToViewer is set.
		editButton = (Button)findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewerActivity.this, EditorActivity.class);
				intent.setData(Uri.fromFile(photos.get(position)));
				// The flag is set before the editor starts, and this viewer finishes, so the list
				// is rebuilt on return and picks up an edited file.
				app.returnToViewer = true;
				startActivity(intent);
				finish();
			}
		});

		loadPhotos();
		// An empty folder takes the no-photos branch of showPhoto, which also disables the edit
		// button so photos.get is never called on an empty list.
		showPhoto(0);
	}

	/**
	 * The save folder is app.path, or the default folder that the camera and the editor use.
	 */
	void loadPhotos() {
		String path = app.path;
		if(path == null) {
			path = Environment.getExternalStorageDirectory().getPath() + "/Q Camera";
		}
		// listFiles returns null for a missing or unreadable folder, which leaves the list empty.
		File[] files = new File(path).listFiles();
		if(files != null) {
			for(File file : files) {
				// Names are lowercased with Locale.US so "IMG.JPG" matches as well, independent of
				// the device language.
				String name = file.getName().toLowerCase(Locale.US);
				if(file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
					photos.add(file);
				}
			}
		}
		Collections.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are reversed, so larger lastModified values sort first. Files with
				// the same time fall back to descending names, which keeps the order stable
				// between launches.
				int byTime = Long.compare(b.lastModified(), a.lastModified());
				return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
			}
		});
	}

	void showPhoto(int index) {
		if(photos.isEmpty()) {
			photoView.setVisibility(View.GONE);
			messageLabel.setVisibility(View.VISIBLE);
			positionLabel.setText("");
			previousButton.setEnabled(false);
			nextButton.setEnabled(false);
			editButton.setEnabled(false);
			return;
		}
		// The list is not changed after onCreate, and the buttons are disabled at either end, so
		// index stays between 0 and size - 1.
		position = index;
		photoView.setImageBitmap(decodePhoto(photos.get(position)));
		positionLabel.setText(getString(R.string.viewer_position, position + 1, photos.size()));
		previousButton.setEnabled(position > 0);
		nextButton.setEnabled(position < photos.size() - 1);
	}

	/**
	 * Decodes at the largest power-of-two sample size that keeps the long side at least as long as
	 * the screen's long side.
	 */
	Bitmap decodePhoto(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass only fills outWidth and outHeight, so the full image is never loaded just
		// to measure it.
		BitmapFactory.decodeFile(file.getPath(), options);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		// If the bounds cannot be read, outWidth and outHeight are -1, the loop never runs, and
		// the file is decoded at sample size 1.
		int photoSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Example: on a 1080x1920 screen with a 4032x3024 photo, 4032 / 2 = 2016 >= 1920 doubles
		// the sample size to 2. Then 4032 / 4 = 1008 < 1920 stops the loop, so the photo decodes
		// with a long side of 2016.
		while(photoSide / (sampleSize * 2) >= screenSide) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
