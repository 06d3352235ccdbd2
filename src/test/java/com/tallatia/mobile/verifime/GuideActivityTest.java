/*
 * Checks GuideActivity's four-slide pager. Each click on the slide indicator moves one page
 * forward and swaps the indicator image. All four section labels appear across the pages, and the
 * get-started button starts GettingStartedActivity.
 */
package com.tallatia.mobile.verifime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void guideShowsFourSlidesAndGetStartedOpensGettingStarted() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        ImageView indicator = activity.findViewById(R.id.iv_slide_indicator);
        assertEquals(4, pager.getAdapter().getCount());

        Set<String> labels = new HashSet<>();
        // Page 0 is checked as shown on launch. Each later page is reached by one indicator click,
        // followed by idling so the page change and the new image take effect.
        for (int page = 0; page < 4; page++) {
            Drawable before = indicator.getDrawable();
            if (page > 0) {
                indicator.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertNotSame(before, indicator.getDrawable());
            }
            assertEquals(page, pager.getCurrentItem());
            // A ViewPager also keeps neighbouring pages as children, so labels are collected from
            // every child and the set drops repeats. The final check only requires that each of
            // the four labels was seen at least once.
            for (int i = 0; i < pager.getChildCount(); i++) {
                labels.add(((TextView) pager.getChildAt(i).findViewById(R.id.tv_section_label)).getText().toString());
            }
        }
        assertTrue(labels.containsAll(Arrays.asList(activity.getString(R.string.global_txt_msg_info_app_name),
                activity.getString(R.string.global_txt_msg_quick_and_easy_guide_label),
                activity.getString(R.string.global_txt_msg_flexible_guide_label),
                activity.getString(R.string.global_txt_msg_safe_and_secure_guide_label))));

        activity.findViewById(R.id.btn_get_started).performClick();
        // Robolectric records the start instead of launching it, so the Intent is read back from
        // the shadow.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GettingStartedActivity.class.getName(), next.getComponent().getClassName());
    }
}
