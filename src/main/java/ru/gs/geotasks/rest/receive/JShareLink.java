/*
 * Share-link reply for an issue; only the short form is exposed.
 */
package ru.gs.geotasks.rest.receive;

public class JShareLink {
    String shortLink;
    String link;

    public String getShortLink() {
        return shortLink;
    }
}
