/*
 * Builds and runs the search dialog: a query field, three scope checkboxes and a result list, with
 * a book-name suggestion popup under the field. Pressing the search button or the keyboard's
 * search key saves the scope options to main.appState and starts a SearchTask. That task queries
 * main.database off the UI thread and fills the list through a SearchResultAdapter. Tapping a
 * result closes the dialog and calls selectItem, which either scrolls the page already on screen
 * or switches main's pager or headline list to the result's page. The static suppressSuggest flag
 * is shared between the suggestion popup's item click and the field's text watcher.
 */
package com.raldanex.apps.holybible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;

import com.raldanex.apps.holybible.BibleDatabase.BookEntry;

public class SearchDialog {
	/**
	 * Set true just before a suggestion is written into the field, so the text watcher fired by
	 * that setText skips reopening the popup once and then resets this to false; showSearchDialog
	 * also clears it on every open.
	 */
	static boolean suppressSuggest = false;
	
	/**
	 * Each instance runs one search, since an AsyncTask executes only once: onPreExecute shows the
	 * progress layout and hides the message and list, doInBackground fills cursor, and
	 * onPostExecute shows either the list or the message.
	 */
	public static class SearchTask extends AsyncTask<Void, Integer, Integer> {
		String query;
		Cursor cursor = null;
		LinearLayout progressLayout;
		TextView resultText;
		ListView resultList;
		BookEntry[] books;
				
		SearchTask(LinearLayout progressLayout, TextView resultText,
							ListView resultList, String query, BookEntry[] books) {
			this.progressLayout = progressLayout;
			this.resultText = resultText;
			this.resultList = resultList;
			this.query = query;
			this.books = books;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			//no search if less than 3 chars
			if (query != null && query.length() > 2) {				
				// Runs on a worker thread with the query and the book list; for a null query or
				// one of 0 to 2 characters, cursor stays null and onPostExecute takes the message
				// branch.
				cursor = main.database.search(query, books);
			}

			return 100500;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.GONE);
			
			// The list is shown only for a non-null cursor with at least one row; a null cursor or
			// zero rows falls to the message branch.
			if ((cursor != null && (cursor == null || cursor.getCount() != 0))) {
			    SimpleCursorAdapter adapter =new SearchResultAdapter(cursor, query);
				resultList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				resultList.setVisibility(View.VISIBLE);
			} else {
				// The toast appears only when the query was too short to search, e.g. "ab" of
				// length 2; a longer query with no hits just shows resultText, which the caller
				// has already labelled.
				if (query != null && query.length() < 3) {
					Toast.makeText(main.appContext, main.appContext.getResources().getString(R.string.app_item_search_too_short), Toast.LENGTH_LONG).show();					
				}
				resultText.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress){
			super.onProgressUpdate();
		}
		@Override
		protected void onPreExecute() {
			progressLayout.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
			resultList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the result at pageId and verse position index, and returns false only when pageId is
	 * -1, in which case nothing changes.
	 */
	public static boolean selectItem(long pageId, int index) {
		boolean result = true;
		
		if (pageId != -1L) {
	    	// Same page is already on screen, so only scroll; the index is applied directly
	    	// instead of through lastVerseIndex.
	    	if (main.appState.recUid == pageId) {
	    		
				// getPageView takes an int, so pageId is narrowed here; nothing scrolls if the
				// page view, its ScrollView or the verse row is not found.
				View pageView = main.pageAdapter.getPageView((int)pageId);
				if (pageView != null) {
					ScrollView sv = (ScrollView) pageView.findViewById(R.id.sv);
					if (sv != null) {
						// rows of a page carry the id index + 50000
						LinearLayout verseRow = (LinearLayout) sv.findViewById(index + 50000);
						if (verseRow != null) {
							// Example: index 4 finds the row with id 50004 and scrolls the
							// ScrollView to that row's top offset.
							sv.setScrollY(verseRow.getTop());
						}
					}
				}
	    	} else {

	    		// Cleared first so a page shown outside the pager does not keep a stale verse
	    		// index; the mode-3 branch overwrites it.
	    		main.appState.lastVerseIndex = -1;
	    			        				    			        		
	    	    	// The depth returned by the database picks the branch below: 3 goes to the
	    	    	// pager, any other value to the headline list.
	    	    	main.currentMode = main.database.getDepth(pageId);
	    	    	// recUid must be set before the pager loop below, which compares
	    	    	// against it.
	    	    	main.appState.recUid = pageId;
	    			        					    	    	
	    	    	// type 3 pages are shown in the pager
	    	    	if (main.currentMode == 3) {
	    	    		// The pager reads lastVerseIndex when it builds the page, so it is set before
	    	    		// setCurrentItem.
	    	    		main.appState.lastVerseIndex = index;
	    	    		// Linear search for recUid in main.pageIds; if it is absent the pager
	    	    		// stays where it was. smoothScroll is false, so the jump is immediate.
	    	    		for (int i = 0; i < main.pageIds.length; i++) {
	    	    			long newPid = main.pageIds[i];
	    	    			if (newPid == main.appState.recUid) {
	    	    				main.pager.setCurrentItem(i, false);
	    	    				break;
	    	    			}
	    	    		}	    	    			
	    	    	} else {
	    	    		// Loads the page's child titles, keeps them in main.headlines and hands
	    	    		// them to the headline adapter in one step.
	    	    		main.headlineAdapter.setItems(main.headlines = main.database.getChildTitles(main.appState.recUid), true);
	    	    		
	    	    	}

	    	    	main.updateViewVisibility(false);
	    		}
		} else {
			result = false;
		}
		
		return result;
	}
	
	public static void showSearchDialog() {
		suppressSuggest = false;
		// Read once per dialog and shared by the suggestion filter and every SearchTask the dialog
		// starts.
		final BookEntry[] books = main.database.getBookList();
		final AlertDialog.Builder builder = new AlertDialog.Builder(main.appContext);
		// Built from the builder's themed context; it lists book-name suggestions under the query
		// field.
		final ListPopupWindow popup = new ListPopupWindow(builder.getContext());
				
		LayoutInflater inflater = LayoutInflater.from(main.appContext);
		View v = inflater.inflate(R.layout.alerts_search, null);
		// Inflated once per dialog and reused as the content of every long-press preview popup.
		final View popupView = inflater.inflate(R.layout.popup_search, null);
		final ListView resultList = (ListView) v.findViewById(R.id.searchListView);
		final EditText searchText = (EditText) v.findViewById(R.id.searchText);
		final LinearLayout progressLayout = (LinearLayout) v.findViewById(R.id.searchProgressLayout);
		final TextView resultText = (TextView) v.findViewById(R.id.searchTextResult);
		
		final LinearLayout moreLayout = (LinearLayout) v.findViewById(R.id.searchTextMore);
		final ImageView moreImage = (ImageView) v.findViewById(R.id.searchImgMore);
		final CheckBox currentCheck = (CheckBox) v.findViewById(R.id.noteCbxCurrentFlag);
		final CheckBox newTestamentCheck = (CheckBox) v.findViewById(R.id.noteCbxNewTestamentFlag);
		final CheckBox oldTestamentCheck = (CheckBox) v.findViewById(R.id.noteCbxOldTestamentFlag);
			
		// Restores the options panel to its last open or closed state from main.appState.
		int visibility = 0;
		if (main.appState.showSearchOptions) {
			moreImage.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.search_more_up));
			visibility = View.VISIBLE;
		} else {
			moreImage.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.search_more_down));
			visibility = View.GONE;
		}
		currentCheck.setVisibility(visibility);
		newTestamentCheck.setVisibility(visibility);
		oldTestamentCheck.setVisibility(visibility);
			
		currentCheck.setChecked(main.appState.searchOptionsCurrentSelected);
		newTestamentCheck.setChecked(main.appState.searchOptionsNewTestamentSelected);
		oldTestamentCheck.setChecked(main.appState.searchOptionsOldTestamentSelected);
		
		// The three scope boxes act like radio buttons when checked: checking one clears the other
		// two, while unchecking one can leave all three clear, and that state is saved like any
		// other.
		currentCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (currentCheck.isChecked()) {
					newTestamentCheck.setChecked(false);
					oldTestamentCheck.setChecked(false);
				}					
			}
		});
		
		newTestamentCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (newTestamentCheck.isChecked()) {
					currentCheck.setChecked(false);
					oldTestamentCheck.setChecked(false);
				}					
			}
		});
			
		oldTestamentCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (oldTestamentCheck.isChecked()) {
					currentCheck.setChecked(false);
					newTestamentCheck.setChecked(false);
				}					
			}
		});

	
		
		//customize layout
		builder.setView(v);
		// With cancel off, Back and outside touches do not close the dialog; it closes only
		// through Cancel or a tap on a result.
		builder.setCancelable(false);
		
		builder.setTitle(main.appContext.getResources().getString(R.string.app_item_search));
		builder.setInverseBackgroundForced(true);
		
		// Toggles the options panel and records the new state in main.appState at once.
		moreLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!main.appState.showSearchOptions) {
					moreImage.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.search_more_up));
					currentCheck.setVisibility(View.VISIBLE);
					newTestamentCheck.setVisibility(View.VISIBLE);
					oldTestamentCheck.setVisibility(View.VISIBLE);
					main.appState.showSearchOptions = true;
				} else {
					moreImage.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.search_more_down));
					currentCheck.setVisibility(View.GONE);
					newTestamentCheck.setVisibility(View.GONE);
					oldTestamentCheck.setVisibility(View.GONE);
					main.appState.showSearchOptions = false;
				}
			}
		});
		
		
		// Empty listener so the builder creates the button; the handler that does the work is
		// attached after show.
		builder.setPositiveButton(
	        	R.string.app_item_search, 
	        	new DialogInterface.OnClickListener() {
								
					public void onClick(DialogInterface dialog, int which) {
														
					}
				}
			)
			.setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);
		
		// The keyboard's search key runs the same steps as the search button: save options, label
		// the results, hide the keyboard and suggestion popup, start a new SearchTask. Only
		// IME_ACTION_SEARCH returns true, so other actions keep their default handling.
		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean result = false;
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					main.appState.searchOptionsCurrentSelected = currentCheck.isChecked();
					main.appState.searchOptionsNewTestamentSelected = newTestamentCheck.isChecked();
					main.appState.searchOptionsOldTestamentSelected = oldTestamentCheck.isChecked();

	 				// resultText is labelled before the task runs; it becomes visible only if the
	 				// search shows no list.
	 				resultText.setText(main.appContext.getResources().getString(R.string.app_item_search_result) + " \"" + searchText.getText().toString() + "\"");

	 				try {
						searchText.clearFocus();
		 				InputMethodManager imm = (InputMethodManager)main.appContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		 				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	 				} catch (Exception e) {}
					
					if (popup != null) {
						try {
							popup.dismiss();
						} catch (Exception e) {} 					
					}

					new SearchTask(progressLayout, resultText, resultList, searchText.getText().toString(), books).execute();					
					result = true;
				}
				
				return result;
			}
		});
		
		final AlertDialog dialog = builder.create();
		    
		final EditText field = searchText;
			// The dialog and its button and result handlers are set up only while main is resumed;
			// otherwise nothing is shown, though the suggestion popup below is still wired to the
			// field.
			if (main.isResumed) {
				// let the dialog window take focus so the soft keyboard can show
				try {
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);				
				} catch (Exception e) {}
				dialog.show();
				
				try {
					searchText.requestFocus();
				} catch (Exception e) {}
				
				
				// Saves option visibility and check states on any dismissal, including Cancel and
				// result taps, so the next dialog reopens as it was left.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						main.appState.showSearchOptions = currentCheck.getVisibility() == View.VISIBLE;
						
						main.appState.searchOptionsCurrentSelected = currentCheck.isChecked();
						
						main.appState.searchOptionsNewTestamentSelected = newTestamentCheck.isChecked();
						
						main.appState.searchOptionsOldTestamentSelected = oldTestamentCheck.isChecked();
					}
				});				
				
				//add handler to search button/event
								
				Button searchButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// getButton returns the button only after show. Replacing its click listener
				// bypasses the dialog's own handler, which would dismiss it, so the dialog stays
				// open to show results.
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						main.appState.searchOptionsCurrentSelected = currentCheck.isChecked();
						
						main.appState.searchOptionsNewTestamentSelected = newTestamentCheck.isChecked();
						
						main.appState.searchOptionsOldTestamentSelected = oldTestamentCheck.isChecked();
						
						
						resultText.setText(main.appContext.getResources().getString(R.string.app_item_search_result) + " \"" + searchText.getText().toString() + "\"");
						
						try {
							searchText.clearFocus();
			 				InputMethodManager imm = (InputMethodManager)main.appContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
			 				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		 				} catch (Exception e) {}
						
						if (popup != null) {
							try {
								popup.dismiss();
							} catch (Exception e) {} 					
						}
						
						new SearchTask(progressLayout, resultText, resultList, searchText.getText().toString(), books).execute();					
					}
				});

				// id is the row id from the result cursor and keys every database lookup below.
				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//parent = listview
						dialog.dismiss();
						long pageId = main.database.getTmpDbId(id);
						String verseText = main.database.getTmpText(id);
						String safeQuery = main.database.getSearchText();						
																
						int targetIndex = 0;
						// With no stored text the verse number is used as the index; otherwise
						// findLineIndex works out the line from the stored text and the search
						// text.
						if (verseText == null) {
							targetIndex = main.database.getVerseNumber(id);											
						}
						else {
							targetIndex = StorageLocator.findLineIndex(verseText, safeQuery);
						}
						
						selectItem(pageId, targetIndex);
					}
				};
							
				resultList.setOnItemClickListener(listener);    				
				resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
				    public boolean onItemLongClick( AdapterView<?> av, View v, int pos, long id ) {
						//get layout with text and header
				    	final TextView headerText = (TextView)popupView.findViewById(R.id.popupTextHeader);
				    	final TextView bodyText = (TextView)popupView.findViewById(R.id.popupText);
				    	final ScrollView sv = (ScrollView)popupView.findViewById(R.id.popupSV);
				    	
				    	// Preview text scales with the reader's font size, e.g. fontSize 20 gives
				    	// an 18 sp header and a 14 sp body after rounding.
				    	headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(main.appState.fontSize * 0.9f));
				    	bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(main.appState.fontSize * 0.7f));
				    	
				    	// popupView is reused across long presses, so its scroll position is reset
				    	// to the top 100 ms after posting.
				    	sv.postDelayed(new Runnable() {
		                    public void run() {
		                    	sv.scrollTo(0, 0);
		                    }
		                }, 100L);
				    
				    	//create popup window
				    	PopupWindow pw = new PopupWindow(builder.getContext());
				    	pw.setContentView(popupView);
				    	pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				    	pw.setHeight(StorageLocator.dpToPx(280));
				    		
				    	pw.setFocusable(true);
				    	pw.setBackgroundDrawable(new ColorDrawable());
				    	pw.setOutsideTouchable(true);
				    	
				    	//get data
				    	String ref = main.database.getReferenceLabel(id);
						String verseText = main.database.getTmpText(id);
						String safeQuery = main.database.getSearchText();
						if (verseText != null) {
							// Bold tags are stripped and span becomes small before
							// highlightMatches marks the query, so only the highlight stands out.
							// replaceAll takes regular expressions, but these patterns hold no
							// special characters.
							verseText = verseText.replaceAll("<b>", "");
							verseText = verseText.replaceAll("<b class=n>", "");							
							verseText = verseText.replaceAll("</b>", "");
							verseText = verseText.replaceAll("<span>", "<small>");
							verseText = verseText.replaceAll("</span>", "</small>");
							
							String highlighted = StorageLocator.highlightMatches(verseText, safeQuery);
						
				    		headerText.setText(ref);
				    		bodyText.setText(Html.fromHtml(highlighted));
							
							try {
								field.clearFocus();
				 				InputMethodManager imm = (InputMethodManager)main.appContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
				 				imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
			 				} catch (Exception e) {}
				 			pw.showAsDropDown(v);
						}
				    	
				    	// The preview opens only when stored text exists; returning true consumes
				    	// the long press either way, so no item click follows.
				    	return true;
				    }
				});
			}
		
		
		
		
		// The suggestion popup sits under the query field and starts with an empty book list; each
		// text change below installs a fresh adapter holding the matches.
		popup.setAnchorView(field);
		
		popup.setWidth(ListPopupWindow.WRAP_CONTENT);
		
		VerseSearchAdapter adapter = new VerseSearchAdapter(builder.getContext(), new BookEntry[0], field.getText().toString());
		popup.setAdapter(adapter);
		//re-filter popup
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			
				String search = s.toString();				
				BookEntry[] matches = StorageLocator.searchItems(books, search);
				if (!suppressSuggest) {
					if (matches != null) {
				    if (matches.length > 0) {
				    	// A new adapter replaces the list, then dismiss and show redisplay the
				    	// popup for the new matches.
				    	popup.setAdapter(new VerseSearchAdapter(builder.getContext(), matches, field.getText().toString()));
						adapter.setItems(matches);
						popup.dismiss();
						popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
								// Guards against a position past the matches captured for this
								// listener.
								if (matches != null && position < matches.length) {
									// Set before setText, because setText calls afterTextChanged
									// at once and that call must find the flag already set.
									suppressSuggest = true;
									popup.dismiss();
									// Moves the cursor to the end of the chosen book name so
									// typing continues after it.
									field.setText(matches[position].name);
									field.setSelection(field.length());								
								}
			                 }
				    	});
						// INPUT_METHOD_NEEDED keeps the soft keyboard usable while the popup
						// overlaps the dialog.
						popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
						try {
							dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						} catch (Exception e) {}
						popup.show();
						
						try {
							field.requestFocus();
						} catch (Exception e) {}
					} else {
						popup.dismiss();
					}
					}
				}
				else {
					// This is the change made by a suggestion pick; it is skipped once and the
					// flag reset so later typing suggests again.
					suppressSuggest = false;
				}
		    
				                  
				// A null result closes the popup whether or not suggestions were suppressed.
				if (matches == null) {
					popup.dismiss();
				}
			}
	
			@Override
			public void beforeTextChanged(		CharSequence s, int start,
												int count, int after) { }
			@Override
			public void onTextChanged(		CharSequence s, int start,
											int before, int count) { }
		});
	}
}
