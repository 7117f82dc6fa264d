/*
 * Holds click handlers that act on static state in main: one for the translation list, one for the
 * headline list and one for the breadcrumb list, plus a prompt to cancel a running fetch. Picking
 * a translation either starts fetching its database or opens it, loading its page ids and top
 * headlines into the adapter and the pager. Headline and breadcrumb clicks move recUid to the
 * chosen title, set currentMode from that title's depth and reload its child titles. At depth 3
 * they page the pager to that chapter, and every path ends by refreshing view visibility and ads.
 */
package com.raldanex.apps.holybible;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class HomeMenuListener {
	static public AdapterView.OnItemClickListener bibleItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {

			// While a fetch runs, a tap on a locked item offers to cancel the download; a tap on
			// any other item only shows a wait message.
			if (main.isLoading) {
				if (main.bibleItems[index].locked) { // this translation is being downloaded
					showDownloadPrompt();
				}
				else {
					Toast.makeText(main.appContext, main.appContext.getResources().getString(R.string.app_message_wait_until_loading), Toast.LENGTH_SHORT).show();
				}
			}
			else {
				BibleItem bible = main.bibleItems[index];

				BibleDatabase.LookupResult result = main.database.locateDatabase(bible.fileName, bible.rowCount);
				// For a missing or corrupted database a fetch starts only if a storage path
				// exists; a null path leaves the tap with no effect.
				if (result == BibleDatabase.LookupResult.NOT_FOUND_OR_CORRUPTED) {
					String path = main.database.getStoragePath();
					
					if (path != null) {
						// locked and isLoading are set before the task starts, so later taps take
						// the loading branch above.
						main.bibleItems[index].locked = true;
						main.isLoading = true;
						main.cancelLoading = false;

						// A chunkCount above zero picks DatabaseCopyTask; zero or less picks
						// FileDownloadTask.
						if (bible.chunkCount > 0) {
							new DatabaseCopyTask(path, bible, index).execute();
						} else {
							new FileDownloadTask(path, bible, index).execute();
						}
					}
				} else {

					// Opening makes this translation and its root current with mode 0; the
					// database is looked up again, and if that lookup fails, mode and recUid fall
					// back to -1.
					main.currentBible = main.bibleItems[index];
					main.appState.recUid = main.currentBible.rootId;
					
					main.currentMode = 0;

					if (main.currentBible != null) {
						BibleDatabase.LookupResult currentResult = main.database.locateDatabase(main.currentBible.fileName, main.currentBible.rowCount);
						if (currentResult != BibleDatabase.LookupResult.NOT_FOUND_OR_CORRUPTED) {
							main.appState.curDbName = main.currentBible.fileName;
							main.pageIds = main.database.getDescendantIds(main.currentBible.rootId);
							main.headlines = main.database.getChildTitles(main.appState.recUid);
							main.readTitles = main.database.getReadTitles();
							main.headlineAdapter.setItems(main.headlines, true);
							// Read titles move to the bookmark store, and the database flags are
							// cleared only when addReadRecords returns true, so a failed transfer
							// keeps them.
							if (main.readTitles != null && main.readTitles.length > 0) {
								if (main.bookmarkStore.addReadRecords(main.readTitles, main.currentBible.bibleId)) {
									main.database.clearReadFlags();
								}
							}
							// A new adapter is built for the new page ids rather than reusing the
							// old one.
							main.pageAdapter = new VersePagerAdapter(main.appContext, main.pageIds);
							main.pager.setAdapter(main.pageAdapter);
							StorageLocator.saveNameStamp(main.appState.curDbName);
						}
						else {
							main.currentMode = -1;
							main.appState.recUid = -1;
						}
					}
					else {
						main.currentMode = -1;
						main.appState.recUid = -1;						
					}

					main.updateViewVisibility(false);					
					AdManager.refreshAds();
					AdManager.showInterstitial();
				}
			}
		}
	};
	static public AdapterView.OnItemClickListener headlineClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
			// Ignores taps before initialisation, when there are no headlines, or when the index
			// is outside the current array.
			if (!main.isInitialized || main.headlines == null || index >= main.headlines.length) { return; }
			HeadlineItem item = main.headlines[index];
			main.appState.recUid = item.headlineId;
			// currentMode takes the title's depth; depth 3 uses the pager instead of the headline
			// list.
			main.currentMode = main.database.getDepth(main.appState.recUid);
			
			// Hiding, resetting the selection and showing again are posted to the list view's
			// queue, so they run in that order after this handler has given the adapter its new
			// items.
			if (main.currentMode != 3) {
				main.headlineListView.post(new Runnable() {
					public void run() {
						main.headlineListView.setVisibility(View.INVISIBLE);
					}
				});
			}
			
			main.headlines = main.database.getChildTitles(main.appState.recUid);
			main.headlineAdapter.setItems(main.headlines, true);
			
			// chapter level: page to it in the pager
			if (main.currentMode == 3) {
				// Linear scan for the chapter's page; if the id is not in pageIds, the pager stays
				// where it is.
				for (int i=0; i < main.pageIds.length; i++) {
					if (main.pageIds[i] == main.appState.recUid ) {
						main.pager.setCurrentItem(i, true);
						break;
					}
				}
			}
			else {
				main.headlineListView.post(new Runnable() {
					public void run() {
						main.headlineListView.setSelection(0);
					}
				});
				main.headlineListView.post(new Runnable() {
					public void run() {
						main.headlineListView.setVisibility(View.VISIBLE);
					}
				});
			}			
			main.updateViewVisibility(false);
			
			AdManager.refreshAds();
			// The interstitial is skipped when paging to a chapter, though ads are still
			// refreshed.
			if (main.currentMode != 3) {			
				AdManager.showInterstitial();
			}
		}
	};

	static public AdapterView.OnItemClickListener breadcrumbClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
			// index must lie within main.breadcrumbs.
			main.appState.recUid = main.breadcrumbs[index].titleId;			
			main.currentMode = main.database.getDepth(main.appState.recUid);
			
			main.headlines = main.database.getChildTitles(main.appState.recUid);
			main.headlineAdapter.setItems(main.headlines, true);
			
			// Selection is reset directly rather than posted, and any exception from it is
			// swallowed.
			try {
				main.headlineListView.setSelection(0);
			}
			catch(Exception e) {}

			if (main.currentMode == 3) {				
				for (int i=0; i < main.pageIds.length; i++) {
					if (main.pageIds[i] == main.appState.recUid ) {
						main.pager.setCurrentItem(i, true);
						break;
					}
				}
			}
			else if (main.currentMode == -1) {
				main.bibleItems = StorageLocator.sortTranslations(main.bibleList);
				main.bibleListAdapter.refreshBooks();
			}
			ActionBarManager.resetSelectionCount();
			main.updateViewVisibility(false);
			
			// main.dialog must be non-null here; it is dismissed once the new level is loaded.
			main.dialog.dismiss();
			
			AdManager.refreshAds();
			if (main.currentMode != 3) {			
				AdManager.showInterstitial();
			}						
		}

	};

	
	/**
	 * Asks whether to cancel the current download. "Yes" only sets cancelLoading, and the download
	 * code is expected to act on that flag.
	 */
	public static void showDownloadPrompt() {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(main.appContext);
		
		builder.setCancelable(true);
		builder.setTitle(main.appContext.getString(R.string.app_item_download_title));
		builder.setInverseBackgroundForced(true);
		// Dismissing with back or an outside tap leaves cancelLoading unchanged, the same as No.
		builder.setOnCancelListener( //cancel listener
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) { }
			});
		builder.setMessage(main.appContext.getString(R.string.app_message_downloadcancel));
		builder.setPositiveButton(R.string.app_item_yes, 		
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					main.cancelLoading = true;
				}
			});
		builder.setNegativeButton(R.string.app_item_no, 			
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {}
			});
		builder.create();
		// The prompt is built every time but shown only while main.isResumed is true; otherwise it
		// is dropped, not deferred.
		if (main.isResumed) {
			builder.show();
		}
	}
}
