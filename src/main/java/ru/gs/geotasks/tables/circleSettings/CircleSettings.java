/*
 * Per-circle monitoring modes and invite rights, persisted as a set of Gson JSON strings under one
 * key of the app's default shared preferences. saveList replaces the whole set, and the two
 * getters parse it again on each call, so callers get new objects every time.
 */
package ru.gs.geotasks.tables.circleSettings;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.receive.MonitoringMode;

public class CircleSettings
{
    public static final String INVITES_SETTINGS_KEY = "INVITES_SETTINGS_KEY";

    public long circleId;
    public MonitoringMode[] monitoringModes;
    public CommonInvitesSettings invites;

    public static void saveList(List<CircleSettings> circleSettingsList)
    {
        // A set drops duplicates, so two settings with identical JSON are stored once, and the
        // order of the list is not kept.
        Set<String> values = new HashSet<>();
        Gson gson = new Gson();
        for (CircleSettings circleSettings : circleSettingsList)
        {
            values.add(gson.toJson(circleSettings));
        }
        // commit applies the change before returning, so the getters see the new set right after
        // this call.
        MyApp.getInstance().getDefaultPreferences().edit().putStringSet(INVITES_SETTINGS_KEY, values).commit();
    }

    public static List<CircleSettings> getCirclesSettings()
    {
        Set<String> values = MyApp.getInstance().getDefaultPreferences().getStringSet(INVITES_SETTINGS_KEY, new HashSet<String>());
        List<CircleSettings> circleSettingsList = new LinkedList<>();
        Gson gson = new Gson();
        for (String value : values)
        {
            circleSettingsList.add(gson.fromJson(value, CircleSettings.class));
        }
        return circleSettingsList;
    }

    public static CircleSettings getOneCircleSettings(long circleId)
    {
        // Parses entries one at a time until a circleId matches; returns null when none does or
        // the key is absent.
        Set<String> values = MyApp.getInstance().getDefaultPreferences().getStringSet(INVITES_SETTINGS_KEY, new HashSet<String>());
        Gson gson = new Gson();
        for (String value : values)
        {
            CircleSettings circleSettings = gson.fromJson(value, CircleSettings.class);
            if (circleSettings.circleId == circleId)
            {
                return circleSettings;
            }
        }
        return null;
    }


}
