package com.example.releasenotesdownloader.redmine;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * The notes of one application version: its name, its publication date in epoch milliseconds and
 * the tasks completed in it.
 */
public class ApplicationVersionReleaseNote {
    private String versionName;
    private Long versionDate;
    private ArrayList<VersionTaskData> completedTasksData = new ArrayList<>();

    public String getVersionName() {
        return versionName;
    }

    public Long getVersionDate() {
        return versionDate;
    }

    public ArrayList<VersionTaskData> getCompletedTasksData() {
        return completedTasksData;
    }

    /**
     * A completed task, with its title in several languages keyed by language code.
     */
    public static class VersionTaskData {
        private Map<String, String> titles;

        /**
         * The title in the locale's language, else the English one, else any title there is.
         */
        public String getTaskTitle(Locale locale) {
            String title = "";
            if (titles != null && !titles.isEmpty()) {
                if (titles.containsKey(locale.getLanguage())) {
                    title = titles.get(locale.getLanguage());
                } else if (titles.containsKey("en")) {
                    title = titles.get("en");
                } else {
                    title = titles.values().iterator().next();
                }
            }
            return title;
        }
    }
}
