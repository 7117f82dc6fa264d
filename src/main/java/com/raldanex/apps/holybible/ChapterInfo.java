/*
 * Plain three-field record: an id, its parent id and level.
 */
package com.raldanex.apps.holybible;

public class ChapterInfo {
    long id;
    long parentId;
    long level;
}
