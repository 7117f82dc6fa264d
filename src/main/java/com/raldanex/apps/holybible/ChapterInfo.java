package com.raldanex.apps.holybible;

public class ChapterInfo {
    long bookId;
    long firstVerseId;
    long lastVerseId;
}
