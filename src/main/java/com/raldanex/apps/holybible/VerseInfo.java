/*
 * Plain record of a name with a depth and title id.
 */
package com.raldanex.apps.holybible;

class VerseInfo {
    String name;
    long depth;
    long titleId;
}
