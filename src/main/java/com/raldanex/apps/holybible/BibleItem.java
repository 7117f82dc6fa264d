/*
 * Plain data record for one Bible entry. SplashActivity reads its fileName, rowCount and rootId to
 * open the text and list its pages.
 */
package com.raldanex.apps.holybible;

public class BibleItem {
    long bibleId;
    String title;
    String shortName;
    String description;
    String fileName;
    String tag;
    String language;
    boolean downloaded;
    boolean placed;
    boolean locked;
    int rootId;
    int chunkCount;
    boolean hasImages;
    String copyright;
    boolean rtl;
    int progress;
    int rowCount;
}
