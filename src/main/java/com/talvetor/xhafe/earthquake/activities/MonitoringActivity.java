/*
 * Draws a live chart of linear-acceleration changes with a ± threshold band. The user can tune the
 * sampling period, the visible series, the x-axis length and the sensitivity, and the save action
 * stores those settings before starting or stopping SensorService. onCreate loads the delay from
 * preferences or the saved bundle and builds five chart series over lists that it then empties;
 * onResume then registers this class as the sensor listener. Each onSensorChanged appends one
 * point per series until the static LIMIT is reached, and then reset() empties the lists so
 * plotting restarts at x = 0. Menu choices are mirrored into the speedView, axisView and scaleView
 * arrays, which set the static SensorService.SENSOR_DELAY and LIMIT fields.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.receivers.ServiceReceiver;
import com.talvetor.xhafe.earthquake.services.SensorService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;

public class MonitoringActivity extends AppCompatActivity implements SensorEventListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Sampling periods offered by the speed menu, passed straight to
	 * SensorManager.registerListener. Values above its named constants are read as microseconds,
	 * so CHOICE3 = 60000 asks for about one sample every 60 ms; it is also the default when no
	 * preference is stored. CHOICE1 = 0 equals SENSOR_DELAY_FASTEST.
	 */
	public static final int CHOICE1 = 0;
	public static final int CHOICE2 = 30000;
	public static final int CHOICE3 = 60000;
	public static final int CHOICE4 = 120000;
	public static final int CHOICE5 = 240000;
	/**
	 * Number of points drawn before the chart wraps around; setCheckedScale copies one of these
	 * into LIMIT and uses the same value as the x-axis maximum.
	 */
	public static final int SCALE1 = 60;
	public static final int SCALE2 = 120;
	public static final int SCALE3 = 240;
	/**
	 * ID of the single dynamic launcher shortcut published by startBackground.
	 */
	public static final String SHORTCUT_ID = "MONITOR_SHORTCUT";
	/**
	 * Preference keys for the stored sampling period, written by the save action, and for a flag
	 * that stays true until the sensor-speed explanation dialog has been shown once.
	 */
	public static final String SHARED_SENSOR_DELAY_KEY = "SHARED_SENSOR_DELAY_KEY";
	public static final String SHARED_ALERT_SPEED = "SHARED_ALERT_SPEED";

	/**
	 * Bundle keys for state kept across recreation; onCreate reads them after the preferences, so
	 * a restored bundle wins over the stored delay.
	 */
	private static final String BUNDLE_SENSOR_DELAY = "BUNDLE_SENSOR_DELAY";
	private static final String BUNDLE_SPEED_VIEW = "BUNDLE_SPEED_VIEW";
	private static final String BUNDLE_AXIS_VIEW = "BUNDLE_AXIS_VIEW";
	private static final String BUNDLE_SCALE_VIEW = "BUNDLE_SCALE_VIEW";

	/**
	 * Next x position to plot, from 0 up to LIMIT - 1; reset() sets it back to 0.
	 */
	private int index = 0;
	/**
	 * Previous sensor reading and the threshold derived from it. They are static, so they outlive
	 * an instance of this activity, and the first point after creation is measured against them
	 * (zero on first load).
	 */
	private static float xAxis, yAxis, zAxis, avgOffset;
	/**
	 * Static so the chosen scale survives recreation; onCreate uses it as the list capacity and as
	 * the count of placeholder points.
	 */
	private static int LIMIT = SCALE1;
	/**
	 * Amount subtracted from the mean absolute acceleration to place the threshold lines;
	 * setSensibility keeps it between 0.10 and 0.40.
	 */
	private float sensibility = 0.2f;
	private SensorManager sensorManager;
	private Sensor sensor;
	private Menu mMenu;
	private SeekBar seekBar;
	private LineChart lineChart;
	private LineData lineData;
	/**
	 * The five series: x, y and z, plus upper and lower threshold lines that are always added to
	 * and removed from lineData together.
	 */
	private LineDataSet lineDataSetX, lineDataSetY, lineDataSetZ, lineDataSetOffset, lineDataSetOffsetMinus;
	/**
	 * Backing lists for the series. onCreate builds the data sets over them and then empties them;
	 * afterwards onSensorChanged appends to these same lists and calls notifyDataSetChanged so the
	 * new points reach the chart.
	 */
	private ArrayList<Entry> mDatax;
	private ArrayList<Entry> mDatay;
	private ArrayList<Entry> mDataz;
	private ArrayList<Entry> mDataOffset;
	private ArrayList<Entry> mDataOffsetMinus;
	/**
	 * Menu group state: speedView has one slot per CHOICE constant, axisView holds x, y, z and
	 * threshold visibility, and scaleView holds low, medium and high, which map to SCALE1, SCALE2
	 * and SCALE3.
	 */
	private boolean[] speedView;
	private boolean[] axisView;
	private boolean[] scaleView;

	/** Save state */
	private SharedPreferences prefs;
	/**
	 * Editor obtained once in onCreate and reused; every write is committed with apply().
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Stores the current delay and the three menu-state arrays so a recreated activity restores
	 * the user's unsaved menu choices instead of the stored preference.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		bundle.putInt(BUNDLE_SENSOR_DELAY, SensorService.SENSOR_DELAY);
		bundle.putBooleanArray(BUNDLE_SPEED_VIEW, speedView);
		bundle.putBooleanArray(BUNDLE_AXIS_VIEW, axisView);
		bundle.putBooleanArray(BUNDLE_SCALE_VIEW, scaleView);
		super.onSaveInstanceState(bundle);
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitoring);

		ActionBar actionbar;
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionbar = getSupportActionBar();
		if(actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();

		final int xAxisColor = ContextCompat.getColor(this, R.color.chartGreen);
		final int yAxisColor = ContextCompat.getColor(this, R.color.chartBlue);
		final int zAxisColor = ContextCompat.getColor(this, R.color.chartGray);
		final int thresholdColor = ContextCompat.getColor(this, R.color.chartRed);

		// A missing preference falls back to CHOICE3. speedView marks which CHOICE matches, and a
		// stored value matching none leaves every slot false, so setCheckedSpeed later keeps the
		// delay unchanged.
		SensorService.SENSOR_DELAY = prefs.getInt(SHARED_SENSOR_DELAY_KEY, CHOICE3);
		speedView = new boolean[]{SensorService.SENSOR_DELAY == CHOICE1, SensorService.SENSOR_DELAY == CHOICE2,
				SensorService.SENSOR_DELAY == CHOICE3, SensorService.SENSOR_DELAY == CHOICE4, SensorService.SENSOR_DELAY == CHOICE5};
		// All series are visible and the low scale is selected unless a saved bundle replaces
		// these arrays below.
		axisView = new boolean[]{true, true, true, true};
		scaleView = new boolean[]{true, false, false};

		if(savedInstanceState != null)
		{
			SensorService.SENSOR_DELAY = savedInstanceState.getInt(BUNDLE_SENSOR_DELAY);
			speedView = savedInstanceState.getBooleanArray(BUNDLE_SPEED_VIEW);
			axisView = savedInstanceState.getBooleanArray(BUNDLE_AXIS_VIEW);
			scaleView = savedInstanceState.getBooleanArray(BUNDLE_SCALE_VIEW);
		}

		// Linear acceleration excludes gravity. If the device has no such sensor, sensor stays
		// null, onResume registers nothing and no points are ever plotted.
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		if(sensorManager != null)
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		seekBar = findViewById(R.id.seekBar);
		lineChart = findViewById(R.id.chartWorldDay);

		//region Chart logic
		final LegendEntry entries[] = new LegendEntry[4];
		entries[0] = new LegendEntry();
		entries[0].label = getString(R.string.xaxis);
		entries[0].formColor = xAxisColor;
		entries[1] = new LegendEntry();
		entries[1].label = getString(R.string.yaxis);
		entries[1].formColor = yAxisColor;
		entries[2] = new LegendEntry();
		entries[2].label = getString(R.string.zaxis);
		entries[2].formColor = zAxisColor;
		entries[3] = new LegendEntry();
		entries[3].label = getString(R.string.threshold);
		entries[3].formColor = thresholdColor;

		final Description description = new Description();
		description.setText("");

		lineChart.setDrawMarkers(true);
		lineChart.setNoDataText(getString(R.string.loading_chart));
		lineChart.setNoDataTextColor(xAxisColor);
		lineChart.setMaxVisibleValueCount(0);
		lineChart.setGridBackgroundColor(128);
		lineChart.setBorderColor(255);
		lineChart.setDescription(description);
		lineChart.setHighlightPerDragEnabled(false);
		lineChart.setHighlightPerTapEnabled(true);
		lineChart.setTouchEnabled(false);
		lineChart.getLegend().setEnabled(true);
		lineChart.getLegend().setTextSize(12f);
		lineChart.getLegend().setCustom(entries);
		lineChart.getLegend().setTextColor(ContextCompat.getColor(this, R.color.chartTextColor));

		lineChart.setDrawGridBackground(true);
		lineChart.getAxisRight().setEnabled(prefs.getBoolean(getString(R.string.charthbothaxis_key), false));
		lineChart.getAxisRight().setDrawLabels(true);
		lineChart.getAxisRight().setDrawGridLines(prefs.getBoolean(getString(R.string.charthoriz_key), false));
		lineChart.getAxisRight().setTextSize(12f);
		lineChart.getAxisRight().setGridLineWidth(1f);
		lineChart.getAxisRight().setDrawAxisLine(false);
		lineChart.getAxisRight().setGridColor(ContextCompat.getColor(this, R.color.chartAxisColor));
		lineChart.getAxisRight().setTextColor(ContextCompat.getColor(this, R.color.chartTextColor));

		lineChart.getAxisLeft().setEnabled(true);
		lineChart.getAxisLeft().setDrawLabels(true);
		lineChart.getAxisLeft().setDrawGridLines(prefs.getBoolean(getString(R.string.charthoriz_key), false));
		lineChart.getAxisLeft().setTextSize(12f);
		lineChart.getAxisLeft().setGridLineWidth(1f);
		lineChart.getAxisLeft().setDrawAxisLine(false);
		lineChart.getAxisLeft().setGridColor(ContextCompat.getColor(this, R.color.chartAxisColor));
		lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(this, R.color.chartTextColor));
		// The y range stays fixed at ±0.5 rather than following the data.
		lineChart.getAxisLeft().setAxisMaximum(0.5f);
		lineChart.getAxisLeft().setAxisMinimum(-0.5f);

		lineChart.getXAxis().setEnabled(true);
		lineChart.getXAxis().setDrawLabels(true);
		lineChart.getXAxis().setDrawGridLines(prefs.getBoolean(getString(R.string.chartvertical_key), false));
		lineChart.getXAxis().setTextSize(12f);
		lineChart.getXAxis().setGridLineWidth(1f);
		lineChart.getXAxis().setDrawAxisLine(false);
		lineChart.getXAxis().setGridColor(ContextCompat.getColor(this, R.color.chartAxisColor));
		lineChart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.chartTextColor));
		lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

		mDatax = new ArrayList<>(LIMIT);
		mDatay = new ArrayList<>(LIMIT);
		mDataz = new ArrayList<>(LIMIT);
		mDataOffset = new ArrayList<>(LIMIT);
		mDataOffsetMinus = new ArrayList<>(LIMIT);

		// The default of 5 maps to 0.15 in setSensibility. This must run before the loop below so
		// the placeholder threshold lines use the stored sensitivity.
		final int sensibilityValue = prefs.getInt(getString(R.string.monitor_sensibility_key), 5);
		seekBar.setProgress(sensibilityValue);
		setSensibility(sensibilityValue);

		// Fills each series with LIMIT placeholder points (zero for the axes, ±sensibility for the
		// threshold) so the data sets are built non-empty; the lists are emptied right after
		// setData.
		for(int i = 0; i < LIMIT; i++)
		{
			mDatax.add(new Entry(i, 0f));
			mDatay.add(new Entry(i, 0f));
			mDataz.add(new Entry(i, 0f));
			mDataOffset.add(new Entry(i, sensibility));
			mDataOffsetMinus.add(new Entry(i, -sensibility));
		}

		// The listener is attached after the initial setProgress, so that call fires no callback,
		// which is why setSensibility was applied directly above.
		seekBar.setOnSeekBarChangeListener(this);

		lineData = new LineData();

		lineDataSetX = new LineDataSet(mDatax, null);
		lineDataSetX.setLineWidth(3f);
		lineDataSetX.setCircleColor(xAxisColor);
		lineDataSetX.setDrawCircleHole(false);
		lineDataSetX.setDrawCircles(false);
		lineDataSetX.setValueTextSize(16f);
		lineDataSetX.setHighlightEnabled(true);
		lineDataSetX.setDrawVerticalHighlightIndicator(true);
		lineDataSetX.setDrawHorizontalHighlightIndicator(false);
		lineDataSetX.setHighLightColor(xAxisColor);
		lineDataSetX.setDrawFilled(false);
		lineDataSetX.setColor(xAxisColor);
		lineDataSetX.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

		lineDataSetY = new LineDataSet(mDatay, null);
		lineDataSetY.setLineWidth(3f);
		lineDataSetY.setCircleColor(yAxisColor);
		lineDataSetY.setDrawCircleHole(false);
		lineDataSetY.setDrawCircles(false);
		lineDataSetY.setValueTextSize(16f);
		lineDataSetY.setHighlightEnabled(true);
		lineDataSetY.setDrawVerticalHighlightIndicator(true);
		lineDataSetY.setDrawHorizontalHighlightIndicator(false);
		lineDataSetY.setHighLightColor(yAxisColor);
		lineDataSetY.setDrawFilled(false);
		lineDataSetY.setColor(yAxisColor);
		lineDataSetY.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

		lineDataSetZ = new LineDataSet(mDataz, null);
		lineDataSetZ.setLineWidth(3f);
		lineDataSetZ.setCircleColor(zAxisColor);
		lineDataSetZ.setDrawCircleHole(false);
		lineDataSetZ.setDrawCircles(false);
		lineDataSetZ.setValueTextSize(16f);
		lineDataSetZ.setHighlightEnabled(true);
		lineDataSetZ.setDrawVerticalHighlightIndicator(true);
		lineDataSetZ.setDrawHorizontalHighlightIndicator(false);
		lineDataSetZ.setHighLightColor(zAxisColor);
		lineDataSetZ.setDrawFilled(false);
		lineDataSetZ.setColor(zAxisColor);
		lineDataSetZ.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

		lineDataSetOffset = new LineDataSet(mDataOffset, null);
		lineDataSetOffset.setLineWidth(3f);
		lineDataSetOffset.setCircleColor(thresholdColor);
		lineDataSetOffset.setDrawCircleHole(false);
		lineDataSetOffset.setDrawCircles(false);
		lineDataSetOffset.setValueTextSize(16f);
		lineDataSetOffset.setHighlightEnabled(true);
		lineDataSetOffset.setDrawVerticalHighlightIndicator(true);
		lineDataSetOffset.setDrawHorizontalHighlightIndicator(false);
		lineDataSetOffset.setHighLightColor(thresholdColor);
		lineDataSetOffset.setDrawFilled(false);
		lineDataSetOffset.setColor(thresholdColor);
		lineDataSetOffset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

		lineDataSetOffsetMinus = new LineDataSet(mDataOffsetMinus, null);
		lineDataSetOffsetMinus.setLineWidth(3f);
		lineDataSetOffsetMinus.setCircleColor(thresholdColor);
		lineDataSetOffsetMinus.setDrawCircleHole(false);
		lineDataSetOffsetMinus.setDrawCircles(false);
		lineDataSetOffsetMinus.setValueTextSize(16f);
		lineDataSetOffsetMinus.setHighlightEnabled(true);
		lineDataSetOffsetMinus.setDrawVerticalHighlightIndicator(true);
		lineDataSetOffsetMinus.setDrawHorizontalHighlightIndicator(false);
		lineDataSetOffsetMinus.setHighLightColor(thresholdColor);
		lineDataSetOffsetMinus.setDrawFilled(false);
		lineDataSetOffsetMinus.setColor(thresholdColor);
		lineDataSetOffsetMinus.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

		// Data sets are added only for series marked visible in axisView, so a restored bundle
		// keeps the series the user turned off hidden.
		if(axisView[3])
		{
			lineData.addDataSet(lineDataSetOffset);
			lineData.addDataSet(lineDataSetOffsetMinus);
		}
		if(axisView[0])
			lineData.addDataSet(lineDataSetX);
		if(axisView[1])
			lineData.addDataSet(lineDataSetY);
		if(axisView[2])
			lineData.addDataSet(lineDataSetZ);

		lineChart.setData(lineData);

		// Emptying the shared lists leaves the chart to be filled by onSensorChanged, starting at
		// index 0.
		mDatax.clear();
		mDatay.clear();
		mDataz.clear();
		mDataOffset.clear();
		mDataOffsetMinus.clear();
		//endregion
	}

	/**
	 * Keeps the menu for later lookups. If the service already runs, it shows the cancel icon so
	 * the save action acts as stop, then pushes the array state into the check marks. Through
	 * setCheckedScale this is also the first place the x-axis maximum is set from the chosen
	 * scale.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_monitoring, menu);
		mMenu = menu;
		if(isSensorServiceRunning(this, SensorService.class))
			mMenu.findItem(R.id.action_save).setIcon(R.drawable.ic_cancel_black_24dp);
		setCheckedSpeed();
		setCheckedAxis();
		setCheckedScale();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The delay is recorded before handling so the check after the switch can tell whether it
		// changed.
		final int savedSensorDelay = SensorService.SENSOR_DELAY;
		switch(item.getItemId())
		{
			// For each speed choice, check the tapped item, copy all five check states into
			// speedView, then setCheckedSpeed takes the first checked slot in order and sets
			// SENSOR_DELAY to its CHOICE value.
			case R.id.action_choice1:
				item.setChecked(true);
				getSpeedStatus();
				setCheckedSpeed();
				break;
			case R.id.action_choice2:
				item.setChecked(true);
				getSpeedStatus();
				setCheckedSpeed();
				break;
			case R.id.action_choice3:
				item.setChecked(true);
				getSpeedStatus();
				setCheckedSpeed();
				break;
			case R.id.action_choice4:
				item.setChecked(true);
				getSpeedStatus();
				setCheckedSpeed();
				break;
			case R.id.action_choice5:
				item.setChecked(true);
				getSpeedStatus();
				setCheckedSpeed();
				break;
			// Axis toggles invert the check mark, add or remove the data set and record the result
			// in axisView; the chart redraws at the next sensor event, which calls
			// notifyDataSetChanged and invalidate.
			case R.id.action_xaxis:
				if(item.isChecked())
				{
					item.setChecked(false);
					lineData.removeDataSet(lineDataSetX);
				}
				else
				{
					item.setChecked(true);
					lineData.addDataSet(lineDataSetX);
				}
				axisView[0] = item.isChecked();
				break;
			case R.id.action_yaxis:
				if(item.isChecked())
				{
					item.setChecked(false);
					lineData.removeDataSet(lineDataSetY);
				}
				else
				{
					item.setChecked(true);
					lineData.addDataSet(lineDataSetY);
				}
				axisView[1] = item.isChecked();
				break;
			case R.id.action_zaxis:
				if(item.isChecked())
				{
					item.setChecked(false);
					lineData.removeDataSet(lineDataSetZ);
				}
				else
				{
					item.setChecked(true);
					lineData.addDataSet(lineDataSetZ);
				}
				axisView[2] = item.isChecked();
				break;
			case R.id.action_threshold:
				if(item.isChecked())
				{
					item.setChecked(false);
					lineData.removeDataSet(lineDataSetOffset);
					lineData.removeDataSet(lineDataSetOffsetMinus);
				}
				else
				{
					item.setChecked(true);
					lineData.addDataSet(lineDataSetOffset);
					lineData.addDataSet(lineDataSetOffsetMinus);
				}
				axisView[3] = item.isChecked();
				break;
			// Scale choices update LIMIT through setCheckedScale, then reset() so plotting
			// restarts at x = 0 under the new limit.
			case R.id.action_high:
				item.setChecked(true);
				getScaleStatus();
				setCheckedScale();
				reset();
				break;
			case R.id.action_medium:
				item.setChecked(true);
				getScaleStatus();
				setCheckedScale();
				reset();
				break;
			case R.id.action_low:
				item.setChecked(true);
				getScaleStatus();
				setCheckedScale();
				reset();
				break;

			// Save the settings, then start or stop the background monitoring service
			case R.id.action_save:
				// Stores the seek bar position and delay; these are the values onCreate loads on
				// the next launch.
				editor.putInt(getString(R.string.monitor_sensibility_key), seekBar.getProgress());
				editor.putInt(SHARED_SENSOR_DELAY_KEY, SensorService.SENSOR_DELAY);
				editor.apply();

				// startBackground also finishes the activity; only the stop branch keeps the
				// screen open and switches the icon back to done.
				if(!isSensorServiceRunning(this, SensorService.class))
					startBackground();
				else
				{
					stopService(new Intent(this, SensorService.class));
					if(mMenu != null)
						mMenu.findItem(R.id.action_save).setIcon(R.drawable.ic_done_black_24dp);
				}
				break;
			case R.id.action_speed:
				// The dialog appears only once: the flag is cleared before it is shown, so later
				// taps do nothing.
				if(prefs != null)
				{
					final boolean alert = prefs.getBoolean(SHARED_ALERT_SPEED, true);
					if(alert)
					{
						editor.putBoolean(SHARED_ALERT_SPEED, false);
						editor.apply();

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.sensor_speed_title);
						builder.setMessage(R.string.sensor_speed_desc);
						builder.setPositiveButton(android.R.string.ok, null);
						builder.create();
						builder.show();
					}
				}
				break;
			case android.R.id.home:
				finish();
				break;

		}

		// Re-register the sensor listener when the sensor delay has changed
		if(sensorManager != null && sensor != null && savedSensorDelay != SensorService.SENSOR_DELAY)
		{
			// Unregistering first avoids a double registration; the listener then returns at the
			// new period, for example moving from CHOICE3 to CHOICE2 changes the request from
			// about 60 ms to about 30 ms per sample.
			sensorManager.unregisterListener(this);
			sensorManager.registerListener(this, sensor, SensorService.SENSOR_DELAY);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers at the current delay; paired with onPause so no samples arrive while the activity
	 * is not in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if(sensorManager != null && sensor != null)
			sensorManager.registerListener(this, sensor, SensorService.SENSOR_DELAY);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	/**
	 * Each plotted value is the previous reading minus the current one per axis, so the chart
	 * shows change between consecutive samples, not raw acceleration; the threshold points use
	 * avgOffset from the previous sample. When index reaches LIMIT that sample is not drawn: the
	 * lists are cleared and the next sample lands at x = 0, though the stored reading is still
	 * updated.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if(event != null && event.sensor != null && event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
		{
			if(index < LIMIT)
			{
				mDatax.add(new Entry(index, xAxis - event.values[0]));
				mDatay.add(new Entry(index, yAxis - event.values[1]));
				mDataz.add(new Entry(index, zAxis - event.values[2]));
				mDataOffset.add(new Entry(index, avgOffset));
				mDataOffsetMinus.add(new Entry(index, -avgOffset));
				lineChart.notifyDataSetChanged();
				lineChart.invalidate();
				index++;
			}
			else
				reset();

			xAxis = event.values[0];
			yAxis = event.values[1];
			zAxis = event.values[2];
			// Example: a reading of (0.3, -0.6, 0.3) with sensibility 0.15 gives (0.3 + 0.6 + 0.3)
			// / 3 - 0.15 = 0.25, so the next point puts the threshold lines at +0.25 and -0.25. If
			// the mean is below sensibility the value turns negative and the two lines change
			// sides.
			avgOffset = (Math.abs(xAxis) + Math.abs(yAxis) + Math.abs(zAxis)) / 3 - sensibility;
		}
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * All three seek bar callbacks update sensibility at once; it shapes thresholds from the next
	 * sample on and is written to preferences only by the save action.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		setSensibility(seekBar.getProgress());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		setSensibility(seekBar.getProgress());
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		setSensibility(seekBar.getProgress());
	}

	/**
	 * Does nothing unless all five lists exist. The chart is not refreshed here; it redraws when
	 * the next sample is appended.
	 */
	private void reset()
	{
		if(mDatax != null && mDatay != null && mDataz != null && mDataOffset != null && mDataOffsetMinus != null)
		{
			index = 0;
			mDatax.clear();
			mDatay.clear();
			mDataz.clear();
			mDataOffset.clear();
			mDataOffsetMinus.clear();
		}
	}

	/**
	 * Scans the services reported by ActivityManager and matches on the fully qualified class
	 * name; Integer.MAX_VALUE puts no limit on the list. Returns false when the manager is
	 * unavailable or nothing matches.
	 */
	public static boolean isSensorServiceRunning(Context context, Class<?> serviceClass)
	{
		final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if(null != manager)
		{
			for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if(serviceClass.getName().equals(service.service.getClassName()))
					return true;
			}
		}
		return false;
	}

	/**
	 * On API 25 and later, publishes a launcher shortcut that opens MainActivity with
	 * ACTION_MONITORING; setDynamicShortcuts replaces any existing dynamic shortcuts with this
	 * one. It then asks ServiceReceiver to start monitoring through a broadcast instead of
	 * starting the service directly, and closes this activity.
	 */
	private void startBackground()
	{
		//region Add shortcut
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
		{
			final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			final Intent shortcutIntent = new Intent(this, MainActivity.class);
			shortcutIntent.setAction(MainActivity.ACTION_MONITORING);

			final ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, SHORTCUT_ID)
					.setShortLabel(getString(R.string.monitor_shortcut_short_label))
					.setLongLabel(getString(R.string.monitor_shortcut_long_label))
					.setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_pulse))
					.setIntent(shortcutIntent).build();

			// We then add the shortcut to the system.
			if(shortcutManager != null)
			{
				shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcutInfo));
				shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
			}
		}
		//endregion

		// Ask the service receiver to start the monitoring service
		final Intent serviceIntent = new Intent(this, ServiceReceiver.class);
		serviceIntent.setAction(ServiceReceiver.ACTION_SERVICE_START);

		sendBroadcast(serviceIntent);

		finish();
	}

	/**
	 * Maps progress 0 to 6 onto 0.40 down to 0.10 in steps of 0.05, so higher progress subtracts
	 * less and raises the threshold lines; for example, progress 2 gives 0.30. Any other progress
	 * leaves the previous value.
	 */
	private void setSensibility(int progress)
	{
		switch(progress)
		{
			case 0:
				sensibility = 0.40f;
				break;
			case 1:
				sensibility = 0.35f;
				break;
			case 2:
				sensibility = 0.30f;
				break;
			case 3:
				sensibility = 0.25f;
				break;
			case 4:
				sensibility = 0.20f;
				break;
			case 5:
				sensibility = 0.15f;
				break;
			case 6:
				sensibility = 0.10f;
				break;
			default:
				break;
		}
	}

	/**
	 * Copies the five speed check states into speedView; does nothing before the menu exists.
	 */
	private void getSpeedStatus()
	{
		if(speedView != null && mMenu != null)
		{
			speedView[0] = mMenu.findItem(R.id.action_choice1).isChecked();
			speedView[1] = mMenu.findItem(R.id.action_choice2).isChecked();
			speedView[2] = mMenu.findItem(R.id.action_choice3).isChecked();
			speedView[3] = mMenu.findItem(R.id.action_choice4).isChecked();
			speedView[4] = mMenu.findItem(R.id.action_choice5).isChecked();
		}
	}

	/**
	 * Copies the scale check states into scaleView; slot 0 is low and slot 2 is high, matching
	 * SCALE1 and SCALE3.
	 */
	private void getScaleStatus()
	{
		if(scaleView != null && mMenu != null)
		{
			scaleView[0] = mMenu.findItem(R.id.action_low).isChecked();
			scaleView[1] = mMenu.findItem(R.id.action_medium).isChecked();
			scaleView[2] = mMenu.findItem(R.id.action_high).isChecked();
		}
	}

	/**
	 * Applies axisView to the four toggle items so visibility restored from a bundle shows
	 * correctly when the menu is built.
	 */
	private void setCheckedAxis()
	{
		if(mMenu != null)
		{
			if(axisView[0])
				mMenu.findItem(R.id.action_xaxis).setChecked(true);
			else
				mMenu.findItem(R.id.action_xaxis).setChecked(false);

			if(axisView[1])
				mMenu.findItem(R.id.action_yaxis).setChecked(true);
			else
				mMenu.findItem(R.id.action_yaxis).setChecked(false);

			if(axisView[2])
				mMenu.findItem(R.id.action_zaxis).setChecked(true);
			else
				mMenu.findItem(R.id.action_zaxis).setChecked(false);

			if(axisView[3])
				mMenu.findItem(R.id.action_threshold).setChecked(true);
			else
				mMenu.findItem(R.id.action_threshold).setChecked(false);
		}
	}

	/**
	 * The first true slot wins and sets SENSOR_DELAY; if no slot is true, neither the check marks
	 * nor the delay change.
	 */
	private void setCheckedSpeed()
	{
		if(mMenu != null && lineChart != null)
		{
			if(speedView[0])
			{
				mMenu.findItem(R.id.action_choice1).setChecked(true);
				SensorService.SENSOR_DELAY = CHOICE1;
			}
			else if(speedView[1])
			{
				mMenu.findItem(R.id.action_choice2).setChecked(true);
				SensorService.SENSOR_DELAY = CHOICE2;
			}
			else if(speedView[2])
			{
				mMenu.findItem(R.id.action_choice3).setChecked(true);
				SensorService.SENSOR_DELAY = CHOICE3;
			}
			else if(speedView[3])
			{
				mMenu.findItem(R.id.action_choice4).setChecked(true);
				SensorService.SENSOR_DELAY = CHOICE4;
			}
			else if(speedView[4])
			{
				mMenu.findItem(R.id.action_choice5).setChecked(true);
				SensorService.SENSOR_DELAY = CHOICE5;
			}
		}
	}

	/**
	 * The first true slot sets the check mark, LIMIT and the x-axis maximum; for example, medium
	 * gives 120 points per pass. Points already plotted stay until reset() clears them, which the
	 * menu handler calls right after.
	 */
	private void setCheckedScale()
	{
		if(mMenu != null && lineChart != null)
		{
			if(scaleView[0])
			{
				mMenu.findItem(R.id.action_low).setChecked(true);
				LIMIT = SCALE1;
				lineChart.getXAxis().setAxisMaximum(SCALE1);
			}
			else if(scaleView[1])
			{
				mMenu.findItem(R.id.action_medium).setChecked(true);
				LIMIT = SCALE2;
				lineChart.getXAxis().setAxisMaximum(SCALE2);
			}
			else if(scaleView[2])
			{
				mMenu.findItem(R.id.action_high).setChecked(true);
				LIMIT = SCALE3;
				lineChart.getXAxis().setAxisMaximum(SCALE3);
			}
		}
	}

	/**
	 * Opens the URL held in the link_pro string resource with ACTION_VIEW; its public signature
	 * with a View argument is the form a layout onClick attribute requires.
	 */
	public void goPro(View v)
	{
		final Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_pro)));
		startActivity(browseIntent);
	}
}
