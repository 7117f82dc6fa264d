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
    boolean hasAudio;
    boolean locked;
    int version;
    int progressPercent;
    boolean selected;
    String copyright;
    boolean premium;
    int verseTotal;
    int sortOrder;
}
