package com.raldanex.apps.holybible;

class VerseInfo {
    String name;
    long verseId;
    long verseCount;
}
