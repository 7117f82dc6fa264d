/*
 * Draws one row per BibleItem for the Bible list, showing its title, short name and language, an
 * icon for where its file is kept, and a progress bar with percent text while the book is locked.
 * Rows are read from the books field. refreshBooks replaces that field with the shared
 * main.bibleItems array and then asks the list to redraw.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class BookListAdapter extends ArrayAdapter<BibleItem> 
{
	private final Context context;
	private BibleItem[] books;

	public BookListAdapter(Context context, BibleItem[] items) 
	{
		super(context, R.layout.row_main_book, items);
		this.context = context;
		this.books = items;
	}
	
	/**
	 * Takes the shared array by reference, so changes made to its entries elsewhere, such as
	 * progress or locked, show after the redraw.
	 */
	public void refreshBooks()
	{
		this.books = main.bibleItems;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View theRowView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on each call, so every gravity, visibility and background set
		// below starts from the layout's defaults.
		View rowView = inflater.inflate(R.layout.row_main_book, parent, false);
		
		// Label = TextView in row_main_book.xml layout
		TextView textLabel = (TextView) rowView.findViewById(R.id.label);
		TextView textShortName = (TextView) rowView.findViewById(R.id.bible_row_additional);
		TextView textLocalization = (TextView) rowView.findViewById(R.id.bible_row_localization);

		// Icon = ImageView in row_main_book.xml layout
		ImageView imageView = (ImageView) rowView.findViewById(R.id.iconBook);

		BibleItem book = books[position];
		
		// Right-to-left books align both texts to the bottom right; the block below may still
		// override the label's gravity.
		if (book.rtl)
			{
			textLabel.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			textShortName.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
		
		if (book != null)
			if (book.shortName == null)
				{
				textShortName.setVisibility(View.GONE);
				if (book.rtl)
					textLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				else
					textLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				}
		
		// Both texts shrink to fit in 1sp steps, the label between 11 and 18sp and the short name
		// between 6 and 12sp.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textLabel, 11, 18, 1, TypedValue.COMPLEX_UNIT_SP);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textShortName, 6, 12, 1, TypedValue.COMPLEX_UNIT_SP);
		
		textLabel.setText(books[position].title);
		textShortName.setText(books[position].shortName);
		textLocalization.setText(books[position].language);

		if (book.locked)
			rowView.setBackground(context.getResources().getDrawable(R.drawable.listview_selector_bible_loading_xml));

		if (book.locked)
		{
			// While the book is locked, the short name text is replaced by the progress percent;
			// the icon is book_int when chunkCount is positive and the disabled one otherwise.
			if (book.chunkCount > 0)
				{
					imageView.setImageResource(R.drawable.book_int);
					// progress holds the copy's percent (DatabaseCopyTask).
					textShortName.setText(context.getResources().getString(R.string.app_message_progress_bar_text_1) + " " + Long.toString(book.progress) + "% ");
				}
			else
			{
				imageView.setImageResource(R.drawable.book_sd_disabled);
				textShortName.setText(context.getResources().getString(R.string.app_message_progress_bar_text_1) + " " + Long.toString(book.progress) + "% ");
			}
		}
		else
		{
			// Update what icon is displaying (internal/sd card/not supported format)
			long dbFileExistsIn = StorageLocator.findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, book.fileName);
			// A result of 1 means the SD card and any other positive value means internal data;
			// zero or less falls back to chunkCount, as in the locked case.
			if (dbFileExistsIn > 0)
			{
				if (dbFileExistsIn == 1)  // in sd card
					imageView.setImageResource(R.drawable.book_sd);
				else // in internal app data
					imageView.setImageResource(R.drawable.book_int);
			}
			else
			{
				if ( book.chunkCount > 0 )
					{
					imageView.setImageResource(R.drawable.book_int);
					}
				else  // no download
					imageView.setImageResource(R.drawable.book_sd_disabled);
			}
		}
		
		// Show the progress bar only while the book is locked
		ProgressBar proggyBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
		
		// Together these two checks show the bar only while the book is locked, whatever its state
		// in the inflated layout.
		if ((proggyBar.getVisibility() == View.GONE) && book.locked)
			proggyBar.setVisibility(View.VISIBLE);
		if ((proggyBar.getVisibility() == View.VISIBLE) && (!book.locked))
			proggyBar.setVisibility(View.GONE);
			
		// The bar's progress is set from progress, the same value shown as the percent text.
		proggyBar.setProgress(book.progress);
		
		return rowView;
	}
	
}
