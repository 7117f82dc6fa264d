/*
 * Loads one chapter on a worker thread and turns it into a scrollable page of verse views.
 * onPreExecute shows the loading panel. doInBackground reads the names, the reading progress and
 * the per-verse text, colors, bookmarks, notes and image ids, then builds the whole view tree in
 * buildContent. publishProgress makes onProgressUpdate fetch each verse picture on the UI thread,
 * and onPostExecute attaches the tree, fills the bottom progress bar and scrolls to a pending
 * verse. Rows are found again later only by view ids derived from the verse index, which
 * ToggleClickListener and HideRunnable rely on.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Takes no input, publishes a verse index as each progress value and returns an Integer result.
 */
public class ChapterLoadTask extends AsyncTask<Void, Integer, Integer>
{
	protected Context context = null;
	/**
	 * Root of the built chapter. It stays null when the chapter has no verse text, and both
	 * onProgressUpdate and onPostExecute then return without touching any view.
	 */
	protected LinearLayout contentLayout = null;
	/**
	 * These containers are set in onPreExecute from rootView. ToggleClickListener and HideRunnable
	 * search textContainer for a verse's button row, so they work only after the built chapter has
	 * been added to it.
	 */
	protected LinearLayout textContainer;
	protected LinearLayout bottomContainer;
	protected LinearLayout loadContainer;
	protected FrameLayout rootView;
	
	/**
	 * itemId is the chapter's title node and groupId keys the bookmark store lookups. parentId is
	 * the book node above the chapter, filled in doInBackground.
	 */
	protected long itemId;
	long parentId;
	protected long groupId;
	
	/**
	 * Per-verse arrays indexed by verse position. Every store lookup is asked for
	 * verseTexts.length entries, and buildContent indexes all of them with the same counter. A
	 * color of 0 and an image id of 0 both mean none.
	 */
	protected String[] verseTexts = null;
	protected String[] verseNotes = null;
	protected boolean[] verseBookmarks = null;
	protected int[] verseColors = null;
	protected int[] verseImageIds = null;
	protected int chapterNumber;
	
	/**
	 * Chapter counts and read counts for the whole text and for this chapter's book. They are
	 * filled on the worker thread and shown in the bottom bar, where the progress values get a %
	 * sign.
	 */
	int totalCount;
	int bookChapterCount;
	int readCount;
	int bookReadCount;
	float overallProgress;
	float bookProgress;
	
	/**
	 * Read flag of this chapter, used to preselect the checkbox in onPostExecute.
	 */
	boolean checked;
	
	String bookName = "";
	String chapterName = "";
	
	Typeface typeface = null;		// Main Font
	Typeface boldTypeface = null;	// Main Bold Font
	/**
	 * Created in doInBackground before onPostExecute uses it to print the percentages.
	 */
	NumberFormat numberFormat = null;
	
	/**
	 * Only stores the arguments. The container fields stay null until onPreExecute runs.
	 */
	ChapterLoadTask(Context ctx, FrameLayout root, long groupId, long itemId)
	{
		context = ctx;
		rootView = root;
		this.groupId = groupId;
		this.itemId = itemId;		
	}

	/**
	 * Runs on the UI thread before doInBackground.
	 */
	@Override
	protected void onPreExecute()
	{
		// Get containers
		bottomContainer = (LinearLayout)rootView.findViewById(R.id.bottom_container);
		textContainer = (LinearLayout)rootView.findViewById(R.id.text_container);
		loadContainer = ((LinearLayout)rootView.findViewById(R.id.load_container));
		
		// The animation is attached before the panel is made visible, so the fade plays as it
		// appears.
		loadContainer.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		loadContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the worker thread. It gathers every value the page needs and then builds the view
	 * tree, so onPostExecute only has to attach and style it.
	 */
	@Override
	protected Integer doInBackground(Void... params)
	{
		// Get chapter name and book name
		BibleDatabase.TitleNode chapterNode = main.database.getTitle(itemId);
		// Each title node's parentId leads one level up, from chapter to book to Bible.
		BibleDatabase.TitleNode bookNode = main.database.getTitle(chapterNode.parentId);
		BibleDatabase.TitleNode bibleNode = main.database.getTitle(bookNode.parentId);
		
		chapterName = chapterNode.name;
		if(chapterName != null) chapterName = chapterName.trim();
		
		bookName = bookNode.name;
		if(bookName != null) bookName = bookName.trim();
		
		// Load main font and bold font
		typeface = StorageLocator.loadFont(main.appState.fontFace, false);
		boldTypeface = StorageLocator.loadFont(main.appState.fontFace, true);
		
		// Zero minimum and maximum fraction digits turn a percentage into a whole number, e.g.
		// 42.6 is shown as "43".
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		
		// Get read/unread status for this chapter
		parentId = chapterNode.parentId;
		// The read flag and the counts below are all read under groupId.
		checked = main.bookmarkStore.isRead(groupId, itemId);
		
		totalCount = main.database.countTexts();
		bookChapterCount = main.database.countChildren(parentId);
		
		// The chapter totals are passed to the store along with the ids, and its read counts and
		// progress values are shown as they come back.
		readCount = main.bookmarkStore.getReadCount(groupId, totalCount);
		bookReadCount = main.bookmarkStore.getChildReadCount(groupId, parentId, bookChapterCount);
		
		overallProgress = main.bookmarkStore.getReadProgress(groupId, totalCount);
		bookProgress = main.bookmarkStore.getChildReadProgress(groupId, parentId, bookChapterCount);
		
		// Chapter and book positions are made 1-based, while the Bible position is kept as it is.
		// All three form the image lookup key. For example, a chapter orderId of 0 gives chapterId
		// 1, which is also the chapter number printed by verse style 3.
		int chapterId = (int)chapterNode.orderId + 1;
		int bookId = (int)bookNode.orderId + 1;
		int bibleId = (int)bibleNode.orderId;
		
		chapterNumber = chapterId;
		
		// The chapter's stored text is split into one string per verse.
		verseTexts = StorageLocator.parseVerseLines(main.database.getVerseText(itemId));
		// Null or empty text leaves the per-verse arrays null. For null text, buildContent then
		// builds nothing at all.
		if(verseTexts != null && verseTexts.length > 0)
		{
			verseColors = main.bookmarkStore.getVerseColors(groupId, itemId, verseTexts.length);
			verseBookmarks = main.bookmarkStore.getBookmarkedVerses(groupId, itemId, verseTexts.length);
			verseNotes = main.bookmarkStore.getNoteTexts(groupId, itemId, verseTexts.length);
			
			// Image ids are fetched only when images are enabled. Otherwise verseImageIds stays
			// null and buildContent adds no image rows.
			if(main.appState.imagesShow)
			{
				verseImageIds = main.imageDatabase.getImageIds(bibleId, bookId, chapterId, verseTexts.length);
			}
		}
		
		// Builds the views here on the worker thread. They reach the window only when
		// onPostExecute adds contentLayout to textContainer.
		buildContent();
		return 10000;
	}

	/**
	 * Receives a verse index from buildContent's publish loop. The ImageView for that verse has
	 * the id index + 65000.
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// Load verse images
		if(contentLayout == null || values == null) return;
		
		// A NullPointerException during the lookup or the load request is caught, and that verse
		// is simply left without a picture.
		try
		{
			ImageView verseImageView = (ImageView)contentLayout.findViewById(values[0] + 65000);
			
			if(verseImageView == null) return;
			// The picture URL is the base URL, the verse's image id and ".jpg".
			String url = AppConstants.imageBaseUrl + Integer.toString(verseImageIds[values[0]]) + ".jpg";
			
			com.squareup.picasso.Picasso.get()
			.load(url)
			.into(verseImageView, new com.squareup.picasso.Callback()
			{
				@Override
				public void onSuccess()
				{
					// The view starts GONE in buildImageRow and is shown only after a successful
					// load, so a failed load leaves no empty frame.
					verseImageView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError(Exception e)
				{
					
				}
			});
		}
		catch(NullPointerException e)
		{
			// Do nothing
		}
	}
	
	/**
	 * Runs on the UI thread. It does nothing when buildContent built no layout. Otherwise it
	 * styles and wires the bottom bar, attaches the chapter, and queues the hiding of the loading
	 * panel and the scroll to a pending verse.
	 */
	@Override
	protected void onPostExecute(Integer result)
	{
		if(contentLayout != null)
		{
			// Show header layout
			((LinearLayout)rootView.findViewById(R.id.header_layout)).setVisibility(View.VISIBLE);
			
			// Show toolbar at bottom
			TextView progressText = (TextView)bottomContainer.findViewById(R.id.progress_all_text);
			TextView progressInfo = (TextView)bottomContainer.findViewById(R.id.progress_all_text_info);
			TextView bookProgressText = (TextView)bottomContainer.findViewById(R.id.progress_book_text);
			TextView bookProgressInfo = (TextView)bottomContainer.findViewById(R.id.progress_book_text_info);
			TextView allText = (TextView)bottomContainer.findViewById(R.id.all_text);
			TextView bookText = (TextView)bottomContainer.findViewById(R.id.book_text);
			// The divider takes the current font color, so it matches the text in both themes.
			bottomContainer.findViewById(R.id.progress_divider).setBackgroundColor(main.fontColor);
			
			// Set fonts
			if(typeface != null)
			{
				// The fonts are applied only when the regular font loaded. The bold font goes to
				// the two percentages and the regular one to the counts and labels.
				progressText.setTypeface(boldTypeface);
				progressInfo.setTypeface(typeface);
				bookProgressText.setTypeface(boldTypeface);
				bookProgressInfo.setTypeface(typeface);
				allText.setTypeface(typeface);
				bookText.setTypeface(typeface);
			}
			
			// Set colors
			progressText.setTextColor(main.fontColor);
			progressInfo.setTextColor(main.fontColor);
			bookProgressText.setTextColor(main.fontColor);
			bookProgressInfo.setTextColor(main.fontColor);
			allText.setTextColor(main.fontColor);
			bookText.setTextColor(main.fontColor);
			
			// Texts read like "43%" and "(12/28)". The counts come straight from the store, while
			// the percentages are rounded by numberFormat.
			bookProgressText.setText(numberFormat.format(bookProgress) + "%");
			bookProgressInfo.setText("(" + bookReadCount + "/" + bookChapterCount + ")");
			progressText.setText(numberFormat.format(overallProgress) + "%");
			progressInfo.setText("(" + readCount + "/" + totalCount + ")");
			
			final LinearLayout statLayout = (LinearLayout)bottomContainer.findViewById(R.id.ll_stat);
			final LinearLayout readContainer = (LinearLayout)rootView.findViewById(R.id.read_container);
			
			// Set read/unread status for this chapter
			final LinearLayout checkboxLayout = (LinearLayout)bottomContainer.findViewById(R.id.ll_checkbox);
			final ImageView checkboxImage = (ImageView)bottomContainer.findViewById(R.id.img_checkbox);
			TextView checkboxText = (TextView)bottomContainer.findViewById(R.id.text_checkbox);
			
			checkboxText.setTypeface(typeface);
			checkboxText.setTextColor(main.fontColor);
			
			if(main.isDarkTheme)
			{
				checkboxImage.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.btn_checkbox_chapter_xml_white));
			}
			else
			{
				checkboxImage.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.btn_checkbox_chapter_xml));
			}
			
			// The layout starts unselected, so only a chapter already marked as read needs this
			// call.
			if(checked) checkboxLayout.setSelected(true);
			
			checkboxLayout.setOnClickListener(new View.OnClickListener()
			{
				// The read flag here is written under main.currentBible.bibleId, not groupId. Progress
				// is then recomputed from the store, not adjusted locally.
				public void onClick(View v)
				{
					// The selected state is flipped first, so the stored flag and the recomputed
					// numbers below both follow the new state.
					checkboxLayout.setSelected(!checkboxLayout.isSelected());
					main.bookmarkStore.setRead(checkboxLayout.isSelected(), main.currentBible.bibleId,itemId);
					
					float read_progress_all_new = main.bookmarkStore.getReadProgress(main.currentBible.bibleId, totalCount);
					int read_progress_all_count_new = main.bookmarkStore.getReadCount(main.currentBible.bibleId, totalCount);
					float read_progress_book_new = main.bookmarkStore.getChildReadProgress(main.currentBible.bibleId, parentId, bookChapterCount);
					int read_progress_book_count_new = main.bookmarkStore.getChildReadCount(main.currentBible.bibleId, parentId, bookChapterCount);
					
					// Update UI with new number
					bookProgressText.setText(numberFormat.format(read_progress_book_new) + "%");
					bookProgressInfo.setText("(" + read_progress_book_count_new + "/" + bookChapterCount + ")");
					progressText.setText(numberFormat.format(read_progress_all_new) + "%");
					progressInfo.setText("(" + read_progress_all_count_new + "/" + totalCount + ")");
					
					// Briefly show the "read" confirmation
					if(checkboxLayout.isSelected())
					{
						// The confirmation panel slides in only when a chapter is marked as read,
						// and it hides again 1500 ms later. Unmarking only updates the numbers.
						readContainer.setAnimation(AnimationUtils.loadAnimation(context, R.anim.move_up_readden));
						readContainer.setVisibility(View.VISIBLE);
						readContainer.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								readContainer.setVisibility(View.GONE);
							}					
						}, 1500);
					}
				}
			});
			
			statLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping the statistics area opens the statistics dialog.
					Dialogs.showStatsDialog();
				}
			});
			
			// Hide load container
			loadContainer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The loading panel disappears 500 ms after the chapter rows are added below
					// it.
					loadContainer.setVisibility(View.GONE);
				}					
			}, 500);

			// Add text
			textContainer.addView(contentLayout);
			
			// Show bottom container
			bottomContainer.setVisibility(View.VISIBLE);
			
			// Get scroll view layout
			LinearLayout svLayout = ((LinearLayout)rootView.findViewById(R.id.sv_layout));
			
			// Set background, reloading it if its bitmap was recycled
			if(main.backgroundDrawable != null && main.backgroundDrawable.getBitmap() != null && main.backgroundDrawable.getBitmap().isRecycled())
			{
				// The shared drawable is rebuilt only when its bitmap has been recycled. A null
				// drawable or a null bitmap is passed on to setBackground as it is.
				loadBackground();
			}
			
			// Each page's scroll layout takes the shared main.backgroundDrawable, which
			// loadBackground tiles.
			svLayout.setBackground(main.backgroundDrawable);
			
			// Scroll to the pending verse position
			final Handler goToHandler = new Handler();
			// Runs after 25 ms and only for the chapter recorded in recUid that has a pending
			// verse index.
			goToHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					if(main.appState.recUid == itemId && main.appState.lastVerseIndex != -1)
					{
						// The page view is looked up through the page adapter by chapter id, not
						// through rootView.
						View pageView = main.pageAdapter.getPageView((int)itemId);
						ScrollView sv = null;
						LinearLayout headerLayout = null;
						
						if(pageView != null)
						{
							sv = (ScrollView)pageView.findViewById(R.id.sv);
							headerLayout = (LinearLayout)pageView.findViewById(R.id.header_layout);
						}
						
						if(sv != null) 
						{
							// Verse rows carry the id index + 50000. The target scroll is the
							// row's top plus the header height, e.g. a row top of 800 px and a
							// header of 120 px gives 920.
							LinearLayout verseRow = (LinearLayout)sv.findViewById(main.appState.lastVerseIndex + 50000);
							
							if(verseRow != null)
							{
								sv.setScrollY(verseRow.getTop() + headerLayout.getHeight());
							}
						}
						
						// Reset whether or not the row was found, so the jump happens only once.
						main.appState.lastVerseIndex = -1;
					}
				}
			}, 25);
		}
	}
	
	/**
	 * Rebuilds the shared page background from the "<background>_x" drawable, then applies
	 * brightness/contrast, saturation and hue in that order. Saturation is offset by 100 before
	 * use, so a stored 0 is passed as 100.
	 */
	protected void loadBackground()
	{
		// The drawable is looked up by name, the chosen background followed by "_x", through
		// getIdentifier.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("drawable/" + main.appState.background + "_x", null, context.getPackageName()));
		bmp = StorageLocator.adjustBrightnessContrast(bmp, main.appState.backgroundContrast, main.appState.backgroundBrightness);
		bmp = StorageLocator.applySaturation(bmp, main.appState.backgroundSaturation + 100);
		bmp = StorageLocator.rotateHue(bmp, main.appState.backgroundHue);
		
		// Replaces the shared drawable. REPEAT on both axes tiles the bitmap across the whole
		// scroll layout.
		main.backgroundDrawable = new BitmapDrawable(bmp);
		main.backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}
	
	/**
	 * For each verse this appends, in order, a verse row, a hidden button row, a note row, an
	 * image row when the verse has an image, and a spacer. Each row gets the verse index plus a
	 * fixed base as its id: 50000 for the verse row, 60000 for the button row, 65000 for the
	 * image, 70000, 80000 and 90000 for the color, note and bookmark cells, and 100000 for the
	 * note row. For example, index 2 has button row 60002, which ToggleClickListener reaches as
	 * 50002 + 10000.
	 */
	protected void buildContent()
	{
		// Right-to-left layout needs a current Bible marked rtl and a recUid other than -1.
		// buildTitleRow and buildVerseRow repeat the same test.
		boolean rtl = (main.currentBible != null) && (main.appState.recUid != -1) && main.currentBible.rtl;
		// Returning here leaves contentLayout null, so the later UI callbacks skip the page.
		if(verseTexts == null) return;
		
		contentLayout = new LinearLayout(main.appContext);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(contentParams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		// With fontBold on, the bold font is used, falling back to the regular font when bold
		// failed to load. With fontBold off, the regular font is used.
		Typeface font = main.appState.fontBold ? boldTypeface : null;
		if(font == null) font = typeface;
		
		// Values
		int padding = StorageLocator.dpToPx(1);
		int oneSpInPx = StorageLocator.spToPx(1);
		int transparentColor = context.getResources().getColor(R.color.transparent);
		
		// Hide and initiate visibility to chapter header layout
		final LinearLayout titleRow = buildTitleRow();
		((TextView)titleRow.getChildAt(0)).setTypeface(boldTypeface);
		((TextView)titleRow.getChildAt(1)).setTypeface(boldTypeface);
		
		// The in-page title is shown only when the action bar is hidden, because otherwise the bar
		// carries the title.
		if(!main.appState.hideActionBar)
		{
			titleRow.setVisibility(View.GONE);
		}
		
		contentLayout.addView(titleRow);
		
		for(int counter = 0; counter < verseTexts.length; ++counter)
		{
			String verseText = verseTexts[counter];
			// A stored color of 0 becomes transparentColor. Later comparisons with
			// transparentColor then mean "this verse has no color".
			final int verseColor = (verseColors != null && verseColors[counter] != 0) ? verseColors[counter] : transparentColor;
			boolean verseBookmark = verseBookmarks != null ? verseBookmarks[counter] : false;
			String noteText = (verseNotes != null && verseNotes[counter] != null) ? verseNotes[counter] : null;
			// An image id of 0 means the verse gets no image row.
			int verseImageId = verseImageIds != null ? verseImageIds[counter] : 0;
			
			// Create layouts
			final LinearLayout verseRow = buildVerseRow();
			// buildVerseRow orders the verse block's children as strip, number, text, or text,
			// number, strip in right-to-left layout. The number is therefore at index 1 either
			// way.
			final LinearLayout verseBlock = (LinearLayout)verseRow.getChildAt(0);
			
			// Row ID
			verseRow.setId(counter + 50000);
			
			// Verse background for locked selection or a colored verse
			if(main.appState.lockClick)
			{
				// With lockClick on, every verse gets a drawable built from its color, even a
				// transparent one. Without it, only colored verses replace the theme selector set
				// in buildVerseRow.
				verseBlock.setBackground(StorageLocator.createThemedButtonDrawable(5, 2, verseColor, verseColor, false, false));
			}
			else if(verseColor != transparentColor)
			{
				verseBlock.setBackground(StorageLocator.createThemedButtonDrawable(5, 2, verseColor, verseColor, true, false));
			}
			
			// Mark verse as bookmarked if it is bookmarked
			final LinearLayout bookmarkStrip = rtl ? (LinearLayout)verseBlock.getChildAt(2) : (LinearLayout)verseBlock.getChildAt(0);
			if(verseBookmark)
			{
				bookmarkStrip.setVisibility(View.VISIBLE);
			}
			
			// Verse number
			final TextView verseNumber = (TextView)verseBlock.getChildAt(1);
			verseNumber.setTypeface(font);
			// The text colors are derived from the verse color, with the enabled flag off while
			// lockClick is on.
			verseNumber.setTextColor(StorageLocator.createButtonTextColors(verseColor, !main.appState.lockClick));
			// The verse number uses 60% of the font size, truncated, e.g. 18 gives 10 sp.
			verseNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(main.appState.fontSize * 0.6));
			
			// Style 1 puts the number in its own view. Styles 2 and 3 prefix it into the verse
			// text. Any other value leaves the number view empty.
			if(main.appState.verseNumStyle == 1)
			{
				// Padding is given in multiples of 1 dp: 3 dp before the number, and 5 dp left and
				// 2 dp right on the row.
				verseNumber.setPadding(3 * padding, 0, 0, 0);
				verseRow.setPadding(5 * padding, 0, 2 * padding, 0);
				
				verseNumber.setText(Integer.toString(counter + 1));
			}
			
			// Verse text
			final justifyTextView verseTextView = rtl ? (justifyTextView)verseBlock.getChildAt(0) : (justifyTextView)verseBlock.getChildAt(2);
			verseTextView.setTypeface(font);
			verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, main.appState.fontSize);
			verseTextView.setTextColor(StorageLocator.createButtonTextColors(verseColor, !main.appState.lockClick));
			verseTextView.setLineSpacing(0.0f, main.appState.lineSpacing);
			
			String displayVerse = verseText;
			
			if(main.appState.verseNumStyle == 2)
			{
				displayVerse = (counter + 1) + ". " + verseText;
			}
			else if(main.appState.verseNumStyle == 3)
			{
				// For example, chapter 5, index 2 reads "5:3 " followed by the verse.
				displayVerse = Integer.toString(chapterNumber) + ":" + Integer.toString(counter + 1) + " " + verseText;
			}
			
			verseTextView.setText(displayVerse);
			
			// Verse block click selection
			verseBlock.setOnClickListener(new ToggleClickListener(this, verseBlock, verseRow));
			// setOnClickListener marks a view as clickable, so this call must come after it to
			// take effect. ToggleClickListener also returns early while lockClick is on.
			verseBlock.setClickable(!main.appState.lockClick);
			
			// Add verse block to chapter layout
			contentLayout.addView(verseRow);
			
			/********************************************
			* Verse button layout
			********************************************/
			final LinearLayout buttonRow = buildButtonRow(main.isDarkTheme);
			// buildButtonRow adds the color, note and bookmark cells in that order. Each cell
			// holds a block, and each block holds an image.
			final LinearLayout colorCell = (LinearLayout)buttonRow.getChildAt(0);
			final LinearLayout noteCell = (LinearLayout)buttonRow.getChildAt(1);
			final LinearLayout bookmarkCell = (LinearLayout)buttonRow.getChildAt(2);
			
			// Block inside block
			final LinearLayout colorBlock = (LinearLayout)colorCell.getChildAt(0);
			final LinearLayout noteBlock = (LinearLayout)noteCell.getChildAt(0);
			final LinearLayout bookmarkBlock = (LinearLayout)bookmarkCell.getChildAt(0);
			
			// Button images
			final ImageView colorImage = (ImageView)colorBlock.getChildAt(0);
			final ImageView noteImage = (ImageView)noteBlock.getChildAt(0);
			final ImageView bookmarkImage = (ImageView)bookmarkBlock.getChildAt(0);
			
			// IDs //
			buttonRow.setId(counter + 60000);
			// Each listener subtracts its base again to get the 0-based verse index, e.g. bookmark
			// cell 90004 gives index 4.
			colorCell.setId(counter + 70000);
			noteCell.setId(counter + 80000);
			bookmarkCell.setId(counter + 90000);
			
			// Mark button color as chosen
			if(verseColor != transparentColor)
			{
				// For a colored verse, the palette icon is hidden and its block is filled with the
				// verse color instead.
				colorImage.setVisibility(View.GONE);
				colorBlock.setBackground(StorageLocator.createButtonDrawable(3, 2, verseColor, verseColor, true, false));
			}
			
			// Mark button note as having an annotation
			if(noteText != null)
			{
				// A verse with a note swaps the default disabled note icon for the active one.
				noteImage.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_note));
			}
			
			// Mark button as bookmarked if it is bookmarked
			if(verseBookmark)
			{
				bookmarkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_bookmark));
			}
			
			colorCell.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The palette dialog receives the verse index and the verse text to act on.
					Dialogs.showPaletteDialog(context, groupId, itemId, colorCell.getId() - 70000, verseText);
				}
			});
			
			noteCell.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Dialogs.showNoteEditor(context, groupId, itemId, noteCell.getId() - 80000, verseText);
				}
			});
			
			bookmarkCell.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The strip's visibility decides whether the bookmark is deleted or added, so
					// the strip on screen and the store entry are flipped together.
					if(bookmarkStrip.getVisibility() == View.VISIBLE)
					{
						bookmarkStrip.setVisibility(View.GONE);

						main.bookmarkStore.deleteBookmark(groupId, itemId, bookmarkCell.getId() - 90000);

						if(main.isDarkTheme)
						{
							bookmarkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_bookmark_disabled_white));
						}
						else
						{
							bookmarkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_bookmark_disabled));
						}
					}
					else
					{
						bookmarkStrip.setVisibility(View.VISIBLE);

						main.bookmarkStore.addBookmark(groupId, itemId, bookmarkCell.getId() - 90000, verseText);
						bookmarkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_bookmark));
					}
				}
			});
			
			// Add button layout
			contentLayout.addView(buttonRow);
			
			/********************************************
			* Note layout
			********************************************/
			final LinearLayout noteRow = buildQuoteRow();
			// The note row starts GONE from buildQuoteRow and is shown below only when the verse
			// has a note.
			noteRow.setId(counter + 100000);
			
			// Block inside block
			final LinearLayout noteTextBlock = (LinearLayout)noteRow.getChildAt(1);
			noteTextBlock.setClickable(!main.appState.lockClick);
			
			noteTextBlock.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// lockClick is read at click time, so a lock turned on after the page was
					// built still blocks the editor.
					if(!main.appState.lockClick)
					{
						Dialogs.showNoteEditor(context, groupId, itemId, noteCell.getId() - 80000, verseText);
					}
				}
			});
			
			final justifyTextView noteTextView = (justifyTextView)noteTextBlock.getChildAt(0);
			noteTextView.setTypeface(font);
			// Notes use 80% of the font size, rounded, e.g. 18 gives 14 sp.
			noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(main.appState.fontSize * 0.8f));
			// The note colors are derived from the page background color, not from the verse
			// color.
			noteTextView.setTextColor(StorageLocator.createButtonTextColors(main.backgroundColor, !main.appState.lockClick));
			
			if(noteText != null)
			{
				noteTextView.setText(noteText);
				// Without a note the row stays GONE and takes no space.
				noteRow.setVisibility(View.VISIBLE);
			}
			
			// Add note layout
			contentLayout.addView(noteRow);
			
			// Image
			if(verseImageId != 0)
			{
				// The image view starts GONE and gets the id index + 65000, which onProgressUpdate
				// uses to find it.
				final LinearLayout imageRow = buildImageRow();
				final ImageView imageView = (ImageView)imageRow.getChildAt(0);
				
				// Image ID, used to load the picture in onProgressUpdate
				imageView.setId(counter + 65000);
				contentLayout.addView(imageRow);
			}
			
			/********************************************
			* Empty spacer view
			********************************************/
			View emptySpacer = new View(main.appContext);
			// Spacer height is verseInterval × fontSize × one sp in pixels. For example, 0.5 × 20
			// × 3 px gives 30 px.
			emptySpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(main.appState.verseInterval * main.appState.fontSize * oneSpInPx)));
			contentLayout.addView(emptySpacer);
		}

		// Images are requested only once every row is in contentLayout, so onProgressUpdate's
		// lookup on the UI thread never walks the rows while this thread still adds them.
		for(int counter = 0; verseImageIds != null && counter < verseImageIds.length; ++counter)
		{
			if(verseImageIds[counter] != 0) publishProgress(counter);
		}
	}
	
	/**
	 * Builds a row holding the chapter name and the book name. The order is swapped in
	 * right-to-left layout, but buildContent sets the bold font on children 0 and 1, so both get
	 * it either way.
	 */
	protected LinearLayout buildTitleRow()
	{
		final boolean rtl = (main.currentBible != null) && (main.appState.recUid != -1) && main.currentBible.rtl;
		
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams chapterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		
		if(!rtl) titleRow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		else titleRow.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		
		titleRow.setLayoutParams(rowParams);
		
		TextView chapterNumberText = new TextView(context);
		// The 15 dp side margin moves to the right edge in right-to-left layout.
		if(!rtl) chapterParams.setMargins(StorageLocator.dpToPx(15), 0, 0, StorageLocator.dpToPx(5));
		else chapterParams.setMargins(0, 0, StorageLocator.dpToPx(15), StorageLocator.dpToPx(5));
		chapterNumberText.setLayoutParams(chapterParams);
		chapterNumberText.setTextColor(main.fontColor);

		if(!rtl) chapterNumberText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		else chapterNumberText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		
		// The chapter name uses 90% of the font size, truncated, e.g. 20 gives 18 sp.
		chapterNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(main.appState.fontSize * 0.9));
		chapterNumberText.setText(chapterName);
		
		TextView headerText = new TextView(context);
		titleParams.setMargins(StorageLocator.dpToPx(15), 0, StorageLocator.dpToPx(15), StorageLocator.dpToPx(5));
		headerText.setLayoutParams(titleParams);
		headerText.setTextColor(main.fontColor);
		
		if(!rtl) headerText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		else headerText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(main.appState.fontSize * 0.8));
		headerText.setText(bookName);
		
		if(!rtl)
		{
			titleRow.addView(chapterNumberText);
			titleRow.addView(headerText);
		}
		else
		{
			titleRow.addView(headerText);
			titleRow.addView(chapterNumberText);
		}
		
		return titleRow;
	}
	
	/**
	 * Builds a centered row holding one hidden ImageView, which onProgressUpdate shows once its
	 * picture loads.
	 */
	protected LinearLayout buildImageRow()
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout imageRow = new LinearLayout(context);
		imageRow.setLayoutParams(rowParams);
		imageRow.setGravity(Gravity.CENTER);
		
		ImageView verseImageView = new ImageView(context);
		verseImageView.setLayoutParams(imageParams);
		verseImageView.setVisibility(View.GONE);
		verseImageView.setPadding(StorageLocator.dpToPx(15), StorageLocator.dpToPx(15), StorageLocator.dpToPx(15), StorageLocator.dpToPx(15));
		// FIT_CENTER with adjustViewBounds keeps the picture's aspect ratio, so the view's height
		// follows the loaded image.
		verseImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		verseImageView.setAdjustViewBounds(true);
		
		imageRow.addView(verseImageView);
		
		return imageRow;
	}
	
	/**
	 * Builds a hidden row with an opening quote icon at index 0 and a rounded text block at index
	 * 1. The block holds the note's text view at its index 0, which buildContent relies on.
	 */
	protected LinearLayout buildQuoteRow()
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The quote icon is 48 dp square with 16 dp padding on every side, leaving a 16 dp drawing
		// area.
		LinearLayout.LayoutParams quoteParams = new LinearLayout.LayoutParams(StorageLocator.dpToPx(48), StorageLocator.dpToPx(48));
		
		LinearLayout noteRow = new LinearLayout(context);
		noteRow.setLayoutParams(rowParams);
		noteRow.setVisibility(View.GONE);
		noteRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		noteRow.setPadding(StorageLocator.dpToPx(15), StorageLocator.dpToPx(5), StorageLocator.dpToPx(15), StorageLocator.dpToPx(5));
		
		ImageView noteQuoteOpen = new ImageView(context);
		noteQuoteOpen.setLayoutParams(quoteParams);
		noteQuoteOpen.setImageDrawable(!main.isDarkTheme ? context.getResources().getDrawable(R.drawable.quote_open) : context.getResources().getDrawable(R.drawable.quote_open_white));
		noteQuoteOpen.setPadding(StorageLocator.dpToPx(16), StorageLocator.dpToPx(16), StorageLocator.dpToPx(16), StorageLocator.dpToPx(16));
		noteQuoteOpen.setScaleType(ImageView.ScaleType.FIT_XY);
		
		LinearLayout noteTextBlock = new LinearLayout(context);
		noteTextBlock.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		noteTextBlock.setLayoutParams(rowParams);
		noteTextBlock.setClickable(true);
		noteTextBlock.setBackground(!main.isDarkTheme ? context.getResources().getDrawable(R.drawable.round_corners_note) : context.getResources().getDrawable(R.drawable.round_corners_note_black));
		noteTextBlock.setPadding(StorageLocator.dpToPx(15), StorageLocator.dpToPx(5), StorageLocator.dpToPx(15), StorageLocator.dpToPx(8));
		noteTextBlock.setMinimumHeight(StorageLocator.dpToPx(40));
		
		justifyTextView noteText = new justifyTextView(context, null);
		noteText.setLayoutParams(noteParams);
		
		noteTextBlock.addView(noteText);
		noteRow.addView(noteQuoteOpen);
		noteRow.addView(noteTextBlock);
		
		return noteRow;
	}
	
	/**
	 * Builds one verse row wrapping a clickable verse block with a hidden bookmark strip, a number
	 * view and a text view.
	 */
	protected LinearLayout buildVerseRow()
	{
		final boolean rtl = (main.currentBible != null) && (main.appState.recUid != -1) && main.currentBible.rtl;
		
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the text view take all the width the strip and the number leave free.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		textParams.setMargins(StorageLocator.dpToPx(5), 0, StorageLocator.dpToPx(5), 0);
		
		LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		numberParams.setMargins(StorageLocator.dpToPx(2), 0, StorageLocator.dpToPx(2), 0);
			
		// The strip is 6 dp wide and as tall as the verse.
		LinearLayout.LayoutParams bookmarkParams = new LinearLayout.LayoutParams(StorageLocator.dpToPx(6), LinearLayout.LayoutParams.MATCH_PARENT);
		
		LinearLayout verseRow = new LinearLayout(context);
		verseRow.setOrientation(LinearLayout.HORIZONTAL);
		verseRow.setLayoutParams(rowParams);
		verseRow.setPadding(StorageLocator.dpToPx(2), 0, StorageLocator.dpToPx(3), 0);
		
		LinearLayout verseBlock = new LinearLayout(context);
		verseBlock.setOrientation(LinearLayout.HORIZONTAL);
		verseBlock.setLayoutParams(rowParams);
		verseBlock.setClickable(true);
		verseBlock.setBackground(!main.isDarkTheme ? context.getResources().getDrawable(R.drawable.selector_block_white_page) : context.getResources().getDrawable(R.drawable.selector_block_black_page));
		
		LinearLayout bookmarkStrip = new LinearLayout(context);
		bookmarkStrip.setLayoutParams(bookmarkParams);
		bookmarkStrip.setBackground(context.getResources().getDrawable(rtl ? R.drawable.round_corners_bookmark_rtl : R.drawable.round_corners_bookmark));
		bookmarkStrip.setVisibility(View.GONE);
		
		TextView verseNumberText = new TextView(context);
		verseNumberText.setLayoutParams(numberParams);
		
		justifyTextView verseTextView = new justifyTextView(context, null);
		verseTextView.setLayoutParams(textParams);
		
		//Add views
		if(rtl)
		{
			// The strip keeps a weight of 0 in right-to-left layout, so only the text view
			// stretches.
			bookmarkParams.weight = 0.0f;
			bookmarkStrip.setLayoutParams(bookmarkParams);
			
			verseBlock.addView(verseTextView);
			verseBlock.addView(verseNumberText);
			verseBlock.addView(bookmarkStrip);
		}
		
		if(!rtl)
		{
			verseBlock.addView(bookmarkStrip);
			verseBlock.addView(verseNumberText);
			verseBlock.addView(verseTextView);
		}
		
		verseRow.addView(verseBlock);
		
		return verseRow;
	}
	
	/**
	 * Builds a right-aligned row of three equal 50 × 45 dp cells. Each cell holds a 35 dp block
	 * with an icon.
	 */
	protected LinearLayout buildButtonRow(boolean darkTheme)
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(StorageLocator.dpToPx(50), StorageLocator.dpToPx(45));
		
		LinearLayout.LayoutParams colorLayoutParams = new LinearLayout.LayoutParams(StorageLocator.dpToPx(35), StorageLocator.dpToPx(35));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(StorageLocator.dpToPx(35), StorageLocator.dpToPx(35));
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Button Row
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		// The row starts GONE. ToggleClickListener shows it when its verse is selected, and
		// HideRunnable hides it again.
		buttonRow.setVisibility(View.GONE);
		buttonRow.setLayoutParams(rowParams);
		buttonRow.setPadding(StorageLocator.dpToPx(15), StorageLocator.dpToPx(5), StorageLocator.dpToPx(15), StorageLocator.dpToPx(5));
		buttonRow.setGravity(Gravity.RIGHT);
		
		// Button Cells
		LinearLayout colorCell = new LinearLayout(context);
		colorCell.setLayoutParams(buttonParams);
		colorCell.setClickable(true);
		colorCell.setGravity(Gravity.CENTER);
		colorCell.setBackground(context.getResources().getDrawable(R.drawable.selector_ll_block));
		
		LinearLayout noteCell = new LinearLayout(context);
		noteCell.setLayoutParams(buttonParams);
		noteCell.setClickable(true);
		noteCell.setGravity(Gravity.CENTER);
		noteCell.setBackground(context.getResources().getDrawable(R.drawable.selector_ll_block));
		
		LinearLayout bookmarkCell = new LinearLayout(context);
		bookmarkCell.setLayoutParams(buttonParams);
		bookmarkCell.setClickable(true);
		bookmarkCell.setGravity(Gravity.CENTER);
		bookmarkCell.setBackground(context.getResources().getDrawable(R.drawable.selector_ll_block));
		
		// Button Block inside
		LinearLayout colorBlock = new LinearLayout(context);
		colorBlock.setLayoutParams(colorLayoutParams);
		
		LinearLayout noteBlock = new LinearLayout(context);
		noteBlock.setLayoutParams(layoutParams);
		
		LinearLayout bookmarkBlock = new LinearLayout(context);
		bookmarkBlock.setLayoutParams(layoutParams);
		
		// Button images
		ImageView colorImage = new ImageView(context);
		colorImage.setLayoutParams(imageParams);
		
		// If a drawable fails to load, even with an OutOfMemoryError, the icon is left empty and
		// building goes on.
		try
		{
			colorImage.setImageDrawable(!darkTheme ? context.getResources().getDrawable(R.drawable.btn_color) : context.getResources().getDrawable(R.drawable.btn_color_white));
		}
		catch(OutOfMemoryError e)
		{
			//continue
		}
		catch(Exception e)
		{
			//continue
		}
		
		ImageView noteImage = new ImageView(context);
		noteImage.setLayoutParams(imageParams);
		
		try
		{
			noteImage.setImageDrawable(!darkTheme ? context.getResources().getDrawable(R.drawable.btn_note_disabled) : context.getResources().getDrawable(R.drawable.btn_note_disabled_white));
		}
		catch(OutOfMemoryError e)
		{
			//continue
		}
		catch(Exception e)
		{
			//continue
		}
		
		ImageView bookmarkImage = new ImageView(context);
		bookmarkImage.setLayoutParams(imageParams);
		
		try
		{
			bookmarkImage.setImageDrawable(!darkTheme ? context.getResources().getDrawable(R.drawable.btn_bookmark_disabled) : context.getResources().getDrawable(R.drawable.btn_bookmark_disabled_white));
		}
		catch(OutOfMemoryError e)
		{
			//continue
		}
		catch(Exception e)
		{
			//continue
		}
		
		colorBlock.addView(colorImage);
		colorCell.addView(colorBlock);
		
		noteBlock.addView(noteImage);
		noteCell.addView(noteBlock);
		
		bookmarkBlock.addView(bookmarkImage);
		bookmarkCell.addView(bookmarkBlock);
				
		buttonRow.addView(colorCell);
		buttonRow.addView(noteCell);
		buttonRow.addView(bookmarkCell);
		
		return buttonRow;
	}
}
