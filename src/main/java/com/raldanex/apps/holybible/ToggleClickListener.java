package com.raldanex.apps.holybible;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Listener for verse selection.
 * Handles select/deselect state, updates the action bar,
 * and shows or hides the button row below the verse with an animation.
 */
class ToggleClickListener implements View.OnClickListener
{
	final ChapterLoadTask task;
	final LinearLayout verseBlock;
	final LinearLayout verseRow;
	
	ToggleClickListener(ChapterLoadTask task, LinearLayout verseBlock, LinearLayout verseRow)
	{
		this.task = task;
		this.verseBlock = verseBlock;
		this.verseRow = verseRow;
	}
	
	/**
	 * Toggles the verse's selection and shows or hides the button row whose ID is the verse row ID
	 * plus 10000.
	 */
	@Override
	public void onClick(View v)
	{
		// Selection lock prevents any interaction with verse blocks
		if(main.appState.lockClick) return;
		
		// Toggle selection state
		verseBlock.setSelected(!verseBlock.isSelected());
		
		// Update action bar based on selection count
		if(verseBlock.isSelected())
		{
			// Verse selected: update action bar and show button row
			ActionBarManager.adjustSelectionCount(true);
			
			// The action bar is refreshed only on the transition into selection, when the count
			// reaches 1.
			if(ActionBarManager.getSelectedCount() == 1)
			{
				ActionBarManager.updateActionBar(false);
			}
			
			// Show the button row below this verse
			((LinearLayout)task.textContainer.findViewById(verseRow.getId() + 10000)).setAnimation(AnimationUtils.loadAnimation(task.context, R.anim.move_down_50dp));
			((LinearLayout)task.textContainer.findViewById(verseRow.getId() + 10000)).setVisibility(View.VISIBLE);
		}
		else
		{
			// Verse deselected: hide button row
			ActionBarManager.adjustSelectionCount(false);
			
			// The bar is refreshed again only when the last selection is cleared.
			if(ActionBarManager.getSelectedCount() == 0)
			{
				ActionBarManager.updateActionBar(false);
			}
			
			final LinearLayout buttonRow = (LinearLayout)task.textContainer.findViewById(verseRow.getId() + 10000);
			buttonRow.setAnimation(AnimationUtils.loadAnimation(task.context, R.anim.move_up_50dp));
			// INVISIBLE keeps the row's space while the slide-up animation plays. HideRunnable
			// collapses it 300 ms later.
			buttonRow.setVisibility(View.INVISIBLE);
			
			// Remove the row from the layout after 300 ms
			buttonRow.postDelayed(new HideRunnable(this), 300);
		}
	}
}
