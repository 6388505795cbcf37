/*
 * Builds a launcher-style home page: an app icon grid filled by the inherited fillAppIcons, plus
 * two card slots holding a clock card and caller-supplied widget views. compactLayout and
 * cardViews must be set before onCreateView, because setupCards reads them there. setupCards
 * places the views, wires their click callbacks back to this fragment and registers content
 * observers and an alarm receiver. Each observer change, and every onResume, starts an AsyncTask
 * that reads a provider off the main thread and hands the result to its card in onPostExecute.
 * Card clicks log an analytics event and launch the matching app, or open the calendar once
 * READ_CALENDAR is granted; onDestroy unregisters the listeners.
 */
package com.bravimex.easymode.home.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravimex.easymode.home.AppGridFragment;
import com.bravimex.easymode.home.schedule.ScheduleHelper;
import com.bravimex.easymode.home.schedule.ScheduleRepository;
import com.bravimex.easymode.home.schedule.model.ScheduleEvent;
import com.bravimex.easymode.model.LabelHolder;
import com.bravimex.easymode.model.WeatherInfo;
import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.WeatherUtils;
import com.bravimex.easymode.widget.CalendarWidgetView;
import com.bravimex.easymode.widget.ClockWeatherView;
import com.bravimex.easymode.widget.SportWidgetView;
import com.bravimex.easymode.widget.WeatherWidgetView;
import com.bravimex.easymode1.R;

import java.util.ArrayList;

/**
 * Serves as the click listener for all four card types; each card is given this fragment in
 * setupCards or initClockCard.
 */
public class HomeFragment extends AppGridFragment
        implements ClockWeatherView.ClickListener,
        WeatherWidgetView.ClickListener,
        SportWidgetView.ClickListener,
        CalendarWidgetView.ScheduleClickListener {
    private ClockWeatherView clockCard;
    private WeatherWidgetView weatherCard;
    private CalendarWidgetView scheduleCard;
    private SportWidgetView sportCard;
    private ContentResolver contentResolver;
    private View rootView;
    /**
     * When true, no clock card is created, no alarm receiver or weather observer is registered,
     * and the view at index 0 of cardViews is never placed in a slot.
     */
    private boolean compactLayout;
    /**
     * Set through setCardViews; when null, setupCards places no widget views and changes no slot
     * visibility, only the clock card and the slot heights.
     */
    private ArrayList<View> cardViews;
    public RelativeLayout firstCard;
    public RelativeLayout secondCard;
    private ScheduleEvent scheduleInfo;
    /**
     * This is the icon count passed to fillAppIcons. The default is 8 until setIconCount is
     * called.
     */
    private int iconCount = 8;
    /**
     * Fraction of the content height given to each slot; with a content height of 1600 px, each
     * slot becomes 400 px tall.
     */
    private double cardScale = 0.25;
    /**
     * Returned by getPageOffset; stays 0 unless setRowCount is called.
     */
    private int rowCount = 0;
    private static final String TAG = "HomeFragment";

    /**
     * Replaces whatever the first slot held with a new clock card, then starts listening for alarm
     * broadcasts and weather changes. setupCards calls it only when compactLayout is false, which
     * is why onDestroy unregisters the alarm receiver only in that case.
     */
    private void initClockCard() {
        clockCard = new ClockWeatherView(context);
        clockCard.setOnClick(this);
        firstCard.removeAllViews();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        firstCard.addView(clockCard, params);
        registerAlarmReceiver();
        registerWeatherObserver();
    }

    private void setupCards() {
        // Both slots come from the inflated home_fragment layout; their heights are scaled even
        // when the switch below hides them.
        firstCard = (RelativeLayout) rootView
                .findViewById(R.id.first_card);
        secondCard = (RelativeLayout) rootView
                .findViewById(R.id.second_card);
        if (!compactLayout) {//通栏
            initClockCard();
        }//竖向半栏，只有图标没有控件

        scaleLayoutHeight(firstCard, cardScale);
        scaleLayoutHeight(secondCard, cardScale);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Every view in the list gets its click listener, and calendar and sport cards also get
        // their content observer, whether or not the switch below places that view in a slot.
        if (cardViews != null) {
            for (int i = 0; i < cardViews.size(); i++) {
                View cardView = cardViews.get(i);

                if (cardView instanceof WeatherWidgetView) {
                    weatherCard = (WeatherWidgetView) cardView;
                    weatherCard.setOnClick(this);
                }
                if (cardView instanceof CalendarWidgetView) {
                    scheduleCard = (CalendarWidgetView) cardView;
                    scheduleCard.setScheduleClick(this);
                    registerCalendarObserver();
                }
                if (cardView instanceof SportWidgetView) {
                    sportCard = (SportWidgetView) cardView;
                    sportCard.setOnClick(this);
                    registerSportObserver();
                }
            }
            // Slot assignment by list size. Non-compact with 1 to 3 views puts view 0 in the
            // second slot under the clock and leaves views 1 and 2 unplaced. Compact with 2 views
            // puts view 1 in the first slot; with 3 views, views 1 and 2 go in the first and
            // second slots; with 0 or 1 views, both slots are hidden. Sizes above 3 match no case,
            // so nothing is placed and visibility stays as inflated.
            int cardSize = cardViews.size();
            switch (cardSize) {
                case 0:
                    secondCard.setVisibility(View.GONE);
                    if (compactLayout) {//竖向半栏
                        firstCard.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (!compactLayout) {//通栏
                        secondCard.setVisibility(View.VISIBLE);
                        detachFromParent(cardViews.get(0));
                        secondCard.addView(cardViews.get(0), params);
                    } else {
                        firstCard.setVisibility(View.GONE);
                        secondCard.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (!compactLayout) {//通栏
                        secondCard.setVisibility(View.VISIBLE);
                        detachFromParent(cardViews.get(0));
                        secondCard.addView(cardViews.get(0), params);
                    } else {
                        firstCard.setVisibility(View.VISIBLE);
                        secondCard.setVisibility(View.GONE);
                        detachFromParent(cardViews.get(1));
                        firstCard.addView(cardViews.get(1), params);
                    }
                    break;
                case 3:
                    if (!compactLayout) {//通栏
                        secondCard.setVisibility(View.VISIBLE);
                        detachFromParent(cardViews.get(0));
                        secondCard.addView(cardViews.get(0), params);
                    } else {
                        firstCard.setVisibility(View.VISIBLE);
                        secondCard.setVisibility(View.VISIBLE);
                        detachFromParent(cardViews.get(1));
                        firstCard.addView(cardViews.get(1), params);
                        detachFromParent(cardViews.get(2));
                        secondCard.addView(cardViews.get(2), params);
                    }
                    break;
            }

        }
    }

    /**
     * Watches the calendars table and everything under it, so any change reloads the schedule card
     * through calendarObserver. A SecurityException is only logged, and the card then gets no live
     * updates.
     */
    private void registerCalendarObserver() {
        try {
            contentResolver.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true,
                    calendarObserver);
        } catch (SecurityException sse) {
            LogUtils.logDebug(TAG, "Schedule Provider not exist");
        }
    }

    /**
     * Watches the same step-provider URI that SportLoadTask queries, so a change there refreshes
     * the sport card.
     */
    private void registerSportObserver() {
        try {
            contentResolver.registerContentObserver(
                    Uri.parse("content://com.bravimex.walkfit.steps.provider/data"), true,
                    sportObserver);
        } catch (SecurityException sse) {
            LogUtils.logDebug(TAG, "Weather Provider not exist");
        }
    }

    /**
     * Called only from initClockCard, so in the compact layout the weather card is refreshed only
     * by onResume.
     */
    private void registerWeatherObserver() {
        try {
            contentResolver.registerContentObserver(WeatherUtils.WeatherNewUri.CONTENT_URI, true,
                    weatherObserver);
        } catch (SecurityException sse) {
            LogUtils.logDebug(TAG, "Weather Provider not exist");
        }
    }

    /**
     * addView throws IllegalStateException for a child that already has a parent, so setupCards
     * detaches each view before adding it to a slot; a view without a parent is left as is.
     */
    private void detachFromParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Sets the slot height to the content height times scale, truncated to an int. The cast
     * requires the slot's layout params to be LinearLayout params, or it throws
     * ClassCastException. A null layout is skipped.
     */
    private void scaleLayoutHeight(RelativeLayout layout, double scale) {
        if (layout == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = (int) (AppUtils.getContentHeight(getActivity()) * scale);
        LogUtils.logVerbose(TAG, "params.height : " + layoutParams.height + "   mScreenHeight : "
                + AppUtils.getContentHeight(getActivity()) + "   scale : " + scale);
        layout.setLayoutParams(layoutParams);
    }

    @Override
    public GridLayout findIconLayout(View parentView) {
        // Tells the inherited icon logic which GridLayout inside rootView receives the app icons.
        return (GridLayout) parentView.findViewById(R.id.home_gl);
    }

    /**
     * Handles only the deskclock ALARM_ALERT action, and only while a clock card exists; it turns
     * the card's alarm indicator on, and onResume turns it off again.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "Receive Broadcast action : " + action);
            if ("com.android.deskclock.ALARM_ALERT".equals(action)) {
                if (clockCard != null) {
                    clockCard.setAlarm(true);
                }
            }
        }

    };

    /**
     * Each observer's Handler is created with the fragment object, so onChange runs on that
     * thread's looper. Every change starts a new load task without cancelling one that is still
     * running.
     */
    private ContentObserver calendarObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtils.logDebug(TAG, "Schedule Provider change");
            new ScheduleLoadTask().execute();
        }

    };

    private ContentObserver weatherObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtils.logDebug(TAG, "Weather Provider change");
            new WeatherLoadTask().execute();
        }

    };

    private ContentObserver sportObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtils.logDebug(TAG, "Sport Provider change");
            new SportLoadTask().execute();
        }

    };

    public int getIconCount() {
        return iconCount;
    }

    /**
     * Registers on context for the deskclock alarm action. This must be balanced by the
     * unregisterReceiver call in onDestroy, which runs only when compactLayout is false.
     */
    public void registerAlarmReceiver() {
        LogUtils.logDebug(TAG, "registBroadcastReceive");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.deskclock.ALARM_ALERT");
        context.registerReceiver(alarmReceiver, filter);
    }

    // ----------------------------------写一些set,get方法---------------------------------------
    public void setIconCount(int count) {
        // Takes effect at the next onAppsCleared, which every onResume calls.
        this.iconCount = count;
    }

    public void setCompactLayout(boolean compactLayout) {
        // Read in setupCards and again in onDestroy, so it has to be set before onCreateView and
        // left unchanged; otherwise onDestroy's unregister may not match the registration.
        this.compactLayout = compactLayout;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setCardViews(ArrayList<View> views) {
        // The reference is stored as given; setupCards reads the list during onCreateView.
        this.cardViews = views;
    }

    // ----------------------------------根据点击跳转到各应用---------------------------------------
    @Override
    public void onSportClick() {
        // Logs the launch, then starts the step app's launcher activity; any exception, such as a
        // missing package, is only logged.
        Bundle bundle = new Bundle();
        bundle.putString("package_name", "widget_sport");
        bundle.putString("source", "homescreen");
        AnalyticsUtils.logEvent(context, "app_launched", bundle);
        Intent appIntent = null;
        try {
            appIntent = context.getPackageManager().getLaunchIntentForPackage(
                    "com.bravimex.walkfit");
            if (appIntent != null) {
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(appIntent);
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Sport package not exist");
        }
    }

    @Override
    public void onScheduleClick(ScheduleEvent schedule) {
        // The event is kept so that once the permission is granted, onRequestPermissionsResult can
        // open the same event (or the calendar when it is null). Request code 0 here must match the
        // check in onRequestPermissionsResult.
        scheduleInfo = schedule;
        if (context.checkSelfPermission(
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{
                            Manifest.permission.READ_CALENDAR},
                    0);
        } else {
            if (schedule != null) {
                ScheduleHelper.openEvent(context, schedule.id);
            } else {
                ScheduleHelper.openCalendar(context);
            }
        }
    }

    /**
     * Tries the com.android.deskclock launch intent first, and only if that attempt throws, the
     * com.google.android.deskclock one; if both fail, each failure is logged.
     */
    @Override
    public void onClockClick() {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", "widget_clock");
        bundle.putString("source", "homescreen");
        AnalyticsUtils.logEvent(context, "app_launched", bundle);
        Intent appIntent = null;
        try {
            appIntent = context.getPackageManager().getLaunchIntentForPackage(
                    "com.android.deskclock");
            if (appIntent != null) {
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(appIntent);
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Clock package not exist");
            try {
                appIntent = context.getPackageManager().getLaunchIntentForPackage(
                        "com.google.android.deskclock");
                if (appIntent != null) {
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(appIntent);
            } catch (Exception googleEx) {
                LogUtils.logError(TAG, "Google Clock package not exist");
            }
        }
    }

    /**
     * Launches the first of four weather packages, in the order listed, that has a launch intent.
     * If none has one, the method returns without launching or logging, though the analytics event
     * has already been sent.
     */
    @Override
    public void onWeatherClick() {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", "widget_weather");
        bundle.putString("source", "homescreen");
        AnalyticsUtils.logEvent(context, "app_launched", bundle);
        Intent appIntent = null;
        try {
            appIntent = context.getPackageManager().getLaunchIntentForPackage(
                    "com.bravimex.weatherlive");
            if (appIntent == null) {
                appIntent = context.getPackageManager().getLaunchIntentForPackage(
                        "com.bravimex.weather3");
                if (appIntent == null) {
                    appIntent = context.getPackageManager().getLaunchIntentForPackage(
                            "com.bravimex.weathergo");
                    if (appIntent == null) {
                        appIntent = context.getPackageManager().getLaunchIntentForPackage(
                                "com.bravimex.weather2");
                    }
                }
            }
            if (appIntent == null) return;
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appIntent);
        } catch (Exception ex) {
            LogUtils.logError(TAG, "Weather package not exist");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {

        LogUtils.logVerbose(TAG, "onCreateView");
        Log.i(TAG, "onCreateView, this:" + this);
        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // Must be set before setupCards, because the observer registrations inside it go through
        // this resolver.
        contentResolver = context.getContentResolver();
        setupCards();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three observers are unregistered whether or not each was registered; the alarm
        // receiver is guarded by compactLayout to match its single registration path in
        // initClockCard.
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(weatherObserver);
            contentResolver.unregisterContentObserver(sportObserver);
            contentResolver.unregisterContentObserver(calendarObserver);
        }
        if (alarmReceiver != null && !compactLayout) {
            context.unregisterReceiver(alarmReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // SportLoadTask and ScheduleLoadTask read context and check it for null, so a task that
        // runs after detach queries nothing.
        context = null;
    }

    @Override
    public int getPageOffset() {
        return rowCount;
    }

    @Override
    // 判断日历的权限是否开启
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stays true only when every entry is granted. An empty grantResults array also leaves it
        // true, so the length check below is what rejects that case.
        boolean requestResult = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                requestResult = false;
                break;
            }
        }
        // Acts only for request code 0, sent by onScheduleClick, and only when READ_CALENDAR is
        // the first permission. For example, permissions {READ_CALENDAR} with grantResults
        // {GRANTED} opens the saved event or the calendar.
        if (requestCode == 0 && requestResult && grantResults.length > 0
                && Manifest.permission.READ_CALENDAR.equals(permissions[0])) {
            if (scheduleInfo != null) {
                ScheduleHelper.openEvent(context, scheduleInfo.id);
            } else {
                ScheduleHelper.openCalendar(context);
            }
        }
    }

    // -----------------------刷新卡片------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Refills the icon grid, then reloads all three cards so they are current after the page
        // has been in the background.
        onAppsCleared();
        // contentResolver is null until onCreateView runs, and WeatherLoadTask needs it; the other
        // two tasks check their own conditions.
        if (contentResolver != null) {
            new WeatherLoadTask().execute();
        }
        new SportLoadTask().execute();
        new ScheduleLoadTask().execute();
        if (clockCard != null) {
            // Clears the alarm indicator that alarmReceiver may have turned on.
            clockCard.setAlarm(false);
        }
    }

    @Override
    public void onAppsCleared() {
        super.onAppsCleared();
        // Uses the current iconCount and the view inflated in onCreateView.
        fillAppIcons(iconCount, rootView);
    }

    /**
     * These tasks are inner classes, so they read fragment fields directly, such as
     * contentResolver, context and the card views.
     */
    @SuppressLint("StaticFieldLeak")
    private class WeatherLoadTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // Returns null when the fragment is detached or the resolver is not yet set;
            // onPostExecute then leaves the weather card unchanged. getString runs on the worker
            // thread, and its text is passed to queryWeather.
            if (!isDetached() && contentResolver != null) {
                return WeatherUtils.queryWeather(contentResolver,
                        getString(R.string.no_weather_text));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The weather card is filled in either layout, with or without the clock card.
            if (result != null && weatherCard != null) {
                weatherCard.setWeatherInfo((WeatherInfo) result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SportLoadTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // This holder is always returned, so the sport card is always updated. It stays empty
            // when the fragment is detached, when the cursor is null or when the cursor has no
            // rows.
            LabelHolder labelHolder = new LabelHolder();
            // onDetach may null the field at any time, so the check and the use read one copy.
            Context context = HomeFragment.this.context;
            if (!isDetached() && context != null) {
                ContentResolver cr = context.getApplicationContext()
                        .getContentResolver();
                Uri uri = Uri.parse("content://com.bravimex.walkfit.steps.provider/data");
                try {
                    Cursor c = cr.query(uri, null, null, null, null);
                    if (c != null) {
                        if (c.getCount() != 0) {
                            // Only the first row is read: steps becomes the text and calories
                            // becomes the hint, both read as strings.
                            c.moveToFirst();
                            String steps = c.getString(c.getColumnIndex("steps"));
                            String calories = c.getString(c.getColumnIndex("calories"));
                            labelHolder.setText(steps);
                            labelHolder.setHint(calories);
                        }
                        c.close();
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException during the query is logged, and the holder is
                    // returned with whatever it holds so far.
                    LogUtils.logError(TAG, "NullPointerException");
                    e.printStackTrace();
                }
            }
            return labelHolder;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (sportCard != null && result != null) {
                sportCard.setSportInfo((LabelHolder) result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ScheduleLoadTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            Context context = HomeFragment.this.context;
            if (!isDetached()) {
                if (context != null) {
                    ArrayList<ScheduleEvent> schedules = ScheduleRepository.queryEvents(context,
                            false);
                    // Only the earliest event returned is shown. When there is none, when context
                    // is null, or when isDetached() is true, null is passed on to the card.
                    if (schedules.size() > 0) {
                        return schedules.get(0);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unlike the other two tasks, a null result is also passed to the card here rather
            // than skipped.
            if (scheduleCard != null) {
                scheduleCard.setScheduleEvent((ScheduleEvent) result);
            }
        }
    }

}
