/*
 * Starts HomeActivity through resume and checks three things. The title must be app_name, and the
 * header image must hold a drawable and have a measured height above zero, which needs a layout
 * pass. The home list must show one row for each entry in home_screen_classes.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsWithTitleHeaderAndOneRowPerScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        AspectRatioImageView header = (AspectRatioImageView) home.findViewById(R.id.header_image);
        assertNotNull(header.getDrawable());
        assertTrue(header.getMeasuredHeight() > 0);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        assertEquals(home.getResources().getStringArray(R.array.home_screen_classes).length,
                list.getAdapter().getCount());
    }
}
