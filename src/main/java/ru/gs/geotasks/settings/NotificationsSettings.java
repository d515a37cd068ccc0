package ru.gs.geotasks.settings;

/**
 * A user's push settings as the server sends them with the user: the push rule chosen for each
 * kind of event (ids of the rules in JIssuesPushRule, JPlacesPushRule, JChatPushRule and
 * JInvitesPushRule). Gson fills and writes it; a missing kind stays null.
 */
public class NotificationsSettings {
    Long issues;
    Long places;
    Long chat;
    Long invites;
}
