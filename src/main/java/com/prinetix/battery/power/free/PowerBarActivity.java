/*
 * Shows and saves the settings of a battery bar overlay run by PowerBarService, committing each
 * choice to MyApplication.preferences as soon as the user makes it. onCreate binds every control,
 * restores its state from preferences, checks the overlay permission and starts the service when
 * it is allowed and not already running. onActivityResult repeats that check when the user returns
 * from the permission screen. The appBarEnabled field, set by those two checks, gates onClick, the
 * seek bar callbacks and the on/off switch: while it is false they only shake the permission row.
 * Color rows open showColorPicker, which stores the chosen color and repaints that row's oval
 * preview.
 */
package com.prinetix.battery.power.free;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.name.pac.Fin;

public class PowerBarActivity extends Activity implements OnClickListener, SeekBar.OnSeekBarChangeListener {
	private RadioButton topRadio, bottomRadio, fillRadio, leftRadio, centerRadio, rightRadio;
	private CheckBox systemOverlayCheck, showBatteryLevelCheck, showEmptyBarCheck;
	private LinearLayout permissionsView;
	private SwitchView appToggle;
	private SeekBar thicknessSeekBar, transparencySeekBar, emptyBarTransparencySeekBar, textXPositionSeekBar;
	private Spinner textPositionSpinner, animationSpinner;
	private LinearLayout textPositionView, transEmptyBarView, textXPositionView;
	private RelativeLayout emptyBarColorView, showBatteryLevelView, textColorView, showEmptyBarView;
	private RelativeLayout waveColorView, waveColor2View, animImageColorView, animImageView;
	private ImageView animImageColorPreview, animImagePreview, emptyBarColorPreview, batteryLevelColorPreview;
	private ImageView waveColorPreview, waveColor2Preview, barSegmentPreview;
	private ImageView decreaseThicknessView, increaseThicknessView, decreaseTransView, increaseTransView;
	private ImageView decreaseEmptyBarTransView, increaseEmptyBarTransView, decreaseTextXView, increaseTextXView;
	private LinearLayout colorSegmentView;
	/**
	 * Color currently chosen in the open picker dialog; showColorPicker seeds it with the stored
	 * color, so pressing OK without moving the slider saves that same value again.
	 */
	int pickedColor;
	/**
	 * Image grid dialog from the latest viewAnimImage click; the grid's item listener dismisses it
	 * after saving the choice.
	 */
	private AlertDialog animImageDialog = null;
	/**
	 * Drawable ids of the image choices, filled in onCreate; "AnimImageIndex" stores a position in
	 * this array, so reordering it changes which image existing settings point to.
	 */
	private int[] animImageResIds;
	/**
	 * Spinner position of the wave animation; selecting it shows the two wave color rows instead
	 * of the image rows.
	 */
	private int waveAnimIndex = 12;
	private int pendingProgress = 0;
	/**
	 * True once the overlay may be drawn: the permission is granted, or the API level is below 23
	 * where there is no runtime grant. Set in onCreate and onActivityResult.
	 */
	private boolean appBarEnabled = false;

	/**
	 * Runs when the overlay permission screen opened from onClick returns; requestCode and
	 * resultCode are not checked, so any return re-tests the permission itself, updates
	 * appBarEnabled and the permission row, starts the service if allowed and not running, then
	 * stores the flag and syncs the switch from it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Settings.canDrawOverlays exists from API 23; on older versions the overlay is granted at
		// install, so the else branch treats it as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				permissionsView.setVisibility(View.VISIBLE);
				// The checkbox only launches the permission screen, so it is unchecked here to
				// match a denied result.
				systemOverlayCheck.setChecked(false);
				appBarEnabled = false;
			} else {
				appBarEnabled = true;
				permissionsView.setVisibility(View.GONE);
				// Starting only when the service is not running avoids another onStartCommand on
				// an instance that is already up.
				if (!isServiceRunning(PowerBarService.class)) {
					getApplicationContext().startService(new Intent(getApplicationContext(), PowerBarService.class));
				}
			}
		} else {
			appBarEnabled = true;
			permissionsView.setVisibility(View.GONE);
			if (!isServiceRunning(PowerBarService.class)) {
				getApplicationContext().startService(new Intent(getApplicationContext(), PowerBarService.class));
			}
		}
		// The flag is committed first and then read back, so the switch shows the value just
		// stored.
		MyApplication.preferences.edit().putBoolean("isAppBarEnable", appBarEnabled).commit();
		if (MyApplication
				.preferences.getBoolean("isAppBarEnable", true)) {
			appToggle.setChecked(true);
		} else {
			appToggle.setChecked(false);
		}
	}

	/**
	 * One handler for every clickable row, checkbox, radio button and step button, dispatched on
	 * view id; each branch that changes a setting commits it at once, and commit() writes
	 * synchronously.
	 */
	public void onClick(View view) {
		int id = view.getId();
		// Without the overlay permission only the permission controls react; the rest shakes the permission view
		if (id != R.id.viewSystemOverlay && id != R.id.chkSystemOverlay && !appBarEnabled) {
			// The keyframes swing the row 25 px each way, then settle through 15 and 6 px back to
			// 0 over two seconds.
			ObjectAnimator.ofFloat(permissionsView, "translationX",
					new float[] { 0.0F, 25.0F, -25.0F, 25.0F, -25.0F, 15.0F, -15.0F, 6.0F, -6.0F, 0.0F })
					.setDuration(2000L).start();
			return;
		}
		switch (id) {
		case R.id.viewSystemOverlay:
		case R.id.chkSystemOverlay:
			// Opens the system page for this package's overlay permission; the result returns
			// through onActivityResult with request code 1234.
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
			return;
		// A checkbox has already flipped itself when its click arrives, so its new state is saved
		// and the text color, position and X offset rows follow it.
		case R.id.chkShowBatteryLevelText:
			MyApplication.preferences.edit().putBoolean("isShowBatteryLvl", showBatteryLevelCheck.isChecked()).commit();
			if (showBatteryLevelCheck.isChecked()) {
				textColorView.setVisibility(View.VISIBLE);
				textPositionView.setVisibility(View.VISIBLE);
				textXPositionView.setVisibility(View.VISIBLE);
				// Repaints the text color oval from the stored color as the row reappears.
				setOvalColor(batteryLevelColorPreview, MyApplication.preferences.getInt("BatteryTextColor", Color.WHITE));
			} else {
				textXPositionView.setVisibility(View.GONE);
				textPositionView.setVisibility(View.GONE);
				textColorView.setVisibility(View.GONE);
			}
			return;
		case R.id.chkShowEmptyBar:
			MyApplication.preferences.edit().putBoolean("isShowEmptyBar", showEmptyBarCheck.isChecked()).commit();
			if (showEmptyBarCheck.isChecked()) {
				transEmptyBarView.setVisibility(View.VISIBLE);
				emptyBarColorView.setVisibility(View.VISIBLE);
			} else {
				transEmptyBarView.setVisibility(View.GONE);
				emptyBarColorView.setVisibility(View.GONE);
			}
			return;
		// SeekBar.setProgress clamps to 0..max, so reading getProgress back stores the clamped
		// value; at progress 0 a decrease stores 0 again.
		case R.id.imgDecrease:
			thicknessSeekBar.setProgress(thicknessSeekBar.getProgress() - 1);
			MyApplication.preferences.edit().putInt("barThickNess", thicknessSeekBar.getProgress()).commit();
			return;
		// Plus one, clamped at the thickness maximum, which onCreate sets to the status bar
		// height.
		case R.id.imgIncrease:
			thicknessSeekBar.setProgress(thicknessSeekBar.getProgress() + 1);
			MyApplication.preferences.edit().putInt("barThickNess", thicknessSeekBar.getProgress()).commit();
			return;
		case R.id.imgDecreaseTrans:
			transparencySeekBar.setProgress(transparencySeekBar.getProgress() - 1);
			MyApplication.preferences.edit().putInt("barTransparency", transparencySeekBar.getProgress()).commit();
			return;
		case R.id.imgIncreaseTrans:
			transparencySeekBar.setProgress(transparencySeekBar.getProgress() + 1);
			MyApplication.preferences.edit().putInt("barTransparency", transparencySeekBar.getProgress()).commit();
			return;
		case R.id.imgDecreaseTransEmptyBar:
			emptyBarTransparencySeekBar.setProgress(emptyBarTransparencySeekBar.getProgress() - 1);
			MyApplication
					.preferences.edit().putInt("EmptyBarTransparency", emptyBarTransparencySeekBar.getProgress()).commit();
			return;
		case R.id.imgIncreaseTransEmptyBar:
			emptyBarTransparencySeekBar.setProgress(emptyBarTransparencySeekBar.getProgress() + 1);
			MyApplication
					.preferences.edit().putInt("EmptyBarTransparency", emptyBarTransparencySeekBar.getProgress()).commit();
			return;
		// The text X buttons step by 3 within the 0..300 range set in onCreate; 10 becomes 7, and
		// 1 becomes 0 after clamping.
		case R.id.imgDecreaseTextXPosition:
			textXPositionSeekBar.setProgress(textXPositionSeekBar.getProgress() - 3);
			MyApplication.preferences.edit().putInt("TEXT_X_MARGIN", textXPositionSeekBar.getProgress()).commit();
			return;
		case R.id.imgIncreaseTextXPosition:
			textXPositionSeekBar.setProgress(textXPositionSeekBar.getProgress() + 3);
			MyApplication.preferences.edit().putInt("TEXT_X_MARGIN", textXPositionSeekBar.getProgress()).commit();
			return;
		// Segment colors are edited in their own activity; onResume rebuilds the preview when the
		// user comes back.
		case R.id.viewColorSegment:
			startActivity(new Intent(this, ColorSegmentsActivity.class));
			return;
		case R.id.viewTextColor:
			showColorPicker("BatteryTextColor", MyApplication.preferences.getInt("BatteryTextColor", Color.WHITE));
			return;
		case R.id.viewAnimImageColor:
			showColorPicker("AnimImageColor", MyApplication.preferences.getInt("AnimImageColor", Color.WHITE));
			return;
		// The row and its oval preview open the same picker; the fallback is the accent color,
		// matching the default onCreate paints.
		case R.id.viewEmptyBarColor:
		case R.id.imgEmptyBarColorPreview:
			showColorPicker("EmptyBarColor", MyApplication.preferences.getInt("EmptyBarColor",
					getResources().getColor(R.color.colorAccent)));
			return;
		// A click on the row, not the box, must flip the checkbox by hand before saving, then
		// applies the same visibility rule as the checkbox branch.
		case R.id.viewShowBatteryLevelText:
			showBatteryLevelCheck.setChecked(!showBatteryLevelCheck.isChecked());
			MyApplication.preferences.edit().putBoolean("isShowBatteryLvl", showBatteryLevelCheck.isChecked()).commit();
			if (showBatteryLevelCheck.isChecked()) {
				textColorView.setVisibility(View.VISIBLE);
				textPositionView.setVisibility(View.VISIBLE);
				textXPositionView.setVisibility(View.VISIBLE);
				setOvalColor(batteryLevelColorPreview, MyApplication.preferences.getInt("BatteryTextColor", Color.WHITE));
			} else {
				textColorView.setVisibility(View.GONE);
				textPositionView.setVisibility(View.GONE);
				textXPositionView.setVisibility(View.GONE);
			}
			return;
		// Builds a four-column grid of the images; picking a cell stores its position as
		// "AnimImageIndex", shows that image in the preview and closes the dialog.
		case R.id.viewAnimImage:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			GridView grid = new GridView(this);
			grid.setAdapter(new AnimImageAdapter(this, animImageResIds));
			grid.setNumColumns(4);
			grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			grid.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
					MyApplication.preferences.edit().putInt("AnimImageIndex", position).commit();
					animImagePreview.setImageResource(animImageResIds[position]);
					// animImageDialog is assigned before show, so it is set by the time a cell can
					// be clicked.
					animImageDialog.dismiss();
				}
			});
			builder.setView(grid);
			animImageDialog = builder.create();
			animImageDialog.show();
			return;
		// Same pattern as the battery level row: flip the box, save it, then show or hide the
		// empty bar transparency and color rows.
		case R.id.viewShowEmptyBar:
			showEmptyBarCheck.setChecked(!showEmptyBarCheck.isChecked());
			MyApplication.preferences.edit().putBoolean("isShowEmptyBar", showEmptyBarCheck.isChecked()).commit();
			if (showEmptyBarCheck.isChecked()) {
				transEmptyBarView.setVisibility(View.VISIBLE);
				emptyBarColorView.setVisibility(View.VISIBLE);
			} else {
				transEmptyBarView.setVisibility(View.GONE);
				emptyBarColorView.setVisibility(View.GONE);
			}
			return;
		case R.id.viewWaveColor2:
			showColorPicker("waveColor2", MyApplication.preferences.getInt("waveColor2",
					getResources().getColor(R.color.waveColor2Default)));
			return;
		case R.id.viewWaveColor:
			showColorPicker("waveColor", MyApplication.preferences.getInt("waveColor",
					getResources().getColor(R.color.waveColorDefault)));
			return;
		// Bar type codes are 0 top, 1 bottom, 2 fill; the other two buttons are cleared by hand so
		// only one stays checked.
		case R.id.radioTop:
			MyApplication
					.preferences.edit().putInt("barType", 0).commit();
			bottomRadio.setChecked(false);
			fillRadio.setChecked(false);
			return;
		case R.id.radioBottom:
			MyApplication
					.preferences.edit().putInt("barType", 1).commit();
			topRadio.setChecked(false);
			fillRadio.setChecked(false);
			return;
		case R.id.radioFill:
			MyApplication
					.preferences.edit().putInt("barType", 2).commit();
			topRadio.setChecked(false);
			bottomRadio.setChecked(false);
			return;
		// Alignment codes are 0 left, 1 center, 2 right, cleared the same way as the bar type
		// buttons.
		case R.id.radioLeft:
			MyApplication.preferences.edit().putInt("barAlignment", 0).commit();
			centerRadio.setChecked(false);
			rightRadio.setChecked(false);
			return;
		case R.id.radioCenter:
			MyApplication.preferences.edit().putInt("barAlignment", 1).commit();
			leftRadio.setChecked(false);
			rightRadio.setChecked(false);
			return;
		case R.id.radioRight:
			MyApplication.preferences.edit().putInt("barAlignment", 2).commit();
			leftRadio.setChecked(false);
			centerRadio.setChecked(false);
			return;
		// Views with no case, such as the permissions container, only shake it while the bar is
		// off and do nothing once it is on.
		default:
			break;
		}
	}

	/**
	 * Order matters here: permissionsView is found before the permission check that sets
	 * appBarEnabled, and that flag is set before the delayed shake and the switch listener read
	 * it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fin.bit(this);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.powerbar_activity);
		textXPositionView = findViewById(R.id.viewTextXPosition);
		textXPositionSeekBar = findViewById(R.id.seekbarTextXPosition);
		// Text X offset runs 0..300 with a default of 10.
		textXPositionSeekBar.setMax(300);
		textXPositionSeekBar.setProgress(MyApplication.preferences.getInt("TEXT_X_MARGIN", 10));
		textXPositionSeekBar.setOnSeekBarChangeListener(this);
		textPositionView = findViewById(R.id.viewTextPosition);
		textPositionSpinner = findViewById(R.id.ddlTextPosition);
		showBatteryLevelView = findViewById(R.id.viewShowBatteryLevelText);
		showBatteryLevelView.setOnClickListener(this);
		showBatteryLevelCheck = findViewById(R.id.chkShowBatteryLevelText);
		showBatteryLevelCheck.setOnClickListener(this);
		textColorView = findViewById(R.id.viewTextColor);
		textColorView.setOnClickListener(this);
		batteryLevelColorPreview = findViewById(R.id.imgBatteryLevelColorPreview);
		setOvalColor(batteryLevelColorPreview, MyApplication.preferences.getInt("BatteryTextColor", Color.WHITE));
		// The battery level text rows start hidden unless "isShowBatteryLvl" was saved as true.
		showBatteryLevelCheck.setChecked(MyApplication
				.preferences.getBoolean("isShowBatteryLvl", false));
		if (showBatteryLevelCheck.isChecked()) {
			textXPositionView.setVisibility(View.VISIBLE);
			textPositionView.setVisibility(View.VISIBLE);
			textColorView.setVisibility(View.VISIBLE);
			setOvalColor(batteryLevelColorPreview, MyApplication
					.preferences.getInt("BatteryTextColor", Color.WHITE));
		} else {
			textXPositionView.setVisibility(View.GONE);
			textPositionView.setVisibility(View.GONE);
			textColorView.setVisibility(View.GONE);
		}
		// Twenty image choices, so stored positions run 0..19.
		animImageResIds = new int[] { R.drawable.icn_anim_1, R.drawable.icn_anim_2, R.drawable.icn_anim_3,
				R.drawable.icn_anim_4, R.drawable.icn_anim_5, R.drawable.icn_anim_6, R.drawable.icn_anim_7,
				R.drawable.icn_anim_8, R.drawable.icn_anim_9, R.drawable.icn_anim_10, R.drawable.icn_anim_11,
				R.drawable.icn_anim_12, R.drawable.icn_anim_13, R.drawable.icn_anim_14, R.drawable.icn_anim_15,
				R.drawable.icn_anim_16, R.drawable.icn_anim_17, R.drawable.icn_anim_18, R.drawable.icn_anim_19,
				R.drawable.icn_anim_20 };
		animImageColorView = findViewById(R.id.viewAnimImageColor);
		animImageColorView.setOnClickListener(this);
		animImageColorPreview = findViewById(R.id.imgAnimImgColorPreview);
		setOvalColor(animImageColorPreview, MyApplication
				.preferences.getInt("AnimImageColor", Color.WHITE));
		animImageView = findViewById(R.id.viewAnimImage);
		animImageView.setOnClickListener(this);
		animImagePreview = findViewById(R.id.imgAnimImagePreview);
		// The stored index picks the preview image, and MULTIPLY tints it with the chosen image
		// color, the same tint the picker applies later.
		animImagePreview.setImageResource(animImageResIds[MyApplication
				.preferences.getInt("AnimImageIndex", 0)]);
		animImagePreview.setColorFilter(MyApplication
				.preferences.getInt("AnimImageColor", Color.WHITE), Mode.MULTIPLY);
		transEmptyBarView = findViewById(R.id.viewTransEmptyBar);
		emptyBarColorView = findViewById(R.id.viewEmptyBarColor);
		emptyBarColorView.setOnClickListener(this);
		emptyBarColorPreview = findViewById(R.id.imgEmptyBarColorPreview);
		emptyBarColorPreview.setOnClickListener(this);
		showEmptyBarView = findViewById(R.id.viewShowEmptyBar);
		showEmptyBarView.setOnClickListener(this);
		showEmptyBarCheck = findViewById(R.id.chkShowEmptyBar);
		showEmptyBarCheck.setOnClickListener(this);
		// The empty bar rows default to shown, since "isShowEmptyBar" falls back to true.
		showEmptyBarCheck.setChecked(MyApplication
				.preferences.getBoolean("isShowEmptyBar", true));
		if (showEmptyBarCheck.isChecked()) {
			transEmptyBarView.setVisibility(View.VISIBLE);
			emptyBarColorView.setVisibility(View.VISIBLE);
			setOvalColor(emptyBarColorPreview, MyApplication
					.preferences.getInt("EmptyBarColor", getResources().getColor(R.color.colorAccent)));
		} else {
			transEmptyBarView.setVisibility(View.GONE);
			emptyBarColorView.setVisibility(View.GONE);
		}
		waveColorView = findViewById(R.id.viewWaveColor);
		waveColorView.setOnClickListener(this);
		waveColor2View = findViewById(R.id.viewWaveColor2);
		waveColor2View.setOnClickListener(this);
		waveColorPreview = findViewById(R.id.imgWaveColorPreview);
		waveColor2Preview = findViewById(R.id.imgWaveColorPreview2);
		// The switch is restored before its listener is attached further down, defaulting to off.
		appToggle = findViewById(R.id.imgAppToggle);
		if (MyApplication
				.preferences.getBoolean("isAppBarEnable", false)) {
			appToggle.setChecked(true);
		} else {
			appToggle.setChecked(false);
		}
		permissionsView = findViewById(R.id.viewPermissions);
		permissionsView.setOnClickListener(this);
		// Same permission logic as onActivityResult, except a denial also commits false to
		// "isAppBarEnable", so a revoked permission clears a stored true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				permissionsView.setVisibility(View.VISIBLE);
				appBarEnabled = false;
				MyApplication
						.preferences.edit().putBoolean("isAppBarEnable", false).commit();
			} else {
				appBarEnabled = true;
				permissionsView.setVisibility(View.GONE);
				if (!isServiceRunning(PowerBarService.class)) {
					MyApplication.context.startService(new Intent(MyApplication.context, PowerBarService.class));
				}
			}
		} else {
			appBarEnabled = true;
			permissionsView.setVisibility(View.GONE);
			if (!isServiceRunning(PowerBarService.class)) {
				MyApplication.context.startService(new Intent(MyApplication.context, PowerBarService.class));
			}
		}
		systemOverlayCheck = findViewById(R.id.chkSystemOverlay);
		systemOverlayCheck.setOnClickListener(this);
		topRadio = findViewById(R.id.radioTop);
		topRadio.setOnClickListener(this);
		bottomRadio = findViewById(R.id.radioBottom);
		bottomRadio.setOnClickListener(this);
		fillRadio = findViewById(R.id.radioFill);
		fillRadio.setOnClickListener(this);
		leftRadio = findViewById(R.id.radioLeft);
		leftRadio.setOnClickListener(this);
		centerRadio = findViewById(R.id.radioCenter);
		centerRadio.setOnClickListener(this);
		rightRadio = findViewById(R.id.radioRight);
		rightRadio.setOnClickListener(this);
		// Restores the bar type buttons; a stored value outside 0..2 leaves all three unchecked.
		switch (MyApplication
				.preferences.getInt("barType", 0)) {
		case 0:
			topRadio.setChecked(true);
			bottomRadio.setChecked(false);
			fillRadio.setChecked(false);
			break;
		case 1:
			topRadio.setChecked(false);
			bottomRadio.setChecked(true);
			fillRadio.setChecked(false);
			break;
		case 2:
			topRadio.setChecked(false);
			bottomRadio.setChecked(false);
			fillRadio.setChecked(true);
			break;
		default:
			break;
		}
		// Restores alignment the same way; values outside 0..2 leave no button checked.
		switch (MyApplication
				.preferences.getInt("barAlignment", 0)) {
		case 0:
			leftRadio.setChecked(true);
			centerRadio.setChecked(false);
			rightRadio.setChecked(false);
			break;
		case 1:
			leftRadio.setChecked(false);
			centerRadio.setChecked(true);
			rightRadio.setChecked(false);
			break;
		case 2:
			leftRadio.setChecked(false);
			centerRadio.setChecked(false);
			rightRadio.setChecked(true);
			break;
		default:
			break;
		}
		thicknessSeekBar = findViewById(R.id.seekbarThickNess);
		// Thickness can reach at most the status bar height in pixels; the default progress is 5.
		thicknessSeekBar.setMax(getStatusBarHeight());
		thicknessSeekBar.setProgress(MyApplication
				.preferences.getInt("barThickNess", 5));
		thicknessSeekBar.setOnSeekBarChangeListener(this);
		transparencySeekBar = findViewById(R.id.seekbarTransparency);
		// Both transparency bars run 0..100, defaulting to 100 for the bar and 50 for the empty
		// bar.
		transparencySeekBar.setMax(100);
		transparencySeekBar.setProgress(MyApplication
				.preferences.getInt("barTransparency", 100));
		transparencySeekBar.setOnSeekBarChangeListener(this);
		emptyBarTransparencySeekBar = findViewById(R.id.seekbarTransparencyEmptyBar);
		emptyBarTransparencySeekBar.setMax(100);
		emptyBarTransparencySeekBar.setProgress(MyApplication
				.preferences.getInt("EmptyBarTransparency", 50));
		emptyBarTransparencySeekBar.setOnSeekBarChangeListener(this);
		// Without the permission, the permission row shakes two seconds after the screen opens to
		// draw attention to it.
		if (!appBarEnabled) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					ObjectAnimator.ofFloat(permissionsView, "translationX",
							new float[] { 0.0F, 25.0F, -25.0F, 25.0F, -25.0F, 15.0F, -15.0F, 6.0F, -6.0F, 0.0F })
							.setDuration(2000L).start();
				}
			}, 2000L);
		}
		// Turning off stores false and stops the service; turning on without permission shakes the
		// row, stores false and flips the switch back; turning on with permission stores true and
		// restarts the service.
		appToggle.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchView toggle, boolean isChecked) {
				if (!isChecked) {
					MyApplication
							.preferences.edit().putBoolean("isAppBarEnable", false).commit();
					MyApplication.context.stopService(new Intent(MyApplication.context, PowerBarService.class));
				} else if (!appBarEnabled) {
					ObjectAnimator.ofFloat(permissionsView, "translationX",
							new float[] { 0.0F, 25.0F, -25.0F, 25.0F, -25.0F, 15.0F, -15.0F, 6.0F, -6.0F, 0.0F })
							.setDuration(2000L).start();
					MyApplication
							.preferences.edit().putBoolean("isAppBarEnable", false).commit();
					appToggle.setChecked(false);
				} else {
					// Stopping before starting makes the service start fresh even if it was
					// already running.
					MyApplication.context.stopService(new Intent(MyApplication.context, PowerBarService.class));
					MyApplication.preferences.edit().putBoolean("isAppBarEnable", isChecked).commit();
					MyApplication.context.startService(new Intent(MyApplication.context, PowerBarService.class));
				}
			}
		});
		textPositionSpinner = findViewById(R.id.ddlTextPosition);
		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this,
				R.array.arrayTextPosition, android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textPositionSpinner.setAdapter(spinnerArrayAdapter);
		// The default text position is index 1, the second entry of arrayTextPosition.
		textPositionSpinner.setSelection(MyApplication
				.preferences.getInt("BatteryTextPositionIndex", 1));
		textPositionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				MyApplication
						.preferences.edit().putInt("BatteryTextPositionIndex", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		animationSpinner = findViewById(R.id.ddlAnimation);
		ArrayAdapter<CharSequence> animSpinnerArrayAdapter = ArrayAdapter.createFromResource(this,
				R.array.arrayAnimation, android.R.layout.simple_spinner_item);
		animSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		animationSpinner.setAdapter(animSpinnerArrayAdapter);
		animationSpinner.setSelection(MyApplication
				.preferences.getInt("chargingAnimIndex", 0));
		// Each selection stores its position and decides which extra rows apply: the wave index
		// shows the two wave color rows, positions 9, 11 and 13 show neither group, and every
		// other position shows the image and image color rows.
		animationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int animIndex, long id) {
				MyApplication
						.preferences.edit().putInt("chargingAnimIndex", animIndex).commit();
				if (animIndex == waveAnimIndex) {
					waveColorView.setVisibility(View.VISIBLE);
					waveColor2View.setVisibility(View.VISIBLE);
					animImageView.setVisibility(View.GONE);
					animImageColorView.setVisibility(View.GONE);
				} else if ((animIndex == 9) || (animIndex == 11) || (animIndex == 13)) {
					waveColorView.setVisibility(View.GONE);
					waveColor2View.setVisibility(View.GONE);
					animImageView.setVisibility(View.GONE);
					animImageColorView.setVisibility(View.GONE);
				} else {
					animImageView.setVisibility(View.VISIBLE);
					animImageColorView.setVisibility(View.VISIBLE);
					waveColorView.setVisibility(View.GONE);
					waveColor2View.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Applies the same visibility rule at startup from the stored index.
		int animIndex = MyApplication
				.preferences.getInt("chargingAnimIndex", 0);
		if (animIndex == waveAnimIndex) {
			waveColorView.setVisibility(View.VISIBLE);
			waveColor2View.setVisibility(View.VISIBLE);
			animImageView.setVisibility(View.GONE);
			animImageColorView.setVisibility(View.GONE);
		} else if ((animIndex == 9) || (animIndex == 11) || (animIndex == 13)) {
			waveColorView.setVisibility(View.GONE);
			waveColor2View.setVisibility(View.GONE);
			animImageView.setVisibility(View.GONE);
			animImageColorView.setVisibility(View.GONE);
		} else {
			animImageView.setVisibility(View.VISIBLE);
			animImageColorView.setVisibility(View.VISIBLE);
			waveColorView.setVisibility(View.GONE);
			waveColor2View.setVisibility(View.GONE);
		}
		// Paints both wave previews from stored colors, falling back to the same defaults the
		// pickers use.
		setOvalColor(waveColorPreview, MyApplication
				.preferences.getInt("waveColor", getResources().getColor(R.color.waveColorDefault)));
		setOvalColor(waveColor2Preview, MyApplication
				.preferences.getInt("waveColor2", getResources().getColor(R.color.waveColor2Default)));
		decreaseTextXView = findViewById(R.id.imgDecreaseTextXPosition);
		decreaseTextXView.setOnClickListener(this);
		increaseTextXView = findViewById(R.id.imgIncreaseTextXPosition);
		increaseTextXView.setOnClickListener(this);
		increaseThicknessView = findViewById(R.id.imgIncrease);
		increaseThicknessView.setOnClickListener(this);
		decreaseThicknessView = findViewById(R.id.imgDecrease);
		decreaseThicknessView.setOnClickListener(this);
		increaseTransView = findViewById(R.id.imgIncreaseTrans);
		increaseTransView.setOnClickListener(this);
		decreaseTransView = findViewById(R.id.imgDecreaseTrans);
		decreaseTransView.setOnClickListener(this);
		increaseEmptyBarTransView = findViewById(R.id.imgIncreaseTransEmptyBar);
		increaseEmptyBarTransView.setOnClickListener(this);
		decreaseEmptyBarTransView = findViewById(R.id.imgDecreaseTransEmptyBar);
		decreaseEmptyBarTransView.setOnClickListener(this);
		colorSegmentView = findViewById(R.id.viewColorSegment);
		colorSegmentView.setOnClickListener(this);
		barSegmentPreview = findViewById(R.id.imgBarSegmentPreview);
		// Draws the segment preview from SegmentBars; onResume rebuilds it after
		// ColorSegmentsActivity.
		barSegmentPreview.setBackgroundDrawable(SegmentBars.buildSegments(getResources()));
		RatingPrompter.prompt(this);
	}

	/**
	 * Looks up the platform dimen "status_bar_height" by name; getIdentifier returns 0 when it is
	 * absent, and then the method returns 0, which gives the thickness bar a max of 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = MyApplication.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = MyApplication.context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Replaces the preview image with a new filled oval in the given color; the 100 by 100
	 * intrinsic size only matters when the ImageView sizes itself from its drawable.
	 */
	private void setOvalColor(ImageView view, int color) {
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.setIntrinsicHeight(100);
		oval.setIntrinsicWidth(100);
		oval.getPaint().setColor(color);
		view.setImageDrawable(oval);
	}

	/**
	 * Matches class names against ActivityManager.getRunningServices, where Integer.MAX_VALUE asks
	 * for every entry; from API 26 the list holds only the caller's own services, which still
	 * covers PowerBarService.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a dialog whose slider starts at the current color; each move updates pickedColor and
	 * only OK saves it. source is both the preference key and the choice of preview to repaint;
	 * matching ignores case, and an unknown source, or closing without OK, saves nothing.
	 */
	private void showColorPicker(final String source, int defaultColorToSet) {
		pickedColor = defaultColorToSet;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View colorDialogView = getLayoutInflater().inflate(R.layout.color_dialog_layout, null);
		builder.setView(colorDialogView);
		ColorSeekBar colorSeekBar = colorDialogView.findViewById(R.id.colorSlider);
		// The slider is preset before its listener is attached, so pickedColor stays the seeded
		// value until the user moves it.
		colorSeekBar.setColor(defaultColorToSet);
		colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
			@Override
			public void onColorChange(int colorPosition, int alphaPosition, int color) {
				pickedColor = color;
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (source.equalsIgnoreCase("waveColor")) {
					MyApplication
							.preferences.edit().putInt("waveColor", pickedColor).commit();
					setOvalColor(waveColorPreview, pickedColor);
				} else if (source.equalsIgnoreCase("waveColor2")) {
					MyApplication
							.preferences.edit().putInt("waveColor2", pickedColor).commit();
					setOvalColor(waveColor2Preview, pickedColor);
				} else if (source.equalsIgnoreCase("EmptyBarColor")) {
					MyApplication
							.preferences.edit().putInt("EmptyBarColor", pickedColor).commit();
					setOvalColor(emptyBarColorPreview, pickedColor);
				} else if (source.equalsIgnoreCase("AnimImageColor")) {
					MyApplication
							.preferences.edit().putInt("AnimImageColor", pickedColor).commit();
					setOvalColor(animImageColorPreview, pickedColor);
					// The image preview gets the same MULTIPLY tint, so it matches what onCreate
					// shows.
					animImagePreview.setColorFilter(pickedColor, Mode.MULTIPLY);
				} else if (source.equalsIgnoreCase("BatteryTextColor")) {
					MyApplication
							.preferences.edit().putInt("BatteryTextColor", pickedColor).commit();
					setOvalColor(batteryLevelColorPreview, pickedColor);
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Only drags by the user reach pendingProgress; the plus and minus buttons call setProgress,
	 * which arrives here with fromUser false and saves its own value in onClick. One field serves
	 * all four bars: onStartTrackingTouch sets it to the touched bar's progress, so a tap that
	 * leaves the bar unchanged saves that bar's own value.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (!appBarEnabled) {
				// A drag while the bar is off starts a shake on each progress step and records
				// nothing.
				ObjectAnimator.ofFloat(permissionsView, "translationX",
						new float[] { 0.0F, 25.0F, -25.0F, 25.0F, -25.0F, 15.0F, -15.0F, 6.0F, -6.0F, 0.0F }).setDuration(2000L)
						.start();
			} else {
				pendingProgress = progress;
			}
		}
	}

	/**
	 * Rebuilds the segment preview so colors changed in ColorSegmentsActivity show on return.
	 */
	protected void onResume() {
		barSegmentPreview.setBackgroundDrawable(SegmentBars.buildSegments(getResources()));
		super.onResume();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		pendingProgress = seekBar.getProgress();
	}

	/**
	 * Saves the last dragged value under the key that matches the bar being released. Writing once
	 * per drag, rather than on every progress step, keeps preference commits to one per gesture.
	 * While the bar is off the drag only shook the permission view, so nothing is saved.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!appBarEnabled) {
			return;
		}
		// Bars with an id not listed here fall through and save nothing.
		switch (seekBar.getId()) {
		case R.id.seekbarThickNess:
			MyApplication
					.preferences.edit().putInt("barThickNess", pendingProgress).commit();
			break;
		case R.id.seekbarTransparency:
			MyApplication
					.preferences.edit().putInt("barTransparency", pendingProgress).commit();
			break;
		case R.id.seekbarTransparencyEmptyBar:
			MyApplication
					.preferences.edit().putInt("EmptyBarTransparency", pendingProgress).commit();
			break;
		case R.id.seekbarTextXPosition:
			MyApplication.preferences.edit().putInt("TEXT_X_MARGIN", pendingProgress).commit();
			break;
		}
	}
}
