/*
 * Runs a camera app's settings screen, which reads and writes camera options in a shared key-value
 * preference store and shows them in labels, switches and pick-list dialogs. onCreate calls
 * initViews once to inflate the layout, bind each row and attach listeners that write preferences.
 * onResume then calls refreshSettings, which re-reads every key and pushes it back into the views,
 * so initViews must run first. A switch and its surrounding row both write the same key, and
 * setChecked calls made during refresh re-enter the switch listeners. The application's
 * launchingCamera flag decides whether leaving the screen finishes it or starts the camera
 * activity. Other rows open sibling apps or their store pages, share the store listing, show ads
 * or open the purchase screen.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.Qcamera.everythings.camera.R;

import java.util.Locale;

/**
 * Holds the views it binds in initViews as fields, so that refreshSettings, the dialog listeners
 * and resetSettings can update the same widgets later.
 */
public class SettingsActivity extends AppCompatActivity{
	/**
	 * The application object, which shares the preference store, purchase state, event logging and
	 * the launchingCamera flag with the rest of the app.
	 */
	App app;
	PrefStore prefs;
	NewLabelTracker newLabelTracker;
	RateDialog feedbackHelper;

	TextView premiumLabel, burstLabel, timerLabel, aspectLabel, silentVideoLabel, textScannerLabel, qrCodeReaderLabel,
			artFilterLabel, linkCameraLabel, arMeasureLabel, cameraMuteLabel, volumeKeyLabel, notificationLabel, savePathLabel;
	Switch premiumSwitch, nightModeSwitch, touchShutterSwitch, vibrationSwitch, geoTagSwitch, mirrorSwitch;
	/**
	 * Holds whichever list or confirm dialog was opened last. Item and button listeners dismiss
	 * through this field, so opening another dialog replaces the reference.
	 */
	CustomDialog optionDialog;
	/**
	 * Null until the burst dialog is first opened. showBurstDialog checks it so a second copy
	 * isn't stacked while one is showing.
	 */
	AlertDialog burstDialog;
	NativeAdLoader nativeAdLoader;
	/**
	 * Cached result of the location permission check. It is set in initViews and updated in
	 * onRequestPermissionsResult, and the geo-tag handlers consult it instead of querying again.
	 */
	boolean hasLocationPermission = false;
	/**
	 * shareText is the store-listing text built in onCreate. savePath is the default folder set in
	 * initViews, used as the reset value and display fallback for the "path" key.
	 */
	String shareText, savePath;

	/**
	 * Device codenames compared against Build.DEVICE by isSupportedDevice. Matching is exact and
	 * case-sensitive, and a name listed more than once has no extra effect.
	 */
	static final String[] supportedDevices = {
			"scarlet_cheets",
            "ASUS_I01WD",
            "ASUS_A002",
            "ASUS_Z01QD_1",
            "ASUS_A002_2",
            "ASUS_A002_1",
            "ASUS_I001_1",
            "bullhead",
            "blueline",
            "sailfish",
            "crosshatch",
			"sargo",
            "bonito",
            "walleye",
            "marlin",
            "generic_x86",
            "generic_x86_64",
			"taimen",
            "HWEML",
            "HWCLT",
            "HW-01K",
            "HWCOL",
            "HWEVR",
            "HWELE",
            "HWJKM-H",
            "HWVOG",
            "HW-02L",
            "HWHMA",
            "HWINE",
            "HWANE",
            "angler",
            "HWVCE",
            "HWJSN-H",
            "HWLYA",
            "HWPAR",
            "HWPCT",
            "HWNEO",
            "HWTNY",
            "HWSNE",
            "Infinix-X610",
            "cv7an",
            "anna",
            "L-02K",
            "alphalm",
            "alphaplus",
			"mhn",
			"mh",
            "bullhead",
            "falcon",
            "lucye",
			"cv7as",
			"L-01L",
			"judyln",
			"L-01K",
            "judyp",
			"phoenix_sprout",
            "betalm",
            "judypn",
			"tf10",
			"flashlm",
			"flashlmdd",
            "joan",
            "ocean",
            "ocean_n",
            "kane_sprout",
            "lake_n",
			"troika_sprout",
            "foles",
            "river",
			"river_n",
			"sanders_n",
            "sanders",
            "sanders_nt",
            "beckham",
            "payton",
            "payton_sprout",
			"deen_sprout",
            "channel",
            "nash",
            "messi",
            "parker",
			"ali_n",
            "ali",
			"chef_sprout",
			"evert_n",
			"evert_nt",
			"evert",
            "PL2_sprout",
            "A1N_sprout",
            "A1N",
			"CTL_sprout",
			"B2N_sprout",
            "B2N",
            "NB1",
            "DRG_sprout",
            "PNX_sprout",
            "PNXN",
            "OnePlus7ProNR",
            "OnePlus7Pro",
			"OP7ProNRSpr",
			"OnePlus7ProTMO",
            "OnePlus5T",
            "OnePlus7",
            "OnePlus3T",
            "OnePlus5",
            "OnePlus6T",
            "OnePlus6TSingle",
            "OnePlus6",
            "3658MB",
            "OP4847",
            "OP4847L1",
            "RMX1853",
            "RMX1851",
            "OP4845",
            "OP4845L1",
            "RMX1901CN",
            "OP48A1",
            "OP48A1L1",
            "OP47CFL1",
            "5624MB",
			"5535MB",
			"CPH1877",
            "PBDM00",
            "PBDT00",
            "raphael",
            "lavender",
            "davinci",
            "davinciin",
            "dreamlteks",
			"dreamqltecmcc",
            "dreamqltechn",
            "SC-02J",
            "dreamqltecan",
            "dreamqltesq",
            "dreamqlteue",
            "dreamlte",
            "SCV36",
            "gts3llte",
            "gts3lltekx",
            "gts3lltevzw",
            "gts3lltechn",
            "gts3lwifi",
            "gts3lwifichn",
            "gts3llteusc",
            "SCV37",
            "greatqlteue",
            "greatqlte",
            "greatlteks",
            "greatqltecs",
            "greatqltechn",
            "greatlte",
            "SC-01K",
            "greatqltecmcc",
            "d1x",
            "jackpotltecan",
            "jackpotlteks",
            "jackpotlte",
            "a5y17lte",
            "a5y17ltecan",
            "a5y17ltelgt",
            "a5y17ltektt",
            "a5y17lteskt",
            "beyond1q",
            "SCV41",
            "beyond1",
            "SC-03L",
            "beyond0q",
            "beyond0",
            "d2q",
            "d2s",
            "jackpot2lte",
            "j7poplteusc",
            "j7popelteue",
            "j75ltektt",
            "j7toplteue",
            "j7y17lte",
            "j7ltechn",
            "j7elte",
            "j7toplteatt",
            "j7e3g",
            "j7y17ltektt",
            "d1",
            "d1q",
            "a60q",
            "hero2qltecctvzw",
            "hero2lte",
            "hero2lteskt",
            "SCV33",
            "hero2qlteatt",
            "hero2qlteue",
            "hero2ltelgt",
            "hero2qltevzw",
            "hero2ltektt",
            "hero2qltetmo",
            "hero2ltebmc",
            "SC-02H",
            "hero2qltechn",
            "hero2qltespr",
            "hero2qlteusc",
            "j5y17lte",
            "j5y17ltextc",
			"j5y17ltedx",
			"SCV43-j",
            "a30",
			"SCV43-u",
			"SCV43",
            "a3y17lte",
            "d2x",
            "d2xq",
            "a6elteatt",
			"a6eltemtr",
            "a6elteaio",
            "a6lte",
            "a6eltetmo",
            "a6elteue",
            "a6eltespr",
            "a6lteks",
            "a7y17lteskt",
            "a7y17lte",
            "star2lte",
            "star2qltecs",
            "star2qltesq",
            "SCV39",
            "star2lteks",
            "star2qltechn",
            "SC-03K",
            "star2qlteue",
            "SC-01L",
            "crownqltechn",
            "crownlteks",
            "crownqltecs",
            "crownlte",
            "crownqltesq",
            "crownqlteue",
            "SCV40",
            "gts4lltespr",
            "gts4llteatt",
            "gts4lwifi",
            "gts4llte",
            "gts4lltechn",
            "gts4llteusc",
            "gts4lltetmo",
            "gts4lltekx",
            "gts4lltevzw",
            "gts4lwifichn",
            "SC-02K",
            "starqltechn",
            "starqltecs",
            "SCV38",
            "starqltecmcc",
            "starlte",
            "starqlteue",
            "starqltesq",
            "starlteks",
            "heroqltemtr",
			"heroltebmc",
			"heroltelgt",
            "heroqltespr",
			"heroqltechn",
            "heroqltevzw",
            "heroqlteue",
            "heroqlteaio",
            "heroltektt",
            "heroqlteatt",
            "heroqltelra",
            "herolteskt",
            "heroqlteusc",
            "heroqlteacg",
            "heroqltetfnvzw",
			"heroqltetmo",
            "heroqltecctvzw",
            "herolte",
            "r3q",
            "beyondx",
            "beyondxq",
            "r1q",
            "gts6l",
            "gts6lwifi",
			"SC-05L",
			"beyond2q",
			"beyond2",
			"SC-04L",
			"SCV42",
			"winner",
            "a40",
			"a7y18lte",
			"a7y18lteks",
			"SCV35",
			"dream2lteks",
			"dream2lte",
			"dream2qltecan",
			"dream2qlteue",
			"dream2qltechn",
			"dream2qltesq",
			"SC-03J",
			"a50s",
			"a50",
			"a70q",
			"gts4lv",
			"gts4lvwifi",
			"gts4lvwifichn",
			"NAX",
			"SH-04L",
			"SG808SH",
			"SH-R10",
			"H8216",
			"H8266",
			"H8276",
			"H8296",
			"SO-03K",
			"SOV37",
			"702SO",
			"SO-04J",
			"G8142",
			"G8141",
			"G8188",
			"701SO",
			"G8342",
			"G8343",
			"SOV36",
			"G8341",
			"SO-01K",
			"SO-04K",
			"H8166",
			"H8116",
			"SOV38",
			"801SO",
			"H9493",
			"H9436",
			"SOV39",
			"SO-01L",
			"H8416",
			"H8314",
			"H8324",
			"SO-05K",
			"SO-03L",
			"J8110",
			"J9110",
			"J8170",
			"802SO",
			"SOV40",
			"G8441",
			"SO-02K",
            "channel",
            "lake_n",
			"TECNO-CC9",
			"TECNO-AB7",
			"PD1824",
			"PD1805",
			"1805",
			"1813",
			"polaris",
			"sirius",
			"perseus",
			"dipper",
			"raphael",
			"grus",
			"beryllium",
			"violet",
			"cepheus",
			"laurel_sprout",
            "TC72",
			"TC77",
			"TC52",
			"TC57"
	};

	/**
	 * Decides whether the AR measuring row is shown by scanning supportedDevices linearly for
	 * Build.DEVICE. It returns true on the first exact match and false when nothing matches or the
	 * value is null.
	 */
	static boolean isSupportedDevice() {
		try {
			String buildProduct = Build.DEVICE;
			if (buildProduct != null) {
				for (String product : supportedDevices) {
					if (buildProduct.equals(product)) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			// Any error while reading the build field counts as unsupported, so the row is hidden
			// rather than the screen failing.
			return false;
		}
		return false;
	}

	/**
	 * The CameraMute row shows, and its tap records, only in Japanese-language locales on
	 * unpurchased installs.
	 */
	static boolean showsCameraMute(App app) {
		// Only the language code is compared, so every country variant of Japanese qualifies. For
		// example, ja_JP gives "ja", which equals Locale.JAPANESE's language.
		return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) && !app.isPurchased();
	}

	/**
	 * Starts the named package if it is installed. Otherwise it logs a "link_app" event and opens
	 * that package's store page.
	 */
	void openAppOrStore(String packageName) {
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				// The event is logged only on the store path, so launching an already installed
				// app records nothing.
				app.logEventWithParam("link_app", "app", packageName);

				// open play store via google play store application
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				// Limits the view intent to the store app. If that app is absent, startActivity
				// throws and the catch below silently drops the tap.
				intent.setPackage("com.android.vending");
			}
			startActivity(intent);
		} catch(Throwable e) {
		}
	}

	/**
	 * The launch intent only serves as a check that the package is installed and is then replaced.
	 * When the package isn't installed nothing is sent and nothing is logged.
	 */
	void shareToApp(String packageName) {
		try {			
			Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
			if(intent != null) {
				intent = new Intent();
				// This package gets a view intent on its own URI scheme, with the text encoded in
				// the path. Every other package gets a plain-text ACTION_SEND limited to that
				// package.
				if(packageName.equals("jp.naver.line.android")) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("line://msg/text/" + Uri.encode(getString(R.string.recommend_text) + "     " + shareText)));
				} else {
					intent.setAction(Intent.ACTION_SEND);
					intent.setPackage(packageName);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				startActivity(intent);

				// Logged after startActivity, so a start that throws skips the event.
				app.logEventWithParam("share", "app", packageName);
			}
		} catch(Throwable e) {
		}
	}
	
	/**
	 * Lets a caller open this screen with the action string "PurchaseActivity" and land straight
	 * on the purchase screen, stacked above settings.
	 */
	void openPurchaseIfRequested() {
		String action = getIntent().getAction();
		if(action != null) {
			if(action.equals("PurchaseActivity")) {
				startActivity(new Intent(this, PurchaseActivity.class));				
			}
		}
	}

	/**
	 * Returns false only on API 23+ when fine location isn't granted. Lower API levels and any
	 * thrown error both return true.
	 */
	boolean checkLocationPermission() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		} catch(Throwable e) {
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// When a theme change or reset has set launchingCamera, back restarts the camera activity
		// instead of simply finishing, so the camera picks up the new settings.
		if(app.launchingCamera) {
			app.startCameraActivity();
		} else {			
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App)getApplication();
		// prefs is the application's shared store, so writes here are seen by the camera screens.
		prefs = app.prefs;
		newLabelTracker = new NewLabelTracker(this);
		feedbackHelper = new RateDialog(this, burstDialog);
		// The store listing address for this package, with the default locale's language code as
		// the hl parameter. For example, a Japanese locale adds "&hl=ja".
		shareText = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage();
		initViews();

		// Runs after initViews so the purchase screen opens on top of a fully built settings
		// screen.
		openPurchaseIfRequested();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader exists only for unpurchased installs, hence the null check.
		if(nativeAdLoader != null) {
			nativeAdLoader.releaseAd();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code isn't checked, because only the location request is made here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Re-queries the permission rather than reading grantResults, and refreshes the cached
			// flag used by the geo-tag handlers.
			hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if(hasLocationPermission) {
				// The geo-tag handlers stored false before asking, so flipping the stored value
				// turns a grant into geo-tag on and completes the tap that asked. On denial
				// nothing changes.
				boolean geoTag = prefs.get("geoTag", false);
				prefs.put("geoTag", !geoTag);
				geoTagSwitch.setChecked(!geoTag);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return, so a path chosen in FilePathActivity, a finished purchase and
		// "new" labels cleared by row taps all show up.
		refreshSettings();
	}

	void openPrivacyPolicy() {
		try {
			Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Throwable e) {
		}
	}

	/**
	 * Restores defaults for every camera and screen option listed below, then redraws the screen
	 * through refreshSettings.
	 */
	void resetSettings() {
		prefs.put("cameraID", 0);
		prefs.put("mode", 0);
		prefs.put("flash", 0);
		prefs.put("autoFocus", true);
		prefs.put("macroFocus", false);
		prefs.put("sceneMode", 0);
		prefs.put("whiteBalance", 0);
		prefs.put("colorEffect", 0);
		prefs.put("guideMode", 0);

		prefs.put("burstCount", 5);
		prefs.put("burstTime", 100);
		prefs.put("timerCount", 5);
		prefs.put("aspect", 0);
		
		prefs.put("touchShutter", false);
		prefs.put("vibration", false);
		prefs.put("geoTag", false);
		prefs.put("mirror", false);
		prefs.put("volumeKey", 0);
		prefs.put("notification", 1);
		// savePath is computed in initViews, so reset must only run after the views are built,
		// which the dialog-only entry point ensures.
		prefs.putString("path", savePath);
		prefs.put("enableDisplayMode", false);
		prefs.put("displayMode", 0);

		// Reset always ends in light mode. launchingCamera is also set when the stored mode was
		// dark, and a theme change made earlier on this screen keeps it set. An absent key is
		// read as 1 here.
		app.launchingCamera = app.launchingCamera || prefs.get("nightMode", 1) == AppCompatDelegate.MODE_NIGHT_YES;
		prefs.put("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
		prefs.put("level", false);
		// Rewrites every label and switch from the new values. The setChecked calls inside also
		// re-fire the switch listeners, which store the same values again.
		refreshSettings();
	}
	
	void initViews() {
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.activity_settings);

		((ImageButton)findViewById(R.id.imageButtonReturn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as onBackPressed: after a theme change or reset, the camera activity
				// is restarted instead of just finishing.
				if(app.launchingCamera) {
					app.startCameraActivity();
				} else {			
					finish();
				}
			}
		});

		findViewById(R.id.imageButtonLine).setOnClickListener(new View.OnClickListener() {
            @Override
    		public void onClick(View v) {
				// The other share buttons pass their own package names. Nothing happens if the
				// target isn't installed.
				shareToApp("jp.naver.line.android");
			}
		});

		findViewById(R.id.imageButtonFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.facebook.katana");
			}
		});

		findViewById(R.id.imageButtonTwitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.twitter.android");
			}
		});

		findViewById(R.id.imageButtonGmail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mail share sets a subject and the share text, limited to one mail app
				// package. Failures are ignored.
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_text));
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					intent.setType("text/Gmail");
					intent.setPackage("com.google.android.gm");
					startActivity(intent);
				} catch (Throwable e) {
				}
			}
		});

		premiumLabel = (TextView)this.findViewById(R.id.textViewNewLabelPremiumEdition);
		premiumSwitch = (Switch)this.findViewById(R.id.switchPremiumEdition);
		// The switch is display-only. refreshSettings sets it from isPurchased, and taps go to the
		// row below.
		premiumSwitch.setClickable(false);
		LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearLayoutPremiumEdition);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The purchase screen opens only when none of the premium flags is set. Taps by
				// premium users do nothing.
				if(!app.anyFlagSet(PurchaseActivity.PREMIUM_FLAGS)) {					
					startActivity(new Intent(SettingsActivity.this, PurchaseActivity.class));
					// Each row records NewLabelTracker.VERSION_CODE under "versionCodeOpen_" plus
					// the same name that refreshSettings passes to newLabelTracker.isNew.
					prefs.put("versionCodeOpen_PurchaseActivity", NewLabelTracker.VERSION_CODE);
				}
			}
		});

		burstLabel = (TextView)this.findViewById(R.id.textViewBurst);
		linearLayout = (LinearLayout)this.findViewById(R.id.linearLayoutBurst);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBurstDialog();
			}
		});

		timerLabel = (TextView)this.findViewById(R.id.textViewTimer);
		linearLayout = (LinearLayout)this.findViewById(R.id.linearLayoutTimer);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimerDialog();
			}
		});

		aspectLabel = (TextView)findViewById(R.id.textViewAspect);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutAspect);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAspectDialog();
			}
		});

		nightModeSwitch = (Switch)findViewById(R.id.switchNightMode);
		// Applies the mode both as the process-wide default and to this activity's delegate, so
		// the screen re-themes at once. launchingCamera is set only on a real change, so
		// refreshSettings re-checking the switch with the stored value leaves the flag alone.
		nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int oldNight = prefs.get("nightMode", 1);
				int night = isChecked? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
				AppCompatDelegate.setDefaultNightMode(night);
				getDelegate().setLocalNightMode(night);
				prefs.put("nightMode", night);

				if(oldNight != night){
					app.launchingCamera = true;
				}
			}
		});
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutNightMode);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chooses the new state from the current default night mode, not from the
				// preference. setChecked then fires the listener above, which stores and applies
				// it.
				if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
					nightModeSwitch.setChecked(false);
				} else {
					nightModeSwitch.setChecked(true);
				}
			}
		});

		touchShutterSwitch = (Switch)findViewById(R.id.switchTouchShutter);
		touchShutterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The row handler below writes the same key before calling setChecked, so a row
				// tap stores the value twice with the same result.
				prefs.put("touchShutter", isChecked);
			}
		});
		linearLayout = (LinearLayout)this.findViewById(R.id.linearLayoutTouchShutter);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the stored value rather than the switch state, then flips both. The
				// touchShutter, vibration and mirror rows all use this pattern.
				boolean on = prefs.get("touchShutter", false);
				prefs.put("touchShutter", !on);
				touchShutterSwitch.setChecked(!on);
			}
		});
		
		vibrationSwitch = (Switch)findViewById(R.id.switchVibration);
		vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.put("vibration", isChecked);
			}
		});
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutVibration);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = prefs.get("vibration", false);
				prefs.put("vibration", !on);
				vibrationSwitch.setChecked(!on);
			}
		});
		
		// Checked once here. It is refreshed only after a permission request returns, so a
		// permission revoked while the screen is open isn't noticed until it is rebuilt.
		hasLocationPermission = checkLocationPermission();
		geoTagSwitch = (Switch)findViewById(R.id.switchGeoTag);
		// Taps go through the row handler, but refreshSettings still drives the switch and fires
		// this listener.
		geoTagSwitch.setClickable(false);
		geoTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Without the permission on API 23 and up, the switch is forced off, false is
				// stored, and the permission is requested. onRequestPermissionsResult then
				// finishes the toggle. Otherwise the stored value follows the switch.
				if(!hasLocationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					geoTagSwitch.setChecked(false);
					prefs.put("geoTag", false);
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
				} else {
					prefs.put("geoTag", isChecked);
				}
			}
		});
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutGeoTag);
		linearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same permission gate as the switch listener. Only with permission, or below API
				// 23, does the tap flip the stored value and the switch.
				if(!hasLocationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					geoTagSwitch.setChecked(false);
					prefs.put("geoTag", false);
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
				} else {
					boolean on = prefs.get("geoTag", false);
					prefs.put("geoTag", !on);
					geoTagSwitch.setChecked(!on);
				}

			}
		});
		
		mirrorSwitch = (Switch)findViewById(R.id.switchMirror);
		mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.put("mirror", isChecked);
			}
		});
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutMirror);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = prefs.get("mirror", false);
				prefs.put("mirror", !on);
				mirrorSwitch.setChecked(!on);		
			}
		});
		
		volumeKeyLabel = (TextView)findViewById(R.id.textViewVolumeKey);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutVolumeKey);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeKeyDialog();
			}
		});

		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutReset);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetDialog();
			}
		});

		// Default folder under the external storage root, used as the reset value and as the label
		// fallback when no path is stored.
		savePath = Environment.getExternalStorageDirectory().getPath() + "/Q Camera";
		savePathLabel = (TextView)findViewById(R.id.textViewSavePath);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutSavePath);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen path appears in the label on return, because onResume calls
				// refreshSettings.
				startActivity(new Intent(SettingsActivity.this, FilePathActivity.class));
			}
		});

		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutRate);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedbackHelper.openPlayStore();
			}
		});

		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutReport);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedbackHelper.sendFeedbackEmail();
			}
		});

		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutShare);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareApp();
			}
		});

		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutPrivacyPolicy);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});

		notificationLabel = (TextView)findViewById(R.id.textViewNotification);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutNotification);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotificationDialog();
			}
		});

		cameraMuteLabel = (TextView)findViewById(R.id.textViewNewLabelCameraMute);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutCameraMute);
		// The row is hidden rather than left without a listener, so it can't be tapped when the
		// locale and purchase rule fail.
		if(showsCameraMute(app)) {
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAppOrStore("com.tallavia.CameraMute");
					// Recorded after openAppOrStore returns, whether or not the start succeeded,
					// because that method swallows its errors. The label disappears on the next
					// refreshSettings.
					prefs.put("versionCodeOpen_com.tallavia.CameraMute", NewLabelTracker.VERSION_CODE);
				}
			});
		} else {
			linearLayout.setVisibility(View.GONE);
		}

		silentVideoLabel = (TextView)findViewById(R.id.textViewNewLabelSilentVideo);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutSilentVideo);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppOrStore("com.tallavia.SilentVideo");
				prefs.put("versionCodeOpen_com.tallavia.SilentVideo", NewLabelTracker.VERSION_CODE);
			}
		});
		
		textScannerLabel = (TextView)findViewById(R.id.textViewNewLabelTextScanner);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTextScanner);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppOrStore("com.tallavia.TextScanner");
				prefs.put("versionCodeOpen_com.tallavia.TextScanner", NewLabelTracker.VERSION_CODE);
			}
		});

		qrCodeReaderLabel = (TextView)findViewById(R.id.textViewNewLabelQrCodeReader);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutQrCodeReader);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppOrStore("com.tallavia.QRcodeReader");
				prefs.put("versionCodeOpen_com.tallavia.QRcodeReader", NewLabelTracker.VERSION_CODE);
			}
		});
		
		artFilterLabel = (TextView)findViewById(R.id.textViewNewLabelArtFilter);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutArtFilter);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppOrStore("com.tallavia.ArtFilter");
				prefs.put("versionCodeOpen_com.tallavia.ArtFilter", NewLabelTracker.VERSION_CODE);
			}
		});

		linkCameraLabel = (TextView)findViewById(R.id.textViewNewLabelLinkCamera);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutLinkCamera);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppOrStore("com.tallavia.LinkCamera");
				prefs.put("versionCodeOpen_com.tallavia.LinkCamera", NewLabelTracker.VERSION_CODE);
			}
		});

		arMeasureLabel = (TextView)findViewById(R.id.textViewNewLabelArMeasure);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayoutArMeasure);
		// The AR measuring row and its divider are hidden together on devices not in
		// supportedDevices, so no stray divider remains.
		if(isSupportedDevice()){
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAppOrStore("com.tallavia.ArMeasure");
					prefs.put("versionCodeOpen_com.tallavia.ArMeasure", NewLabelTracker.VERSION_CODE);
				}
			});
		} else {
			linearLayout.setVisibility(View.GONE);
			findViewById(R.id.imageViewArMeasureDivider).setVisibility(View.GONE);
		}

		// Ads load only for unpurchased installs. Otherwise the ad frame is removed and
		// nativeAdLoader stays null.
		if(!app.isPurchased()) {
			nativeAdLoader = new NativeAdLoader(this, R.id.frameLayoutNativeAd);
			nativeAdLoader.loadAd();
		} else {
			findViewById(R.id.frameLayoutNativeAd).setVisibility(View.GONE);
		}

		feedbackHelper = new RateDialog(this, burstDialog);
		// Done last, after the whole layout exists, so a rate prompt opens on top of a complete
		// screen.
		if(feedbackHelper.shouldShowRateDialog()) {
			feedbackHelper.showRateDialog();
		}
	}
	
	/**
	 * Sends the share text with no target package, so the system offers every app that accepts
	 * plain text.
	 */
	void shareApp() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(intent);
	}
	
	void showAspectDialog() {
		// The list order must match refreshSettings, because the tapped position is stored
		// directly as the "aspect" value: 0 is 16:9, 1 is 3:2, 2 is 4:3 and 3 is 1:1.
		optionDialog = new CustomDialog(this, 1);
		optionDialog.setTitle(R.string.aspect);
		String[] list = {
				getString(R.string.aspect_169),
				getString(R.string.aspect_32),
				getString(R.string.aspect_43),
				getString(R.string.aspect_11)
		};
		optionDialog.setItems(list, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The label is looked up again here, though the field already holds the same view
				// from initViews.
				aspectLabel = (TextView)findViewById(R.id.textViewAspect);
				if(position == 0) {
					aspectLabel.setText(getString(R.string.aspect_169));
				} else if(position == 1) {
					aspectLabel.setText(getString(R.string.aspect_32));
				} else if(position == 2) {
					aspectLabel.setText(getString(R.string.aspect_43));
				} else if(position == 3) {
					aspectLabel.setText(getString(R.string.aspect_11));
				}
				prefs.put("aspect", position);
				optionDialog.dismiss();
			}
		});
		optionDialog.show();
	}
	
	public void showBurstDialog() {
		// A second tap while the dialog is open returns at once instead of stacking another
		// dialog.
		if(burstDialog != null && burstDialog.isShowing()) return;

		View dialogView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.dialog_burst, (ViewGroup)this.findViewById(R.id.burstLayout));
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);
		burstDialog = dialogBuilder.create();
		// The transparent window background leaves only the inflated layout's own drawing visible.
		burstDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		RadioButton radio1 = (RadioButton)dialogView.findViewById(R.id.countRadioButton1);
		RadioButton radio2 = (RadioButton)dialogView.findViewById(R.id.countRadioButton2);
		RadioButton radio3 = (RadioButton)dialogView.findViewById(R.id.countRadioButton3);
		RadioButton radio4 = (RadioButton)dialogView.findViewById(R.id.countRadioButton4);
		// The numbers in the labels are the values each radio button stores: 3, 5, 10 and 20.
		radio1.setText("3 " + getString(R.string.count));
		radio2.setText("5 " + getString(R.string.count));
		radio3.setText("10 " + getString(R.string.count));
		radio4.setText("20 " + getString(R.string.count));
		
		int burstCount = prefs.get("burstCount", 5);
		// A stored count other than these four leaves every button unchecked.
		if(burstCount == 3) radio1.setChecked(true);
		else if(burstCount == 5) radio2.setChecked(true);
		else if(burstCount == 10) radio3.setChecked(true);
		else if(burstCount == 20) radio4.setChecked(true);
		
		// Each listener sets all four check states itself, so only the tapped button stays
		// checked.
		radio1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.put("burstCount", 3);
				radio1.setChecked(true);
				radio2.setChecked(false);
				radio3.setChecked(false);
				radio4.setChecked(false);
			}
		});
		
		radio2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.put("burstCount", 5);
				radio1.setChecked(false);
				radio2.setChecked(true);
				radio3.setChecked(false);
				radio4.setChecked(false);
			}
		});
		
		radio3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.put("burstCount", 10);
				radio1.setChecked(false);
				radio2.setChecked(false);
				radio3.setChecked(true);
				radio4.setChecked(false);
			}
		});
		
		radio4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.put("burstCount", 20);
				radio1.setChecked(false);
				radio2.setChecked(false);
				radio3.setChecked(false);
				radio4.setChecked(true);
			}
		});
		
		final TextView speedText = (TextView)dialogView.findViewById(R.id.speedTextView);
		final SeekBar speedSeekBar = (SeekBar)dialogView.findViewById(R.id.speedSeekBar);

		// The bar is positioned before its listener is attached below, so this initial setProgress
		// doesn't write "burstTime". A stored 0 means maximum speed and puts the thumb at the end.
		int burstTime = prefs.get("burstTime", 100);
		if(burstTime == 0) {
			speedText.setText(getString(R.string.max_speed));
			speedSeekBar.setProgress(speedSeekBar.getMax());
		} else {
			// Converts the interval in milliseconds back to shots per second. For example, 250
			// gives 4 and progress 3, with the label "1/4". 1000 gives 1 and progress 0, with the
			// label "1".
			int sec = 1000 / burstTime;
			if(sec == 1) {
				speedText.setText(getString(R.string.per_count) + " " + sec + " " + getString(R.string.second));
				speedSeekBar.setProgress(sec - 1);
			} else {
				speedText.setText(getString(R.string.per_count) + " 1/" + sec + " " + getString(R.string.second));
				speedSeekBar.setProgress(sec - 1);
			}
		}
		
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The last bar position means no delay between shots, stored as 0.
				if(progress == seekBar.getMax()) {					
					prefs.put("burstTime", 0);
					speedText.setText(getString(R.string.max_speed));		
				} else {
					// Progress p means p+1 shots per second, stored as an interval in
					// milliseconds. For example, progress 2 gives 1000/3 = 333, and 1000/333 gives
					// 3 again when the dialog reopens.
					int sec = progress + 1;
					prefs.put("burstTime", 1000 / sec);
					if(sec == 1) {
						speedText.setText(getString(R.string.per_count) + " " + sec + " " + getString(R.string.second));
					} else {
						speedText.setText(getString(R.string.per_count) + " 1/" + sec + " " + getString(R.string.second));
					}
				}
			}
		});

		Button okButton = (Button)dialogView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				burstDialog.dismiss();
			}
		});

		// Runs however the dialog closes, through OK or otherwise, and rebuilds the burst label in
		// the same format refreshSettings uses.
		burstDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				int burstTime = prefs.get("burstTime", 100);
				int burstCount = prefs.get("burstCount", 5);
				if(burstTime == 0){
					burstLabel.setText(burstCount + " " + getString(R.string.count) + " [" + getString(R.string.max) + "]");
				} else if(burstTime == 1000){
					// An exact 1000 ms interval is shown as a whole second without the "1/"
					// prefix. Every other non-zero interval is shown as a fraction.
					burstLabel.setText(burstCount + " " + getString(R.string.count) + " [" + 1000/burstTime + getString(R.string.sec) + "]");
				} else {
					burstLabel.setText(burstCount + " " + getString(R.string.count) + " [1/" + 1000/burstTime + getString(R.string.sec) + "]");
				}
			}
		});

		burstDialog.show();
	}

	void showNotificationDialog() {
		optionDialog = new CustomDialog(this, 1);
		optionDialog.setTitle(R.string.notification);
		String[] list = {
				getString(R.string.on),
				getString(R.string.priority_only),
				getString(R.string.off)
			};
		optionDialog.setItems(list, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list reads On, Priority only, Off, but the stored values are 1, 2 and 0.
				// refreshSettings reads this same mapping.
				if(position == 0) {
					prefs.put("notification", 1);
					notificationLabel.setText(getString(R.string.on));
				} else if(position == 1) {
					prefs.put("notification", 2);
					notificationLabel.setText(getString(R.string.priority_only));
				} else if(position == 2) {
					prefs.put("notification", 0);
					notificationLabel.setText(getString(R.string.off));
				}
				optionDialog.dismiss();
			}
		});
		optionDialog.show();
	}

	void showResetDialog() {
		// Confirmation before reset. Only the positive button calls resetSettings, and the
		// negative button gets a null listener.
		optionDialog = new CustomDialog(this, 0);
		optionDialog.setTitle(getString(R.string.reset));
		optionDialog.setMessage(getString(R.string.reset_alert));
		optionDialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSettings();
				optionDialog.dismiss();
			}
		});
		optionDialog.setNegativeButton(getString(R.string.cancel), null);
		optionDialog.show();
	}

	void showTimerDialog() {
		optionDialog = new CustomDialog(this, 1);
		String[] list = {
				"3 " + getString(R.string.second),
				"5 " + getString(R.string.second),
				"10 " + getString(R.string.second),
				};
		optionDialog.setItems(list, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The label is looked up again here, though the field already holds the same view.
				timerLabel = (TextView)findViewById(R.id.textViewTimer);
				// A position outside the three items would store the default of 5 seconds.
				int count = 5;
				if(position == 0) {
					count = 3;
				} else if(position == 1) {
					count = 5;
				} else if(position == 2) {
					count = 10;
				}
				timerLabel.setText(count + " " + getString(R.string.second));
				prefs.put("timerCount", count);
				optionDialog.dismiss();
			}
		});
		optionDialog.setTitle(R.string.timer_count);
		optionDialog.show();
	}

	void showVolumeKeyDialog() {
		optionDialog = new CustomDialog(this, 1);
		optionDialog.setTitle(R.string.volumekey);
		String[] list = {
				getString(R.string.shutter),
				getString(R.string.zoom),
				getString(R.string.exposure),
				getString(R.string.none)
		};
		optionDialog.setItems(list, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Here the list position is stored unchanged as the volume key action: 0 shutter,
				// 1 zoom, 2 exposure, 3 none.
				if(position == 0) {
					prefs.put("volumeKey", 0);
					volumeKeyLabel.setText(getString(R.string.shutter));
				} else if(position == 1) {
					prefs.put("volumeKey", 1);
					volumeKeyLabel.setText(getString(R.string.zoom));
				} else if(position == 2) {
					prefs.put("volumeKey", 2);
					volumeKeyLabel.setText(getString(R.string.exposure));
				} else if(position == 3) {
					prefs.put("volumeKey", 3);
					volumeKeyLabel.setText(getString(R.string.none));	
				}
				optionDialog.dismiss();
			}
		});
		optionDialog.show();
	}

	/**
	 * Pushes every stored value into the views built by initViews, using the same defaults as the
	 * dialogs. Unknown stored codes leave a label's old text as it is.
	 */
	void refreshSettings() {
		int burstTime = prefs.get("burstTime", 100);
		int burstCount = prefs.get("burstCount", 5);
		// The same three burst label cases as the dialog's dismiss listener: 0 is maximum speed,
		// 1000 is a whole second, anything else is a fraction.
		if(burstTime == 0){
			burstLabel.setText(burstCount + " " + getString(R.string.count) + " [" + getString(R.string.max) + "]");
		} else if(burstTime == 1000){
			burstLabel.setText(burstCount + " " + getString(R.string.count) + " [" + 1000/burstTime + getString(R.string.sec) + "]");
		} else {
			burstLabel.setText(burstCount + " " + getString(R.string.count) + " [1/" + 1000/burstTime + getString(R.string.sec) + "]");
		}

		int timerCount = prefs.get("timerCount", 5);
		timerLabel.setText(timerCount + " " + getString(R.string.second));

		int aspect = prefs.get("aspect", 0);
		if(aspect == 0) {
			aspectLabel.setText(getString(R.string.aspect_169));
		} else if(aspect == 1){
			aspectLabel.setText(getString(R.string.aspect_32));
		} else if(aspect == 2) {
			aspectLabel.setText(getString(R.string.aspect_43));
		} else if(aspect == 3) {
			aspectLabel.setText(getString(R.string.aspect_11));
		}

		// An absent key falls back to light mode here. setChecked with the stored state re-fires
		// the night listener without changing launchingCamera, because the mode is unchanged.
		int nightMode = prefs.get("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
		AppCompatDelegate.setDefaultNightMode(nightMode);
		getDelegate().setLocalNightMode(nightMode);
		nightModeSwitch.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_YES);

		boolean touchShutter = prefs.get("touchShutter", false);
		touchShutterSwitch.setChecked(touchShutter);

		boolean vibration = prefs.get("vibration", false);
		vibrationSwitch.setChecked(vibration);

		boolean geoTag = prefs.get("geoTag", false);
		// Re-fires the geo-tag listener when the state changes. A stored true without the
		// permission on API 23 and up is cleared, and the permission is requested.
		geoTagSwitch.setChecked(geoTag);

		boolean mirror = prefs.get("mirror", false);
		mirrorSwitch.setChecked(mirror);

		int volumeKey = prefs.get("volumeKey", 0);
		if(volumeKey == 0) {
			volumeKeyLabel.setText(getString(R.string.shutter));
		} else if(volumeKey == 1) {
			volumeKeyLabel.setText(getString(R.string.zoom));
		} else if(volumeKey == 2) {
			volumeKeyLabel.setText(getString(R.string.exposure));
		} else if(volumeKey == 3) {
			volumeKeyLabel.setText(getString(R.string.none));	
		}

		// When no path is stored, the default folder built in initViews is shown.
		savePathLabel.setText(prefs.get("path", savePath));

		int notification = prefs.get("notification", 1);
		if(notification == 1) {
			notificationLabel.setText(getString(R.string.on));
		} else if(notification == 2) {
			notificationLabel.setText(getString(R.string.priority_only));
		} else if(notification == 0) {
			notificationLabel.setText(getString(R.string.off));
		}

		// Reloads before the isNew checks, so version codes written by row taps since the last
		// refresh hide their labels.
		newLabelTracker.load();
		if(newLabelTracker.isNew("PurchaseActivity")) {
			premiumLabel.setVisibility(View.VISIBLE);
		} else {
			premiumLabel.setVisibility(View.GONE);
		}

		// Kept in step with purchase state on every resume, so a purchase made on the purchase
		// screen shows when the user returns.
		premiumSwitch.setChecked(app.isPurchased());
		
		if(newLabelTracker.isNew("com.tallavia.CameraMute")) {
			cameraMuteLabel.setVisibility(View.VISIBLE);
		} else {
			cameraMuteLabel.setVisibility(View.GONE);
		}

		if(newLabelTracker.isNew("com.tallavia.SilentVideo")) {
			silentVideoLabel.setVisibility(View.VISIBLE);
		} else {
			silentVideoLabel.setVisibility(View.GONE);
		}

		if(newLabelTracker.isNew("com.tallavia.TextScanner")) {
			textScannerLabel.setVisibility(View.VISIBLE);
		} else {
			textScannerLabel.setVisibility(View.GONE);
		}

		if(newLabelTracker.isNew("com.tallavia.QRcodeReader")) {
			qrCodeReaderLabel.setVisibility(View.VISIBLE);
		} else {
			qrCodeReaderLabel.setVisibility(View.GONE);
		}
		
		if(newLabelTracker.isNew("com.tallavia.LinkCamera")) {
			linkCameraLabel.setVisibility(View.VISIBLE);
		} else {
			linkCameraLabel.setVisibility(View.GONE);
		}
		
		if(newLabelTracker.isNew("com.tallavia.ArtFilter")) {
			artFilterLabel.setVisibility(View.VISIBLE);
		} else {
			artFilterLabel.setVisibility(View.GONE);
		}

		// The label is still computed when the row is hidden on unsupported devices, with no
		// visible effect.
		if(newLabelTracker.isNew("com.tallavia.ArMeasure")) {
			arMeasureLabel.setVisibility(View.VISIBLE);
		} else {
			arMeasureLabel.setVisibility(View.GONE);
		}
	}
}
