/*
 * Draws the battery level as a bar in an overlay window across the top of the screen, at status
 * bar height, and redraws it when the battery, screen or settings change. onStartCommand gets the
 * window manager and registers a preference listener and screen, configuration and battery
 * receivers, with null checks so that repeated starts do not register twice. The battery and
 * configuration receivers, and the screen receiver on screen-on, only write timestamps into
 * MyApplication.preferences. That write fires prefListener, which calls removeBar and then
 * setPowerBar(null); this remove-then-rebuild order is how every redraw happens. setPowerBar needs
 * windowManager to be set first, and it shares the view, animation and wave fields with removeBar,
 * stopAnimations and stopWave.
 */
package com.prinetix.battery.power.free;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that draws the battery level bar as an overlay over the status bar.
 */
public class PowerBarService extends Service
{
    private final String redrawAction = "com.prinetix.battery.power.free.action.redraw";
    /**
     * Screen size in pixels, read again from the display metrics on each rebuild, so a rotation
     * picks up the new width.
     */
    int screenWidth;
    int screenHeight;
    private Intent batteryIntent;
    private IntentFilter batteryFilter;
    private boolean isCharging;
    private int chargeStatus;
    private Animation chargeAnimation;
    private int batteryLevel;
    private ImageView animView;
    private int plugType;
    private boolean isUsbCharging;
    private boolean isAcCharging;
    private TextView levelText;
    private View barView;
    private DisplayMetrics displayMetrics;
    private WindowManager windowManager;

    /**
     * Set by ScreenStateReceiver; while it is true, setPowerBar removes the bar and returns
     * without drawing.
     */
    private boolean screenOff = false;
    /**
     * battery receiver to receive change of battery percentage
     */
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver configReceiver = null;
    private BroadcastReceiver screenReceiver = null;
    /**
     * Time of the last timestamp the battery receiver wrote; broadcasts less than 21 ms after it
     * write nothing and so cause no redraw.
     */
    private long lastBatteryUpdate = 0;
    /**
     * Time of the last redraw started by prefListener; preference changes within 5 ms of it are
     * dropped.
     */
    private long lastPrefChange = 0;
    private IntentFilter screenFilter;
    private boolean pendingFlag = false;
    private FrameLayout containerLayout;
    private WindowManager.LayoutParams overlayParams;
    private ImageView emptyBarView;
    private ImageView batteryBarView;
    private FrameLayout.LayoutParams fillParams;
    private FrameLayout.LayoutParams containerParams;
    private int statusBarHeight = 0;
    private SegmentGroup batteryDrawable;
    /**
     * Battery intent extra read for the level; it is the same name as BatteryManager.EXTRA_LEVEL.
     */
    private String batteryLevelKey = "level";
    private IntentFilter configFilter;
    private AnimationDrawable colorAnimDrawable = null;
    private FrameLayout.LayoutParams textLayoutParams;
    private WaveView waveView = null;
    private ObjectAnimator waveShiftAnimator;
    private ObjectAnimator amplitudeAnimator;
    private ObjectAnimator waterLevelAnimator;
    private AnimatorSet waveAnimatorSet = null;
    /**
     * Keeps its value between rebuilds, so a chargingAnimIndex outside 0..13 reuses the previous
     * choice, or bounce on the first build.
     */
    private int chargeAnimRes = R.anim.bounce;
    /**
     * Animators of the wave, played together by waveAnimatorSet; stopAnimations and stopWave both
     * drop the list.
     */
    private List<Animator> animators;
    /**
     * Turns any preference write into a full redraw, including the timestamp keys that the
     * receivers below write.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
        {
            // Keys containing "segment" never cause a redraw.
            if(!key.contains("segment")){
                // The check is strict: after a redraw at t=1000 ms, changes at 1004 or 1005 are
                // ignored and one at 1006 redraws.
                if(lastPrefChange+5<System.currentTimeMillis()){
                    lastPrefChange = System.currentTimeMillis();
                    // setPowerBar inflates a new view each time, so the old one must leave the
                    // window manager first or it would stay on screen.
                    removeBar();
                    setPowerBar(null);
                }
            }
        }
    };

    /**
     * Builds the overlay view from the battery intent and the preferences and adds it as a window;
     * a null intent means the last sticky battery broadcast is read instead.
     */
    private void setPowerBar(Intent intent)
    {

        Log.e("powerok", "setPowerbar called");
        // When the bar is disabled, or the screen is off, any shown window is removed and nothing
        // is drawn.
        if (!MyApplication.preferences.getBoolean("isAppBarEnable", true))
        {
            removeBar();
            return;
        }
        Log.e("powerok", "isScreenOff:" + screenOff);
        if (screenOff)
        {
            removeBar();
            return;
        }
        // Clears the running animations and wave of the previous build before its views are
        // replaced.
        stopAnimations();
        stopWave();
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        batteryIntent = intent;
        if (batteryIntent == null)
        {
            Log.e("powerok", "batteryIntent==null");
            if (batteryFilter == null)
            {
                batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            // sticky broadcast: returns the last battery state without a receiver
            batteryIntent = registerReceiver(null, batteryFilter);
        }
        // Falls back to 1 if the intent has no level extra.
        batteryLevel = batteryIntent.getIntExtra(batteryLevelKey, 1);
        Log.e("powerok", "level: " + batteryLevel);
        // Multiplying before dividing keeps the integer math exact enough: width 1080 at 37% gives
        // 39960 / 100 = 399 px of fill.
        int fillWidth = (screenWidth * batteryLevel) / 100;
        // The overlay window gets this height; if the system dimension is not found it is 0.
        statusBarHeight = getStatusBarHeight();
        barView = LayoutInflater.from(this).inflate(R.layout.view_status_bar_battery, null);
        containerLayout = barView.findViewById(R.id.viewAnimContainer);
        batteryBarView = barView.findViewById(R.id.imgBatteryBar);
        emptyBarView = barView.findViewById(R.id.imgEmptyBar);
        animView = barView.findViewById(R.id.imgAnimView);
        animView.setVisibility(View.GONE);
        fillParams
                = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        containerParams
                = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // barType 0 and 1 draw a strip barThickNess pixels high (default 5) at the top or bottom;
        // type 2 keeps MATCH_PARENT height and centres it vertically. In each of these types the
        // container takes the rest of the width, e.g. 1080 - 399 = 681.
        switch (MyApplication.preferences.getInt("barType", 0))
        {
            case 0:
                fillParams.height = MyApplication.preferences.getInt("barThickNess", 5);
                fillParams.width = fillWidth;
                fillParams.gravity = Gravity.TOP;
                containerParams.height = MyApplication.preferences.getInt("barThickNess", 5);
                containerParams.width = screenWidth - fillWidth;
                containerParams.gravity = Gravity.TOP;
                break;
            case 1:
                fillParams.height = MyApplication.preferences.getInt("barThickNess", 5);
                fillParams.width = fillWidth;
                fillParams.gravity = Gravity.BOTTOM;
                containerParams.height = MyApplication.preferences.getInt("barThickNess", 5);
                containerParams.width = screenWidth - fillWidth;
                containerParams.gravity = Gravity.BOTTOM;
                break;
            case 2:
                fillParams.gravity = Gravity.CENTER_VERTICAL;
                fillParams.width = fillWidth;
                containerParams.width = screenWidth - fillWidth;
                containerParams.gravity = Gravity.CENTER_VERTICAL;
                break;
            default:
                break;
        }
        // Alignment 0 puts the fill on the left and the remainder on the right, 2 mirrors this,
        // and 1 centres only the fill and leaves the container's horizontal gravity unset.
        switch (MyApplication.preferences.getInt("barAlignment", 0))
        {
            case 0:
                fillParams.gravity |= Gravity.LEFT;
                containerParams.gravity |= Gravity.RIGHT;
                break;
            case 1:
                fillParams.gravity |= Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                fillParams.gravity |= Gravity.RIGHT;
                containerParams.gravity |= Gravity.LEFT;
                break;
            default:
                break;
        }
        // Above 98% the container spans the whole screen width rather than the thin remainder,
        // e.g. 1080 px instead of 11 at 99%.
        if (batteryLevel > 98)
        {
            containerParams.width = screenWidth;
        }
        containerLayout.setLayoutParams(containerParams);
        batteryBarView.setLayoutParams(fillParams);
        // The empty bar reuses containerParams, so it takes the size and place of the remainder;
        // it is never shown with centre alignment. Transparency 0..100 becomes alpha, e.g. the
        // default 50 gives 0.5.
        if (MyApplication.preferences.getBoolean("isShowEmptyBar", true)
                && MyApplication.preferences.getInt("barAlignment", 0) != 1)
        {
            emptyBarView.setVisibility(View.VISIBLE);
            emptyBarView.setLayoutParams(containerParams);
            emptyBarView.setBackgroundColor(MyApplication.preferences.getInt("EmptyBarColor", getResources().getColor(R.color.colorAccent)));
            emptyBarView.setAlpha(MyApplication.preferences.getInt("EmptyBarTransparency", 50) / 100f);
        }
        else
        {
            emptyBarView.setVisibility(View.GONE);
        }
        levelText = barView.findViewById(R.id.txtMainText);
        // Full width, status bar height; not focusable and not touch modal, so key input and
        // touches outside the bar still go to the windows below.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                statusBarHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // Pinned to the top-left corner, which with FLAG_LAYOUT_IN_SCREEN puts it over the status
        // bar.
        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
        Log.e("powerok", "at position 0 ");
        if (MyApplication.preferences.getBoolean("isShowBatteryLvl", false))
        {
            levelText.setText(batteryLevel + "%");
            levelText.setVisibility(View.VISIBLE);
            levelText.setTextColor(MyApplication.preferences.getInt("BatteryTextColor", Color.WHITE));
            textLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Index 0 places the text left with TEXT_X_MARGIN (default 10), 1 centres it, 2 places
            // it right with the same margin.
            switch (MyApplication.preferences.getInt("BatteryTextPositionIndex", 1))
            {
                case 0:
                    textLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    textLayoutParams.leftMargin = MyApplication.preferences.getInt("TEXT_X_MARGIN", 10);
                    break;
                case 1:
                    textLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                    break;
                case 2:
                    textLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    textLayoutParams.rightMargin = MyApplication.preferences.getInt("TEXT_X_MARGIN",10);
                    break;
                default:
                    break;
            }
            levelText.setLayoutParams(textLayoutParams);
        }
        else
        {
            levelText.setVisibility(View.GONE);
        }
        // seg_type 0 picks SegmentBars.buildPercentSegments, any other value buildSegmentsUpTo;
        // both get the level, and the result becomes the fill view's background.
        if(MyApplication.preferences.getInt("seg_type",0) == 0){
            batteryDrawable = SegmentBars.buildPercentSegments(getResources(), batteryLevel);
            batteryBarView.setBackgroundDrawable(batteryDrawable);
        }else{
            batteryDrawable = SegmentBars.buildSegmentsUpTo(getResources(), batteryLevel);
            batteryBarView.setBackgroundDrawable(batteryDrawable);
        }

        // A full battery counts as charging too, so the charging animation keeps running at 100%
        // while plugged in; a missing status extra (-1) counts as not charging.
        chargeStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isCharging = (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || chargeStatus == BatteryManager.BATTERY_STATUS_FULL);
        Log.e("powerok", "isCharging: " + isCharging);
        if (isCharging)
        {
            // Maps the index 0..13 to an animation resource.
            switch (MyApplication.preferences.getInt("chargingAnimIndex",0))
            {
                case 0:
                    chargeAnimRes = R.anim.bounce;
                    break;
                case 1:
                    chargeAnimRes = R.anim.accelerate;
                    break;
                case 2:
                    chargeAnimRes = R.anim.accelerate_decelerate;
                    break;
                case 3:
                    chargeAnimRes = R.anim.anticipate;
                    break;
                case 4:
                    chargeAnimRes = R.anim.anticipate_overshoot;
                    break;
                case 5:
                    chargeAnimRes = R.anim.cycle;
                    break;
                case 6:
                    chargeAnimRes = R.anim.decelerate;
                    break;
                case 7:
                    chargeAnimRes = R.anim.linear;
                    break;
                case 8:
                    chargeAnimRes = R.anim.overshoot;
                    break;
                case 9:
                    chargeAnimRes = R.anim.colorchange;
                    break;
                case 10:
                    chargeAnimRes = R.anim.accelerate_rotate;
                    break;
                case 11:
                    chargeAnimRes = R.anim.blink;
                    break;
                case 12:
                    chargeAnimRes = R.anim.wave;
                    break;
                case 13:
                    chargeAnimRes = R.anim.donotanimate;
                    break;
                default:
                    break;
            }
            // Loaded for every choice, but only the bounce-style choices and blink start it;
            // colorchange and wave use their own drawable or animators.
            chargeAnimation = AnimationUtils.loadAnimation(this, chargeAnimRes);
            if (chargeAnimRes != R.anim.donotanimate)
            {
                // These three animate the bar itself rather than the icon in animView.
                if (chargeAnimRes == R.anim.blink
                        || chargeAnimRes == R.anim.colorchange
                        || chargeAnimRes == R.anim.wave)
                {
                    animView.setVisibility(View.GONE);
                    batteryBarView.setVisibility(View.GONE);
                    // Colour change swaps the segment background for an AnimationDrawable whose
                    // frames cross-fade over 4 s each.
                    if (chargeAnimRes == R.anim.colorchange)
                    {
                        batteryBarView.setBackgroundDrawable(null);
                        batteryBarView.setVisibility(View.VISIBLE);
                        colorAnimDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_drawable_list);
                        batteryBarView.setBackgroundDrawable(colorAnimDrawable);
                        colorAnimDrawable.setEnterFadeDuration(4000);
                        colorAnimDrawable.setExitFadeDuration(4000);
                        if (colorAnimDrawable != null && !colorAnimDrawable.isRunning())
                        {
                            colorAnimDrawable.start();
                        }
                    }
                    else if (chargeAnimRes == R.anim.wave)
                    {
                        // The wave replaces every other layer, so the container, empty bar, icon
                        // and fill are all hidden.
                        stopAnimations();
                        containerLayout.setVisibility(View.GONE);
                        emptyBarView.setVisibility(View.GONE);
                        animView.setVisibility(View.GONE);
                        batteryBarView.setBackgroundDrawable(null);
                        batteryBarView.setVisibility(View.GONE);
                        // stopWave at the top of setPowerBar already cleared waveView, so this
                        // branch builds a new wave each time it runs.
                        if (waveView == null)
                        {
                            waveView = barView.findViewById(R.id.wave);
                            waveView.setShapeType(WaveView.ShapeType.SQUARE);
                            waveView.setWaveColors(MyApplication.preferences.getInt("waveColor",
                                    getResources().getColor(R.color.waveColorDefault)),
                                    MyApplication.preferences.getInt("waveColor2",
                                            getResources().getColor(R.color.waveColor2Default)));
                            waveView.setShowWave(true);
                            waveView.setVisibility(View.VISIBLE);
                            animators = new ArrayList<>();
                            // ObjectAnimator drives WaveView through its setter for each named
                            // property: the shift runs 0→1 every 500 ms forever, the water level
                            // rises 0→1 over 12 s and falls back, and the amplitude swings between
                            // 0.0001 and 0.05 every 2 s.
                            waveShiftAnimator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
                            waveShiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
                            waveShiftAnimator.setDuration(500);
                            waveShiftAnimator.setInterpolator(new LinearInterpolator());
                            animators.add(waveShiftAnimator);
                            waterLevelAnimator = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", 0f, 1f);
                            waterLevelAnimator.setDuration(12000);
                            waterLevelAnimator.setInterpolator(new DecelerateInterpolator());
                            waterLevelAnimator.setRepeatCount(ValueAnimator.INFINITE);
                            waterLevelAnimator.setRepeatMode(ValueAnimator.REVERSE);
                            animators.add(waterLevelAnimator);
                            amplitudeAnimator = ObjectAnimator.ofFloat(waveView, "amplitudeRatio", 0.0001f, 0.05f);
                            amplitudeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                            amplitudeAnimator.setRepeatMode(ValueAnimator.REVERSE);
                            amplitudeAnimator.setDuration(2000);
                            amplitudeAnimator.setInterpolator(new LinearInterpolator());
                            animators.add(amplitudeAnimator);
                            waveAnimatorSet = new AnimatorSet();
                            // playTogether starts all three at once; each repeats forever, so the
                            // set only stops through cancel in stopWave.
                            waveAnimatorSet.playTogether(animators);
                            waveAnimatorSet.start();
                            Log.e("powerok", "waveview started: ");
                        }
                    }
                    else
                    {
                        // Blink animates the fill view itself.
                        stopWave();
                        batteryBarView.setVisibility(View.VISIBLE);
                        batteryBarView.startAnimation(chargeAnimation);
                    }

                }
                else
                {
                    // The remaining choices show the fill plus an icon in animView that the loaded
                    // animation moves.
                    stopWave();
                    Log.e("powerok", "normal animations: ");
                    containerLayout.setVisibility(View.VISIBLE);
                    animView.setVisibility(View.VISIBLE);
                    batteryBarView.setVisibility(View.VISIBLE);
                    int[] images = new int[] {R.drawable.icn_anim_1,
                            R.drawable.icn_anim_2, R.drawable.icn_anim_3,
                            R.drawable.icn_anim_4, R.drawable.icn_anim_5,
                            R.drawable.icn_anim_6, R.drawable.icn_anim_7,
                            R.drawable.icn_anim_8, R.drawable.icn_anim_9,
                            R.drawable.icn_anim_10, R.drawable.icn_anim_11,
                            R.drawable.icn_anim_12, R.drawable.icn_anim_13,
                            R.drawable.icn_anim_14, R.drawable.icn_anim_15,
                            R.drawable.icn_anim_16, R.drawable.icn_anim_17,
                            R.drawable.icn_anim_18, R.drawable.icn_anim_19,
                            R.drawable.icn_anim_20};
                    // AnimImageIndex must stay within 0..19, the range of the 20 icons above;
                    // MULTIPLY tints the icon with AnimImageColor.
                    animView.setImageResource(images[ MyApplication.preferences.getInt("AnimImageIndex",0)]);
                    animView.setColorFilter(MyApplication.preferences.getInt("AnimImageColor", Color.WHITE),
                            PorterDuff.Mode.MULTIPLY);
                    // An animation that has already started is cancelled so it restarts from the
                    // beginning on the new icon.
                    if (chargeAnimation != null)
                    {
                        if (chargeAnimation.hasStarted())
                        {
                            chargeAnimation.cancel();
                        }
                        animView.startAnimation(chargeAnimation);
                    }
                }
            }
            else
            {
                // With no animation, only the static fill is shown, and the container with the
                // icon is hidden.
                stopWave();
                stopAnimations();
                Log.e("powerok", "do not animate ");
                containerLayout.setVisibility(View.GONE);
                animView.setVisibility(View.GONE);
                batteryBarView.setVisibility(View.VISIBLE);
                if (chargeAnimation != null && chargeAnimation.hasStarted())
                {
                    chargeAnimation.cancel();
                }
            }
            // While charging, the text turns green and, for USB or AC power, gets a suffix; other
            // plug types keep the plain "NN%" text. The text is set even when it is hidden.
            levelText.setTextColor(Color.GREEN);
            plugType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            isUsbCharging = plugType == BatteryManager.BATTERY_PLUGGED_USB;
            isAcCharging = plugType == BatteryManager.BATTERY_PLUGGED_AC;
            if (isUsbCharging)
            {
                levelText.setText(batteryLevel + "% " + getString(R.string.txt_usbcharging));
            }
            if (isAcCharging)
            {
                levelText.setText(batteryLevel + "% " + getString(R.string.txt_accharging));
            }
        }
        else
        {
            // Not charging: no icon and no animation, only the static fill.
            Log.e("powerok", "isCharging: " + isCharging);
            animView.setVisibility(View.GONE);
            batteryBarView.setVisibility(View.VISIBLE);
            stopAnimations();
            stopWave();
        }
        // barTransparency 0..100 becomes the fill's alpha; the default 100 gives 1.0, fully
        // opaque.
        batteryBarView.setAlpha(MyApplication.preferences.getInt("barTransparency", 100) / 100f);
        if (barView != null)
        {
            // A freshly inflated view has no window token yet, so it is added here.
            if (barView.getWindowToken() == null)
            {
                windowManager.addView(barView, overlayParams);
            }
        }
        if (barView != null)
        {
            barView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels and drops the charge animation only if it has started, and the colour drawable only
     * if it is running; the list is just cleared, and the wave's AnimatorSet is cancelled in
     * stopWave.
     */
    private void stopAnimations()
    {
        if (chargeAnimation != null && chargeAnimation.hasStarted())
        {
            chargeAnimation.cancel();
            chargeAnimation = null;
        }
        if (colorAnimDrawable != null && colorAnimDrawable.isRunning())
        {
            colorAnimDrawable.stop();
            colorAnimDrawable = null;
        }
        if (animators != null)
        {
            animators.clear();
            animators = null;
        }
    }

    /**
     * Does nothing unless a wave is set up. Otherwise it hides the wave view, cancels its
     * animators and drops their references, so the next rebuild creates a new wave.
     */
    private void stopWave()
    {
        if (waveView != null)
        {
            waveView.setShowWave(false);
            waveView.setVisibility(View.GONE);
            waveView = null;
            // The three animators are only referenced by the set and these fields, so cancelling
            // the set and dropping the fields lets them stop and be released.
            if (waveAnimatorSet != null)
            {
                waveAnimatorSet.cancel();
            }
            waveShiftAnimator = null;
            waterLevelAnimator = null;
            amplitudeAnimator = null;
            animators = null;
            waveAnimatorSet = null;
        }
    }

    /**
     * Stops the animations and the wave, hides the view and removes its window, so a rebuild, a
     * later start or a disabled bar is left with no window or animation running.
     */
    private void removeBar()
    {
        Log.e("powerok", "removeBar called");
        stopAnimations();
        stopWave();
        if (barView != null)
        {
            // Hidden first so nothing stays visible even when the view has no parent to remove.
            barView.setVisibility(View.GONE);
            // The window manager becomes the parent in addView and stops being it in
            // removeView; the window token only comes with the first layout pass, so a
            // window added just before would be missed by a token check.
            if (barView.getParent() != null)
            {
                windowManager.removeView(barView);
                Log.e("powerok", "windowManager.removeView ");
            }
        }
    }

    /**
     * Looks up the platform dimension status_bar_height by name and returns its size in pixels, or
     * 0 when the resource id is not found.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = MyApplication.context.getResources().getIdentifier(
                "status_bar_height",
                "dimen",
                "android");
        if (resourceId > 0)
        {
            result = MyApplication.context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The listener is unregistered first so that later preference writes cannot rebuild a bar
        // during teardown. The receivers are unregistered only if set, since each is created in
        // onStartCommand.
        MyApplication.preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        removeBar();
        if(configReceiver!=null){
            unregisterReceiver(configReceiver);
        }
        if(batteryReceiver!=null){
            unregisterReceiver(batteryReceiver);
        }
        if(screenReceiver!=null){
            unregisterReceiver(screenReceiver);
        }
        // While the bar is enabled, the service asks to be started again by this broadcast;
        // RestartReceiver starts PowerBarService on any broadcast it receives.
        if (MyApplication.preferences.getBoolean("isAppBarEnable", true))
        {
            sendBroadcast(new Intent("com.prinetix.battery.power.free.RestartSensor"));
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // May run many times over the service's life; each guarded step below runs once, and the
        // rest repeat on every start.
        super.onStartCommand(intent, flags, startId);
        if (windowManager == null)
        {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        // Unregistering first keeps the listener registered once however many times the service is
        // started.
        MyApplication.preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        MyApplication.preferences.registerOnSharedPreferenceChangeListener(prefListener);
        if (screenFilter == null)
        {
            screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        }
        if (screenReceiver == null)
        {
            screenReceiver = new ScreenStateReceiver();
            registerReceiver(screenReceiver, screenFilter);
        }

        if (configReceiver == null)
        {
            configReceiver = new ConfigChangeReceiver();
            if (configFilter == null)
            {
                configFilter = new IntentFilter();
            }
            // Runs only when the receiver is created, so the action is added to the filter once.
            configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            registerReceiver(configReceiver, configFilter);
        }
        // Draws from the sticky battery intent before the battery receiver is registered, in place
        // of the window that an earlier start drew.
        removeBar();
        setPowerBar(null);
        // Registered after the first draw. Registering for the sticky ACTION_BATTERY_CHANGED
        // delivers the last battery broadcast at once, which writes a timestamp and redraws the
        // bar through prefListener.
        if (batteryReceiver == null)
        {

            batteryReceiver = new BatteryChangeReceiver();
            IntentFilter batteryChangeFilter = new IntentFilter();
            batteryChangeFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryChangeFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryChangeFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(batteryReceiver, batteryChangeFilter);

        }

        // START_STICKY has the system restart the service after it is killed; the intent it passes
        // is not used.
        return START_STICKY;
    }

    private class ConfigChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A configuration change such as a rotation writes a timestamp, so prefListener
            // rebuilds the bar with the new screen width.
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
            {
                MyApplication.preferences.edit().putLong("rotationchangetime",
                        System.currentTimeMillis()).commit();

            }
        }
    }

    private class ScreenStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Log.e("powerok", "ScreenStateReceiver: onReceive called ");
            // Screen off removes the bar; later redraws keep it removed until screen-on clears the
            // flag.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                screenOff = true;
                Log.e("powerok", "isScreenOff:  " + screenOff);
                removeBar();

            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                // The timestamp written on screen-on is what redraws the bar, through
                // prefListener.
                screenOff = false;
                Log.e("powerok", "isScreenOff:  " + screenOff);
                MyApplication.preferences.edit().putLong("screenonofftime",
                        System.currentTimeMillis()).commit();
            }
        }
    }

    /**
     * Service Receiver to receive power connect disconnect state
     * and  battery percentage change event
     */
    public class BatteryChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.e("powerok", "BatteryChangeReceiver: onReceive called ");
            // Throttles to one write per 21 ms or more; each commit fires prefListener, which
            // redraws the bar from the sticky battery intent rather than from this intent.
            if (lastBatteryUpdate + 20 < System.currentTimeMillis())
            {

                lastBatteryUpdate = System.currentTimeMillis();
                MyApplication.preferences.edit().putLong("batterychangetime",
                        System.currentTimeMillis()).commit();
            }
        }
    }
}
