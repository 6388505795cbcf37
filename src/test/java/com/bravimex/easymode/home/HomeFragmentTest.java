package com.bravimex.easymode.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.home.fragment.HomeFragment;
import com.bravimex.easymode.util.WeatherUtils;
import com.bravimex.easymode.widget.CalendarWidgetView;
import com.bravimex.easymode.widget.WeatherWidgetView;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;
import com.bravimex.stubs.StandInProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeFragmentTest extends AppTestCase {

    private HomeFragment startHome(boolean multiWindow) throws Exception {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class);
        // Multi-window mode is set before setup so the fragment chooses its layout when it is
        // first created; in these tests true gives the calendar and steps cards.
        shadowOf(controller.get()).setInMultiWindowMode(multiWindow);
        controller.setup();
        // An always-true condition just drains the main looper once, so posted work has run before
        // the fragment is looked up.
        TestSupport.waitFor(() -> true);
        return TestSupport.page(controller.get(), HomeFragment.class, 0);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static View card(ViewGroup slot) {
        // A slot holds its card as its first child.
        return slot.getChildAt(0);
    }

    @Test
    public void clockCardShowsTheNextAlarmAndFollowsTheAlarmBroadcast() throws Exception {
        HomeFragment home = startHome(false);
        View clock = card(home.firstCard);
        // No alarm is set yet, so the alarm text starts out hidden.
        assertEquals(View.GONE, clock.findViewById(R.id.weather_alarmclock).getVisibility());

        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        // An alarm one hour ahead followed by the alarm broadcast must make the card read the next
        // alarm again and show both its text and its icon.
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + 3_600_000L, show), show);
        home.getActivity().sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        TestSupport.waitFor(() -> clock.findViewById(R.id.weather_alarmclock).getVisibility()
                == View.VISIBLE);
        assertTrue(text(clock, R.id.weather_alarmclock).length() > 0);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.alarmicon).getVisibility());
    }

    /**
     * Code 14 falls in WeatherUtils' rain range, which gives the Rain description checked later;
     * the phrase is empty, so that text can't come from the row's phrase.
     */
    private void insertWeather() {
        ContentValues row = new ContentValues();
        row.put(WeatherUtils.WeatherNewUri.CITY, "Lyon");
        row.put(WeatherUtils.WeatherNewUri.TEMPERATURE, "21");
        row.put(WeatherUtils.WeatherNewUri.LOW, "12");
        row.put(WeatherUtils.WeatherNewUri.HIGH, "25");
        row.put(WeatherUtils.WeatherNewUri.PHRASE, "");
        row.put(WeatherUtils.WeatherNewUri.ACC_CODE, 14);
        context.getContentResolver().insert(WeatherUtils.WeatherNewUri.CONTENT_URI, row);
    }

    @Test
    public void weatherCardShowsTheProvidersWeather() throws Exception {
        insertWeather();
        View weather = card(startHome(false).secondCard);
        TestSupport.waitFor(() -> text(weather, R.id.city).equals("Lyon"));
        // The degree sign comes from WeatherUtils, and the card builds the range text from the
        // stored low of 12 and high of 25.
        assertEquals("21°", text(weather, R.id.current_temperature));
        assertEquals("12°C~25°C", text(weather, R.id.temperature_range));
        assertEquals("Rain", text(weather, R.id.weather_text));
        assertEquals(View.VISIBLE, weather.findViewById(R.id.weather_icon).getVisibility());
    }

    @Test
    public void compactLayoutFillsAWeatherCardPlacedInASlotToo() throws Exception {
        insertWeather();
        HomeFragment home = startHome(true);
        // Replaces the card views, then detaches and reattaches the fragment with commitNow so its
        // view is rebuilt at once with the new cards; the weather card must then sit in the first
        // slot and still fill from the provider.
        home.setCardViews(new ArrayList<View>(Arrays.asList(
                new CalendarWidgetView(home.getActivity()), new WeatherWidgetView(home.getActivity()))));
        FragmentManager fragments = home.getFragmentManager();
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();

        View weather = card(home.firstCard);
        TestSupport.waitFor(() -> text(weather, R.id.city).equals("Lyon"));
    }

    @Test
    public void weatherCardWithoutAProviderRowShowsTheNoWeatherText() throws Exception {
        // With no provider row, queryWeather returns its fallback: the city slot shows the
        // no-weather text, the range shows placeholders, and the no-weather icon takes the weather
        // icon's place.
        View weather = card(startHome(false).secondCard);
        TestSupport.waitFor(() -> text(weather, R.id.city).equals("No weather data"));
        assertEquals("_ _°C~_ _°C", text(weather, R.id.temperature_range));
        assertEquals(View.VISIBLE, weather.findViewById(R.id.no_weather_icon).getVisibility());
        assertEquals(View.GONE, weather.findViewById(R.id.weather_icon).getVisibility());
    }

    @Test
    public void calendarClickWithoutPermissionAsksAndOpensTheCalendarOnceGranted() throws Exception {
        HomeFragment home = startHome(true);
        View calendar = card(home.firstCard);
        assertEquals("Add an event", text(calendar, R.id.schedule_content));

        // Without READ_CALENDAR the click must ask for it; Robolectric records both the request
        // and the permission activity it starts.
        calendar.performClick();
        ShadowActivity activity = shadowOf(home.getActivity());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                activity.getNextStartedActivity().getAction());

        // The permission is granted first and the result is then delivered through the activity,
        // after which the card must open the calendar at a time URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        home.getActivity().onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent opened = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getData().toString().startsWith("content://com.android.calendar/time/"));
    }

    @Test
    public void calendarCardShowsTheNextEventAndOpensIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        long now = System.currentTimeMillis();
        // One past event and two future ones are inserted out of start order; the card must pick
        // the earliest future event, Dentist one hour ahead, over Later two hours ahead.
        insertEvent("Past", now - 3_600_000L);
        insertEvent("Later", now + 7_200_000L);
        insertEvent("Dentist", now + 3_600_000L);

        HomeFragment home = startHome(true);
        View calendar = card(home.firstCard);
        TestSupport.waitFor(() -> text(calendar, R.id.schedule_content).equals("Dentist"));

        calendar.performClick();
        Intent opened = shadowOf(home.getActivity()).getNextStartedActivity();
        // Dentist is the third event inserted, and the opened URI must end in 3.
        assertEquals("content://com.android.calendar/events/3", opened.getData().toString());
    }

    private void insertEvent(String title, long start) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.ALL_DAY, 0);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    @Test
    public void stepsCardShowsTheStepsAndOpensTheStepsApp() throws Exception {
        ContentValues steps = new ContentValues();
        steps.put("steps", "1234");
        steps.put("calories", "56");
        context.getContentResolver().insert(
                android.net.Uri.parse("content://" + StandInProvider.STEPS_AUTHORITY + "/data"), steps);
        StandInApps.install(context, "com.bravimex.walkfit", "com.bravimex.walkfit.Main", "Walk", false);

        HomeFragment home = startHome(true);
        View sport = card(home.secondCard);
        TestSupport.waitFor(() -> text(sport, R.id.steps).equals("1234"));

        sport.performClick();
        Intent opened = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals("com.bravimex.walkfit", opened.getComponent().getPackageName());
        // The launch is logged under the card's own name, not under the package of the app it
        // opened.
        assertTrue(TestSupport.logged("app_launched", "package_name=widget_sport"));
    }

    @Test
    public void clockAndWeatherClicksOpenTheirApps() throws Exception {
        StandInApps.install(context, "com.android.deskclock", "com.android.deskclock.Clock", "Clock", true);
        StandInApps.install(context, "com.bravimex.weathergo", "com.bravimex.weathergo.Main", "Go", false);
        HomeFragment home = startHome(false);
        ShadowActivity activity = shadowOf(home.getActivity());

        // The clock click goes to the clockview inside the first card, while the weather click
        // goes to the whole second card.
        home.firstCard.findViewById(R.id.clockview).performClick();
        assertEquals("com.android.deskclock", activity.getNextStartedActivity().getComponent().getPackageName());
        card(home.secondCard).performClick();
        assertEquals("com.bravimex.weathergo", activity.getNextStartedActivity().getComponent().getPackageName());
    }
}
