/*
 * Plain record of one headline with read, bookmark and note flags.
 */
package com.raldanex.apps.holybible;

public class HeadlineItem {
    long headlineId;
    String headlineTitle;
    String headlineText;
    boolean isRead;
    boolean hasBookmark;
    boolean hasNote;
}
