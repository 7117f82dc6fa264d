/*
 * Hides a deselected verse's button row, found in the task's text container by the verse row id
 * plus 10000.
 */
package com.raldanex.apps.holybible;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Hides the button row of a deselected verse.
 */
class HideRunnable implements Runnable
{

	final ToggleClickListener listener;

	HideRunnable(ToggleClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		((LinearLayout)listener.task.textContainer.findViewById(listener.verseRow.getId() + 10000)).setVisibility(View.GONE);
	}
}
