/*
 * Turns an array of headline entries into list rows, choosing a mirrored layout for right-to-left
 * bibles. Each row shows the headline text or a stored note as its description, is tinted when
 * read, and gets an icon picked from read state, list mode and note/bookmark flags. The array
 * lives in items, which setItems swaps and getCount measures, so the list only asks for positions
 * that exist. getView reads the shared static state in main for the current bible, mode, bookmark
 * store and database. Tapping a row's read area writes the flipped read flag to
 * main.bookmarkStore, then reloads the list from main.database through main.headlineAdapter.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapts headline entries to the list widget, including row background,
 * read toggle, badges, and title sizing.
 */
public class HeaderAdapter extends ArrayAdapter<HeadlineItem> {
    private final Context context;
    private HeadlineItem[] items;

    /**
     * The base class gets only the layout, not the array, so its own list stays empty; getCount
     * and getView are overridden to read items instead.
     */
    public HeaderAdapter(Context context, HeadlineItem[] headlineItems) {
        super(context, R.layout.row_header);
        this.context = context;
        this.items = headlineItems;
    }

    /** Replaces rows and optionally refreshes the adapter. */
    public void setItems(HeadlineItem[] newItems, boolean notify) {
        // With notify false the list is not told of the new array until something calls
        // notifyDataSetChanged.
        this.items = newItems;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows rather than failing.
        return items != null ? items.length : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No view recycling: convertView is ignored and a fresh row is inflated on every call,
        // then replaced with the mirrored layout when the current bible is right to left.
        View rowView = inflater.inflate(R.layout.row_header, parent, false);
        // A null currentBible keeps the left-to-right layout here.
        if (main.currentBible != null && main.currentBible.rtl) {
            rowView = inflater.inflate(R.layout.row_header_rtl, parent, false);
        }

        final TextView label = (TextView) rowView.findViewById(R.id.label);
        final TextView description = (TextView) rowView.findViewById(R.id.description);
        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        ImageView readView = (ImageView) rowView.findViewById(R.id.read);
        LinearLayout readLayout = (LinearLayout) rowView.findViewById(R.id.ll_read);
        final LinearLayout row = (LinearLayout) rowView.findViewById(R.id.row);

        // An out-of-range position or a null entry gets the bare inflated row, which can happen
        // when items was swapped through setItems without notifying.
        if (items == null || items.length <= position || items[position] == null) {
            return rowView;
        }

        final HeadlineItem item = items[position];

        // Null or empty headline text hides the description, which also stops the posted
        // title-height cap below from applying.
        if (item.headlineText != null && item.headlineText.length() > 0) {
            description.setText(item.headlineText);
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // A stored note replaces the headline text only when the flag is set, the store reports a
        // note for this bible and headline id, and the note text is non-empty; otherwise the
        // headline text and visibility set above stand.
        if (item.hasNote) {
            if (main.bookmarkStore.hasNote(main.currentBible.bibleId, item.headlineId, -1L)) {
                String noteText = main.bookmarkStore.getNoteText(main.currentBible.bibleId, item.headlineId, -1L);
                if (noteText != null && noteText.length() > 0) {
                    description.setText(noteText);
                    description.setVisibility(View.VISIBLE);
                }
            }
        }

        int readTint = main.appContext.getResources().getColor(R.color.skyblue25Alfa);
        int unreadTint = main.appContext.getResources().getColor(R.color.transparent);

        // Read rows get the skyblue25Alfa background and unread rows a transparent one, built
        // fresh for each row.
        row.setBackground(item.isRead
                ? StorageLocator.createButtonDrawable(0, 0, readTint, readTint, true, false)
                : StorageLocator.createButtonDrawable(0, 0, unreadTint, unreadTint, true, false));

        // Unread rows keep the read image from the freshly inflated layout, since no recycled view
        // can carry over another row's state.
        if (item.isRead) {
            readView.setImageResource(R.drawable.list_read_active);
        }

        // The icon is chosen by read state, then mode, then text direction for books only, then
        // the note/bookmark flags; for example a read chapter in mode 2 with a note but no
        // bookmark gets chapter_note_read, and an unread book in a right-to-left bible with only a
        // bookmark gets book_bm_rtl.
        int iconRes = 0;

        // mode 2 lists chapters, otherwise books
        if (item.isRead) {
            // Chapter icons have no right-to-left variants, so direction is checked only on the
            // book branch.
            if (main.currentMode == 2) {
                if (item.hasNote || item.hasBookmark) {
                    if (item.hasNote && item.hasBookmark) { iconRes = R.drawable.chapter_note_bm_read; }
                    else if (item.hasNote) { iconRes = R.drawable.chapter_note_read; }
                    else if (item.hasBookmark) { iconRes = R.drawable.chapter_bm_read; }
                } else {
                    iconRes = R.drawable.chapter_read;
                }
            } else {
                if (!main.currentBible.rtl) {
                    if (item.hasNote || item.hasBookmark) {
                        if (item.hasNote && item.hasBookmark) { iconRes = R.drawable.book_note_bm_read; }
                        else if (item.hasNote) { iconRes = R.drawable.book_note_read; }
                        else if (item.hasBookmark) { iconRes = R.drawable.book_bm_read; }
                    } else {
                        iconRes = R.drawable.book_read;
                    }
                } else {
                    if (item.hasNote || item.hasBookmark) {
                        if (item.hasNote && item.hasBookmark) { iconRes = R.drawable.book_note_bm_read_rtl; }
                        else if (item.hasNote) { iconRes = R.drawable.book_note_read_rtl; }
                        else if (item.hasBookmark) { iconRes = R.drawable.book_bm_read_rtl; }
                    } else {
                        iconRes = R.drawable.book_read_rtl;
                    }
                }
            }
        } else {
            if (main.currentMode == 2) {
                if (item.hasNote || item.hasBookmark) {
                    if (item.hasNote && item.hasBookmark) { iconRes = R.drawable.chapter_note_bm; }
                    else if (item.hasNote) { iconRes = R.drawable.chapter_note; }
                    else if (item.hasBookmark) { iconRes = R.drawable.chapter_bm; }
                } else {
                    iconRes = R.drawable.chapter;
                }
            } else {
                if (!main.currentBible.rtl) {
                    if (item.hasNote || item.hasBookmark) {
                        if (item.hasNote && item.hasBookmark) { iconRes = R.drawable.book_note_bm; }
                        else if (item.hasNote) { iconRes = R.drawable.book_note; }
                        else if (item.hasBookmark) { iconRes = R.drawable.book_bm; }
                    } else {
                        iconRes = R.drawable.book;
                    }
                } else {
                    if (item.hasNote || item.hasBookmark) {
                        if (item.hasNote && item.hasBookmark) { iconRes = R.drawable.book_note_bm_rtl; }
                        else if (item.hasNote) { iconRes = R.drawable.book_note_rtl; }
                        else if (item.hasBookmark) { iconRes = R.drawable.book_bm_rtl; }
                    } else {
                        iconRes = R.drawable.book_rtl;
                    }
                }
            }
        }

        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        }

        // The listener captures item as built for this row; each click reloads the children of
        // main.appState.recUid with notify, so the next tap works on a newly built item with the
        // updated isRead.
        readLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.setSelected(!row.isSelected());
                main.bookmarkStore.setRead(!item.isRead, main.currentBible.bibleId, item.headlineId);
                main.headlineAdapter.setItems(main.database.getChildTitles(main.appState.recUid), true);
            }
        });

        // The title shrinks uniformly between 10sp and 16sp in 1sp steps to fit its bounds.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        label.setText(item.headlineTitle);
        // Height is only known after layout, so the check is posted; when a description is visible
        // the title is capped at 44dp.
        label.post(new Runnable() {
            @Override
            public void run() {
                // With the description hidden the title keeps its auto-sized height; 44dp goes
                // through StorageLocator.dpToPx so the comparison and the new height are both in
                // pixels.
                if (description.getVisibility() == View.VISIBLE && label.getHeight() > StorageLocator.dpToPx(44)) {
                    label.setHeight(StorageLocator.dpToPx(44));
                }
            }
        });

        return rowView;
    }
}
