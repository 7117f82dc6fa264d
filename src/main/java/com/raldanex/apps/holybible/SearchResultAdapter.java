/*
 * Binds search result rows from a cursor and marks where the search text occurs. Each row's text
 * column is split into verse lines. Every line that contains the search text, ignoring case, adds
 * its 1-based number to the title, and the first such line is shown with the match emphasized.
 * Rows with no matching line fall back to the verse column and hide the verse text view.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class SearchResultAdapter extends SimpleCursorAdapter
{
    /**
     * Kept from the constructor and matched case-insensitively against each verse line during
     * bind.
     */
    String searchText = "";

    public SearchResultAdapter(Cursor cr, String text)
    {
        // The from names and single to id serve only the base class; bindView is overridden and
        // reads columns by position: 3 level, 4 book, 5 chapter, 6 text, 7 verse.
        super(main.appContext, R.layout.row_search, cr, new String[] {"_id", "db_id", "parent_id", "level", "book", "chapter",
            "text", "verse"}, new int[] {R.id.text});

        searchText = text;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        if (cursor == null)
            return;

        int pos = cursor.getPosition();
        // Rows alternate by cursor position: even rows get the grey selector and odd rows get the
        // white one.
        if(pos % 2 == 0)
            view.setBackground(main.appContext.getResources().getDrawable(R.drawable.selector_row_grey));
        else
            view.setBackground(main.appContext.getResources().getDrawable(R.drawable.selector_row_white));

        TextView titleText = view.findViewById(R.id.name);
        TextView verseText = view.findViewById(R.id.text);

        ImageView iconImageView = view.findViewById(R.id.icon);
        // Level 0 shows the chapter icon, and any other level shows the book icon.
        if(cursor.getInt(3) == 0)    // DB_LEVEL_CHAPTER
            iconImageView.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.menu_chapter));
        else
            iconImageView.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.menu_book));

        String verses = "";
        String highlightedVerse = "";
        String rowText = cursor.getString(6);
        if(rowText != null && rowText.length() > 0)
        {
            // Line index i becomes verse number i+1. Lines that are null, or that lack the search
            // text ignoring case, are skipped.
            String[] lines = StorageLocator.parseVerseLines(rowText);
            if(lines != null)
            {
                for(int i=0; i<lines.length; i++)
                {
                    if(lines[i] != null && lines[i].toLowerCase().indexOf(searchText.toLowerCase()) != -1)
                    {
                        if(verses == "")
                        {
                            verses = ":(";
                            highlightedVerse = (i+1) + ". " + lines[i];
                            int idx = highlightedVerse.toLowerCase().indexOf(searchText.toLowerCase());
                            if(idx != -1)
                            {
                                String matched = highlightedVerse.substring(idx, idx + searchText.length());
                                String left = highlightedVerse.substring(0, idx);
                                String right = highlightedVerse.substring(idx + matched.length());
                                highlightedVerse = left + "<big><b><i>" + matched + "</i></b></big>" + right;
                            }
                        }
                        verses += (i+1) + ", ";
                    }
                }
            }
        }

        if(verses.length() > 0)
            verses = verses.substring(0, verses.length() - 2) + ")";

        // A non-empty highlighted verse means at least one line matched, so the matched verse
        // numbers and the HTML-rendered first verse are shown.
        if(highlightedVerse != null && highlightedVerse.length() > 0)
        {
            titleText.setText(cursor.getString(4) + ", " + cursor.getString(5) + verses);
            verseText.setText(Html.fromHtml(highlightedVerse));
            verseText.setVisibility(View.VISIBLE);
        }
        else
        {
            // When nothing matched, the title uses the verse column after a colon if that column
            // is present, and otherwise shows just the book and chapter.
            if(cursor.getString(7) != null && cursor.getString(7).length() > 0)
                titleText.setText(cursor.getString(4) + ", " + cursor.getString(5) + ":" + cursor.getString(7));
            else
                titleText.setText(cursor.getString(4) + ", " + cursor.getString(5));
            verseText.setVisibility(View.GONE);
        }
    }
}
