/*
 * Base push rule record that exposes its server id and title as a catalog item, plus a holder for
 * rule lists grouped by kind.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;

public class JPushRule extends SugarRecord<JPushRule> implements ICatalogItem {

    long id;
    String title;

    @Override
    public String getName() {
        return title;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * Holds the four rule lists by kind. As an inner class, each instance needs an enclosing
     * JPushRule. The getters return the lists as held, which may be null.
     */
    public class AllPushRules {
        List<JChatPushRule> chat;
        List<JInvitesPushRule> invites;
        List<JIssuesPushRule> issues;
        List<JPlacesPushRule> places;

        public List<JIssuesPushRule> getIssuesPushRules(){
            return issues;
        }

        public List<JPlacesPushRule> getPlacesPushRules(){
            return places;
        }

        public List<JChatPushRule> getChatPushRules() {
            return chat;
        }

        public List<JInvitesPushRule> getInvitesPushRules() {
            return invites;
        }
    }

}
