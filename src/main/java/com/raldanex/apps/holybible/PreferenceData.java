/*
 * Plain record with no behavior. The app and description texts each come as a base field plus Pt,
 * Es, Fr and Ru variants.
 */
package com.raldanex.apps.holybible;

class PreferenceData {
    int crossId;
    String avatarUrl;
    String locale;
    String title;
    String subtitle;
    String message;
    String buttonText;
    String imageUrl;
    String iconUrl;
    String linkUrl;
    String storeUrl;
    String packageName;
    String shareText;
    String headerText;
    String footerText;
    String note;
    String app;
    String appPt;
    String appEs;
    String appFr;
    String appRu;
    String description;
    String descriptionPt;
    String descriptionEs;
    String descriptionFr;
    String descriptionRu;
    String screen1;
    String screen2;
    String screen3;
}
