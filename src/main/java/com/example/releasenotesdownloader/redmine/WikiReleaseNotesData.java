package com.example.releasenotesdownloader.redmine;

import java.util.ArrayList;

/**
 * The release notes of a project: one entry per application version.
 */
public class WikiReleaseNotesData {
    private ArrayList<ApplicationVersionReleaseNote> data = new ArrayList<>();

    public ArrayList<ApplicationVersionReleaseNote> getData() {
        return data;
    }
}
