/*
 * Lets the user set the relative widths and colors of five bar segments and choose between segment
 * and full-bar display, saving each choice to the shared preferences held by MyApplication. Each
 * segment is a ScrollableNumberPicker whose value, from 5 to 100, is also its layout weight, so
 * the pickers themselves form the bar. onCreate loads the stored widths, colors and type, then
 * attaches listeners; a width change moves the same amount to or from a neighbouring segment so
 * their sum stays fixed, and clicking a segment opens a color slider dialog. Reset deletes the
 * stored colors and widths and redraws from defaults, while Done records the time and closes.
 */
package com.prinetix.battery.power.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prinetix.battery.power.free.widgets.numpicker.OnValueChangedListener;
import com.prinetix.battery.power.free.widgets.numpicker.ScrollableNumberPicker;

import java.util.Random;


public class ColorSegmentsActivity extends Activity implements View.OnClickListener 
{

	private TextView descriptionText;
	/**
	 * The two type radios; onClick unchecks the other one by hand so only one stays checked.
	 */
	private RadioButton segmentRadio, fullBarRadio;
	private Button doneButton, resetButton;

	/**
	 * Current width of each segment, mirrored in the "segmentNProgress" preferences; the picker
	 * listeners compare a new value against these fields to find how far a segment moved, so each
	 * field must be updated whenever its picker value or preference changes.
	 */
	private int segment1Value;
	private int segment2Value;
	private int segment3Value;
	private int segment4Value;
	private int segment5Value;
	/**
	 * Cached in onCreate and used by the dialog and Reset code to look up the default segment
	 * colors.
	 */
	private Resources resources;

	private boolean isUserAction = true;

	/**
	 * Segment views in bar order; each has min 5, max 100 and step 1, and the view at R.id.imgSegN
	 * is both a width control and a button that opens its color dialog.
	 */
	private ScrollableNumberPicker segment1Picker;
	private ScrollableNumberPicker segment2Picker;
	private ScrollableNumberPicker segment3Picker;
	private ScrollableNumberPicker segment4Picker;
	private ScrollableNumberPicker segment5Picker;

	/**
	 * Pushes all five stored values into the pickers, both as layout weight and as the shown
	 * number. A width of 0 makes the parent share its width by weight, so values 30, 20, 20, 20,
	 * 10 give segment 1 three tenths of the bar. The fields must be loaded first; onCreate and
	 * Reset call this after reading preferences.
	 */
	private void updateSegmentWeights() 
	{

		LinearLayout.LayoutParams segment1Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams segment2Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams segment3Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams segment4Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams segment5Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		
		segment1Params.weight = segment1Value;
		segment1Picker.setLayoutParams(segment1Params);
		// If the picker reports this value back to its listener, the equality check there ignores
		// it, because the field already holds the same number.
		segment1Picker.setValue(segment1Value);

		segment2Params.weight = segment2Value;
		segment2Picker.setLayoutParams(segment2Params);
		segment2Picker.setValue(segment2Value);

		segment3Params.weight = segment3Value;
		segment3Picker.setLayoutParams(segment3Params);
		segment3Picker.setValue(segment3Value);

		segment4Params.weight = segment4Value;
		segment4Picker.setLayoutParams(segment4Params);
		segment4Picker.setValue(segment4Value);

		segment5Params.weight = segment5Value;
		segment5Picker.setLayoutParams(segment5Params);
		segment5Picker.setValue(segment5Value);

	}

	/**
	 * Color chosen so far in the open dialog; the slider callback overwrites it on each move and
	 * the OK handler saves it.
	 */
	private int currentColor;


	/**
	 * Opens a dialog with a ColorSeekBar preset to defaultColorValue and, on OK, saves the chosen
	 * color under colorKey and repaints the matching picker. Only OK saves; closing the dialog any
	 * other way leaves the preference and the background as they were.
	 */
	private void showColorDialog(final String colorKey, int defaultColorValue)
	{

		// Seeding with the shown color means pressing OK without touching the slider saves that
		// color, not a value left over from an earlier dialog.
		currentColor = defaultColorValue;
		AlertDialog.Builder builder = new AlertDialog.Builder(ColorSegmentsActivity.this);
		LayoutInflater inflater = getLayoutInflater();       

		// Pass null as the parent view because its going in the dialog layout
		View dialoglayout = inflater.inflate(R.layout.color_dialog_layout, null);
		builder.setView(dialoglayout);

		// The slider lives in the inflated dialog layout, so it is looked up on dialoglayout
		// rather than on the activity.
		ColorSeekBar seekBar = dialoglayout.findViewById(R.id.colorSlider);
		seekBar.setColor(defaultColorValue);
		seekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {

			@Override
			public void onColorChange(int colorPosition, int alphaPosition, int color) 
			{
				currentColor = color;
			}
		});


		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// colorKey is compared case-insensitively with the five known keys; any other key
				// matches no branch and nothing is saved.
				if(colorKey.equalsIgnoreCase("segment1Color"))
				{
					// The background is read back from preferences after the write, so it shows
					// what was stored; the resource color is only the fallback for an absent key.
					MyApplication.preferences.edit().putInt("segment1Color", currentColor).commit();
					segment1Picker.setBackgroundColor(MyApplication.preferences.getInt("segment1Color", resources.getColor(R.color.colorSeg1Default)));
				}
				else if(colorKey.equalsIgnoreCase("segment2Color"))
				{
					MyApplication.preferences.edit().putInt("segment2Color", currentColor).commit();
					segment2Picker.setBackgroundColor(MyApplication.preferences.getInt("segment2Color", resources.getColor(R.color.colorSeg2Default)));
				}
				else if(colorKey.equalsIgnoreCase("segment3Color"))
				{
					MyApplication.preferences.edit().putInt("segment3Color", currentColor).commit();
					segment3Picker.setBackgroundColor(MyApplication.preferences.getInt("segment3Color", resources.getColor(R.color.colorSeg3Default)));
				}
				else if(colorKey.equalsIgnoreCase("segment4Color"))
				{
					MyApplication.preferences.edit().putInt("segment4Color", currentColor).commit();
					segment4Picker.setBackgroundColor(MyApplication.preferences.getInt("segment4Color", resources.getColor(R.color.colorSeg4Default)));
				}
				else if(colorKey.equalsIgnoreCase("segment5Color"))
				{
					MyApplication.preferences.edit().putInt("segment5Color", currentColor).commit();
					segment5Picker.setBackgroundColor(MyApplication.preferences.getInt("segment5Color", resources.getColor(R.color.colorSeg5Default)));
				}
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Single click handler for the two type radios, the five segment pickers, Done and Reset,
	 * chosen by view id.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.radioSegment:
			// seg_type 0 selects the segment display and 1 the full bar; the description text
			// follows the choice.
			MyApplication.preferences.edit().putInt("seg_type", 0).commit();
			fullBarRadio.setChecked(false);
			descriptionText.setText(getString(R.string.txt_segtype_desc));
			break;
		case R.id.radioFullBar:
			MyApplication.preferences.edit().putInt("seg_type", 1).commit();
			segmentRadio.setChecked(false);
			descriptionText.setText(getString(R.string.txt_fullbartype_desc));
			break;
		case R.id.imgSeg1:
			// The dialog starts from the stored color for that segment, or the resource default
			// when none was saved.
			showColorDialog("segment1Color", MyApplication.preferences.getInt("segment1Color", getResources().getColor(R.color.colorSeg1Default)));
			break;
		case R.id.imgSeg2:
			showColorDialog("segment2Color", MyApplication.preferences.getInt("segment2Color", getResources().getColor(R.color.colorSeg2Default)));
			break;
		case R.id.imgSeg3:
			showColorDialog("segment3Color", MyApplication.preferences.getInt("segment3Color", getResources().getColor(R.color.colorSeg3Default)));
			break;
		case R.id.imgSeg4:
			showColorDialog("segment4Color", MyApplication.preferences.getInt("segment4Color", getResources().getColor(R.color.colorSeg4Default)));
			break;
		case R.id.imgSeg5:
			showColorDialog("segment5Color", MyApplication.preferences.getInt("segment5Color", getResources().getColor(R.color.colorSeg5Default)));
			break;
		case R.id.btnDone:
			// Stores the click time under done_reset_clicked before closing; Reset writes the same
			// key.
			MyApplication.preferences.edit().putLong("done_reset_clicked", System.currentTimeMillis()).commit();
			finish();
			break;
		case R.id.btnReset:
			// Removing the keys, rather than writing default values, makes every later getInt fall
			// back to the resource colors and SegmentBars defaults.
			MyApplication.preferences.edit().remove("segment1Color").apply();
			MyApplication.preferences.edit().remove("segment2Color").apply();
			MyApplication.preferences.edit().remove("segment3Color").apply();
			MyApplication.preferences.edit().remove("segment4Color").apply();
			MyApplication.preferences.edit().remove("segment5Color").apply();
			MyApplication.preferences.edit().remove("segment1Progress").apply();
			MyApplication.preferences.edit().remove("segment2Progress").apply();
			MyApplication.preferences.edit().remove("segment3Progress").apply();
			MyApplication.preferences.edit().remove("segment4Progress").apply();
			MyApplication.preferences.edit().remove("segment5Progress").apply();
			MyApplication.preferences.edit().putLong("done_reset_clicked", System.currentTimeMillis()).commit();
			// apply() updates the in-memory preferences at once, so these reads already miss the
			// removed keys and return the SegmentBars defaults.
			segment1Value = MyApplication.preferences.getInt("segment1Progress", SegmentBars.seg1Default);
			segment2Value = MyApplication.preferences.getInt("segment2Progress", SegmentBars.seg2Default);
			segment3Value = MyApplication.preferences.getInt("segment3Progress", SegmentBars.seg3Default);
			segment4Value = MyApplication.preferences.getInt("segment4Progress", SegmentBars.seg4Default);
			segment5Value = MyApplication.preferences.getInt("segment5Progress", SegmentBars.seg5Default);
			// With the color keys gone, each picker is repainted with its resource default color.
			segment1Picker.setBackgroundColor(MyApplication.preferences.getInt("segment1Color", resources.getColor(R.color.colorSeg1Default)));
			segment2Picker.setBackgroundColor(MyApplication.preferences.getInt("segment2Color", resources.getColor(R.color.colorSeg2Default)));
			segment3Picker.setBackgroundColor(MyApplication.preferences.getInt("segment3Color", resources.getColor(R.color.colorSeg3Default)));
			segment4Picker.setBackgroundColor(MyApplication.preferences.getInt("segment4Color", resources.getColor(R.color.colorSeg4Default)));
			segment5Picker.setBackgroundColor(MyApplication.preferences.getInt("segment5Color", resources.getColor(R.color.colorSeg5Default)));
			// Widths are redrawn last, after all five values are reloaded, so weights and shown
			// numbers change together.
			updateSegmentWeights();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this and the fullscreen flag
		// come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.colorsegment_activity_layout);

		resources = getResources();
		segmentRadio = findViewById(R.id.radioSegment);
		segmentRadio.setOnClickListener(this);
		fullBarRadio = findViewById(R.id.radioFullBar);
		fullBarRadio.setOnClickListener(this);
		descriptionText = findViewById(R.id.txtTypeDescription);
		// A stored type other than 0 or 1 leaves the radios and description as the layout defines
		// them.
		switch(MyApplication.preferences.getInt("seg_type", 0)){
			case 0:
				segmentRadio.setChecked(true);
				fullBarRadio.setChecked(false);
				descriptionText.setText(getString(R.string.txt_segtype_desc));
				break;
			case 1:
				segmentRadio.setChecked(false);
				fullBarRadio.setChecked(true);
				descriptionText.setText(getString(R.string.txt_fullbartype_desc));
				break;
		}

		// Widths are loaded before the pickers are set up; updateSegmentWeights below reads these
		// fields.
		segment1Value = MyApplication.preferences.getInt("segment1Progress", SegmentBars.seg1Default);
		segment2Value = MyApplication.preferences.getInt("segment2Progress", SegmentBars.seg2Default);
		segment3Value = MyApplication.preferences.getInt("segment3Progress", SegmentBars.seg3Default);
		segment4Value = MyApplication.preferences.getInt("segment4Progress", SegmentBars.seg4Default);
		segment5Value = MyApplication.preferences.getInt("segment5Progress", SegmentBars.seg5Default);

		segment1Picker = findViewById(R.id.imgSeg1);
		// Each picker allows 5 to 100 in steps of 1; the lower bound matches the 5 that the
		// listeners enforce on the neighbour.
		segment1Picker.setMaxValue(100);
		segment1Picker.setMinValue(5);
		segment1Picker.setStepSize(1);
		segment1Picker.setOnClickListener(this);


		segment2Picker = findViewById(R.id.imgSeg2);
		segment2Picker.setMaxValue(100);
		segment2Picker.setMinValue(5);
		segment2Picker.setStepSize(1);
		segment2Picker.setOnClickListener(this);


		segment3Picker = findViewById(R.id.imgSeg3);
		segment3Picker.setMaxValue(100);
		segment3Picker.setMinValue(5);
		segment3Picker.setStepSize(1);
		segment3Picker.setOnClickListener(this);

		segment4Picker = findViewById(R.id.imgSeg4);
		segment4Picker.setMaxValue(100);
		segment4Picker.setMinValue(5);
		segment4Picker.setStepSize(1);
		segment4Picker.setOnClickListener(this);

		segment5Picker = findViewById(R.id.imgSeg5);
		segment5Picker.setMaxValue(100);
		segment5Picker.setMinValue(5);
		segment5Picker.setStepSize(1);
		segment5Picker.setOnClickListener(this);


		// Initial widths are applied before any listener is attached, so setting the starting
		// values cannot trigger a neighbour trade.
		updateSegmentWeights();



		segment1Picker.setBackgroundColor(MyApplication.preferences.getInt("segment1Color", resources.getColor(R.color.colorSeg1Default)));
		segment2Picker.setBackgroundColor(MyApplication.preferences.getInt("segment2Color", resources.getColor(R.color.colorSeg2Default)));
		segment3Picker.setBackgroundColor(MyApplication.preferences.getInt("segment3Color", resources.getColor(R.color.colorSeg3Default)));
		segment4Picker.setBackgroundColor(MyApplication.preferences.getInt("segment4Color", resources.getColor(R.color.colorSeg4Default)));
		segment5Picker.setBackgroundColor(MyApplication.preferences.getInt("segment5Color", resources.getColor(R.color.colorSeg5Default)));

		// Resizing a segment moves the difference into its neighbour; no segment may drop below 5
		segment1Picker.setListener(new OnValueChangedListener() 
		{

			@Override
			public void onValueChanged(int value) 
			{

				// Growing segment 1 by d shrinks segment 2 by d and shrinking it grows segment 2,
				// keeping their sum. Example: both at 20, user sets 24, segment 2 becomes 16. If
				// segment 2 held 7, it would drop to 3, below 5, so the picker is set back to 20
				// and nothing is saved.
				if (value != segment1Value)
				{
					int newSegment2Value = 0;
					if(value > segment1Value)
					{
						newSegment2Value=segment2Value-(value-segment1Value);
						if(newSegment2Value < 5)
						{
							segment1Picker.setValue(segment1Value);
							return;
						}
						segment2Value = newSegment2Value;
					}
					else
					{
						newSegment2Value=segment2Value+(segment1Value-value);
						if(newSegment2Value < 5)
						{    
							return;
						}
						segment2Value = newSegment2Value;
					}

					Log.e("powercal", "value: " + value + "isUserAction: " + isUserAction);

					isUserAction = true;

					// Both values are written with commit, and segment1Value is updated before its
					// weight so the next callback measures from the new width.
					MyApplication.preferences.edit().putInt("segment1Progress", value).commit();

					segment1Value = value;

					LinearLayout.LayoutParams segment1Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

					segment1Params.weight = segment1Value;

					segment1Picker.setLayoutParams(segment1Params);
					

					Log.e("powercal", "idToSkip == R.id.imgSeg1");

					LinearLayout.LayoutParams segment2Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					segment2Params.weight = segment2Value;
					segment2Picker.setLayoutParams(segment2Params);
					// Only the neighbour needs setValue here, since segment 1's picker already
					// shows the value the user chose.
					segment2Picker.setValue(segment2Value);
					MyApplication.preferences.edit().putInt("segment2Progress", segment2Value).commit();
					Log.e("powercal", "newSegment2Value-segment1Value"+(newSegment2Value-segment1Value));
				}
			}
		});

		segment2Picker.setListener(new OnValueChangedListener() 
		{

			@Override
			public void onValueChanged(int value) 
			{

				// Same trade as segment 1, between segments 2 and 3: raising 2 from 15 to 18
				// lowers 3 from 25 to 22.
				if (value != segment2Value)
				{
					int newSegment3Value = 0;
					if(value > segment2Value)
					{
						newSegment3Value=segment3Value-(value-segment2Value);
						if(newSegment3Value < 5)
						{
							segment2Picker.setValue(segment2Value);
							return;
						}
						segment3Value = newSegment3Value;
					}
					else
					{
						newSegment3Value=segment3Value+(segment2Value-value);
						if(newSegment3Value < 5)
						{    
							return;
						}
						segment3Value = newSegment3Value;
					}

					Log.e("powercal", "value: " + value + "isUserAction: " + isUserAction);

					isUserAction = true;

					MyApplication.preferences.edit().putInt("segment2Progress", value).commit();

					segment2Value = value;

					LinearLayout.LayoutParams segment2Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

					segment2Params.weight = segment2Value;
					segment2Picker.setLayoutParams(segment2Params);

					Log.e("powercal", "idToSkip == R.id.imgSeg1");

					LinearLayout.LayoutParams segment3Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					segment3Params.weight = segment3Value;
					segment3Picker.setLayoutParams(segment3Params);
					segment3Picker.setValue(segment3Value);
					MyApplication.preferences.edit().putInt("segment3Progress", segment3Value).commit();
				}
			}
		});


		segment3Picker.setListener(new OnValueChangedListener() 
		{

			@Override
			public void onValueChanged(int value) 
			{

				// Same trade, between segments 3 and 4.
				if (value != segment3Value)
				{
					int newSegment4Value = 0;
					if(value > segment3Value)
					{
						newSegment4Value=segment4Value-(value-segment3Value);
						if(newSegment4Value < 5)
						{
							segment3Picker.setValue(segment3Value);
							return;
						}
						segment4Value = newSegment4Value;
					}
					else
					{
						newSegment4Value=segment4Value+(segment3Value-value);
						if(newSegment4Value < 5)
						{    
							return;
						}
						segment4Value = newSegment4Value;
					}

					Log.e("powercal", "value: " + value + "isUserAction: " + isUserAction);

					isUserAction = true;

					MyApplication.preferences.edit().putInt("segment3Progress", value).commit();

					segment3Value = value;

					LinearLayout.LayoutParams segment3Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

					segment3Params.weight = segment3Value;
					segment3Picker.setLayoutParams(segment3Params);
					

					Log.e("powercal", "idToSkip == R.id.imgSeg1");

					LinearLayout.LayoutParams segment4Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					segment4Params.weight = segment4Value;
					segment4Picker.setLayoutParams(segment4Params);
					segment4Picker.setValue(segment4Value);
					MyApplication.preferences.edit().putInt("segment4Progress", segment4Value).commit();
				}
			}
		});


		segment4Picker.setListener(new OnValueChangedListener() 
		{

			@Override
			public void onValueChanged(int value) 
			{

				// Same trade, between segments 4 and 5.
				if (value != segment4Value)
				{
					int newSegment5Value = 0;
					if(value > segment4Value)
					{
						newSegment5Value=segment5Value-(value-segment4Value);
						if(newSegment5Value < 5)
						{
							segment4Picker.setValue(segment4Value);
							return;
						}
						segment5Value = newSegment5Value;
					}
					else
					{
						newSegment5Value=segment5Value+(segment4Value-value);
						if(newSegment5Value < 5)
						{    
							return;
						}
						segment5Value = newSegment5Value;
					}

					Log.e("powercal", "value: " + value + "isUserAction: " + isUserAction);

					isUserAction = true;

					MyApplication.preferences.edit().putInt("segment4Progress", value).commit();

					segment4Value = value;

					LinearLayout.LayoutParams segment4Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

					segment4Params.weight = segment4Value;
					segment4Picker.setLayoutParams(segment4Params);

					Log.e("powercal", "idToSkip == R.id.imgSeg1");

					LinearLayout.LayoutParams segment5Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					segment5Params.weight = segment5Value;
					segment5Picker.setLayoutParams(segment5Params);
					segment5Picker.setValue(segment5Value);
					MyApplication.preferences.edit().putInt("segment5Progress", segment5Value).commit();
				}
			}
		});


		// The last segment has no following neighbour, so it trades with segment 4
		segment5Picker.setListener(new OnValueChangedListener() 
		{

			@Override
			public void onValueChanged(int value) 
			{

				// The branches are mirrored: shrinking segment 5 gives the difference to segment 4
				// and growing it takes from segment 4. Example: 5 at 10 and 4 at 30, user sets 14,
				// segment 4 becomes 26; with segment 4 at 7 the same move would leave 3, so
				// segment 5 is set back to 10.
				if (value != segment5Value)
				{
					int newSegment4Value = 0;
					if(value < segment5Value)
					{
						// value minus segment5Value is negative in this branch, so subtracting it
						// adds the amount segment 5 shrank to segment 4.
						newSegment4Value=segment4Value-(value-segment5Value);
						if(newSegment4Value < 5)
						{
							return;
						}
						segment4Value = newSegment4Value;
					}
					else
					{
						newSegment4Value=segment4Value+(segment5Value-value);
						if(newSegment4Value < 5)
						{    
							segment5Picker.setValue(segment5Value);
							return;
						}
						segment4Value = newSegment4Value;
					}

					MyApplication.preferences.edit().putInt("segment5Progress", value).commit();

					segment5Value = value;

					LinearLayout.LayoutParams segment5Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

					segment5Params.weight = segment5Value;
					segment5Picker.setLayoutParams(segment5Params);

					Log.e("powercal", "idToSkip == R.id.imgSeg1");

					LinearLayout.LayoutParams segment4Params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					segment4Params.weight = segment4Value;
					segment4Picker.setLayoutParams(segment4Params);
					segment4Picker.setValue(segment4Value);
					MyApplication.preferences.edit().putInt("segment4Progress", segment4Value).commit();
				}
			}
		});

		doneButton = findViewById(R.id.btnDone);
		doneButton.setOnClickListener(this);

		resetButton = findViewById(R.id.btnReset);
		resetButton.setOnClickListener(this);

		// nextInt(9) yields 0 to 8, and three of those nine values show the rating prompt, so
		// about one opening in three shows it.
		int rand = new Random().nextInt(9);
		if(rand == 3 || rand == 5 || rand == 8){
			RatingPrompter.prompt(this, MyApplication.preferences.edit());
		}
	}
}
