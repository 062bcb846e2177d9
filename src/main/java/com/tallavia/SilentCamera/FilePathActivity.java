/*
 * Lets the user pick the save folder by walking the folder tree under external storage. showFolder
 * is the only place that changes current, and the list, the label and the Up button all follow
 * from it. Choose stores current in App.path and in prefs, then closes the screen.
 */
package com.tallavia.SilentCamera;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qcamera.everythings.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Save folder picker: browses the folders of external storage and stores the chosen one as "path",
 * which the settings screen shows on its resume.
 */
public class FilePathActivity extends AppCompatActivity {
	App app;
	File root, current;
	/**
	 * This list backs the adapter directly, so showFolder refills the same list and notifies the
	 * adapter rather than replacing it.
	 */
	List<String> folders = new ArrayList<>();
	ArrayAdapter<String> adapter;

	TextView pathLabel;
	Button upButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_path);
		app = (App)getApplication();
		root = Environment.getExternalStorageDirectory();

		pathLabel = (TextView)findViewById(R.id.textViewPath);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folders);
		ListView listView = (ListView)findViewById(R.id.listViewFolders);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Names are relative to current, which still holds the folder on show when the
				// item is tapped.
				showFolder(new File(current, folders.get(position)));
			}
		});

		upButton = (Button)findViewById(R.id.buttonUp);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolder(current.getParentFile());
			}
		});

		Button chooseButton = (Button)findViewById(R.id.buttonChoose);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The folder on show is chosen even if it has no subfolders. App.path changes at
				// once, so CameraPreview.saveShot uses the new folder.
				app.path = current.getPath();
				app.prefs.putString("path", app.path);
				finish();
			}
		});

		showFolder(root);
	}

	/**
	 * Lists the subfolders by name. Up stops at the external storage folder.
	 */
	void showFolder(File folder) {
		current = folder;
		pathLabel.setText(current.getPath());
		upButton.setEnabled(!current.equals(root));
		folders.clear();
		// listFiles returns null for a folder that cannot be read, and that shows as an empty
		// list.
		File[] files = current.listFiles();
		if(files != null) {
			for(File file : files) {
				if(file.isDirectory()) {
					folders.add(file.getName());
				}
			}
		}
		Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
		adapter.notifyDataSetChanged();
	}
}
