/*
 * Robolectric test of the launch: the launcher starts main, lists the two sample translations and
 * shows the offer to download the default one.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsTheTranslationListAndOffersTheDefault() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof main);

        ListView list = activity.findViewById(R.id.bibleView);
        // Two rows are laid out, one for each sample translation, in the order checked below.
        assertEquals(2, list.getChildCount());
        assertEquals("Sample English Bible", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals("Second Sample Bible", ((TextView) list.getChildAt(1).findViewById(R.id.label)).getText().toString());

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer text names the Sample English Bible as the one to download.
        assertTrue(((TextView) offer.findViewById(R.id.downloadBookText)).getText().toString().contains("Sample English Bible"));
    }
}
