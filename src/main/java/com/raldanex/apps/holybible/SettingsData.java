/*
 * Plain record with no behavior. The alert caption and text each have a base field plus Pt, Es, Fr
 * and Ru variants, and the alert's start and end times are longs.
 */
package com.raldanex.apps.holybible;

class SettingsData {
    boolean enabled;
    int type;
    String timeFormat;
    String currency;
    String locale;
    String avatarUrl;
    String linkColor;
    String title;
    String message;
    String buttonText;
    String imageUrl;
    String linkUrl;
    String packageName;
    String note;
    long lastReadTime;
    long lastSyncTime;
    boolean alertDisabled;
    int alertId;
    String alertCaption;
    String alertCaptionPt;
    String alertCaptionEs;
    String alertCaptionFr;
    String alertCaptionRu;
    String alertText;
    String alertTextPt;
    String alertTextEs;
    String alertTextFr;
    String alertTextRu;
    String alertLink;
    String alertImageLink;
    long alertStartTime;
    long alertEndTime;
}
