/*
 * Robolectric tests that lay out and draw real widgets inside a FragmentActivity, with native
 * graphics so that measuring and drawing give real sizes and pixels. layout() measures and places
 * the whole decor view at exactly 1080 by 1920 pixels, and each test calls it after building its
 * views and before reading any size or position. One test builds a factory navigation bar,
 * restyles it and saves a PNG of the screen. The other puts the height-following pager under a
 * tall header in a ScrollView and switches pages.
 */
package cn.talrolor.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.widget.navigationbar.NavigationBarFactory;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;
import cn.talrolor.lib.widget.viewpage.INAToRightViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The widget jobs on a screen of the started app: the native navigation bar and the height-following pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    private FragmentActivity activity;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * The test activity is never drawn by a real display, so a full pass is forced at a fixed size
     * that matches the bitmap in save().
     */
    private void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** As the native screens set theirs up (QRCodeScanActivity): factory bar, default style changed, texts set. */
    @Test
    public void navigationBarShowsTitleBackAndRightButtonWithTheirTextsAndColours() throws Exception {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        FrameLayout navContainer = new FrameLayout(activity);
        screen.addView(navContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);

        NavigationBar bar = NavigationBarFactory.getInstance().create(activity);
        // The bar is added with a height of 0 yet is expected to lay out at 45dp, so the bar must
        // size itself.
        navContainer.addView(bar.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // The factory's style object is changed here and then applied to this bar.
        NavigationBarStyle config = NavigationBarFactory.getInstance().getConfig();
        config.setBackgroundColor("#1E73FF");
        config.getTitle().setTextColor("#FFFFFF");
        NavigationUtils.applyStyle(activity, bar, config);
        bar.getTitleView().setText("设置密码");
        NavigationButton right = bar.getRightButton();
        right.setText("相册");
        right.setFontColor("#FFD200");
        bar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        layout();
        // The PNG under target/screens is only for viewing; no assertion reads it.
        save(new File("target/screens/navigation-bar.png"));

        assertEquals(ScreenUtils.dpToPx(45), bar.getView().getHeight());
        TextView title = (TextView) bar.getTitleView().getView();
        assertEquals("设置密码", title.getText().toString());
        // The style's "#FFFFFF" parses to Color.WHITE.
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertTrue(title.getPaint().isFakeBoldText());

        View back = bar.getBackButton().getView();
        assertEquals(ScreenUtils.dpToPx(80), back.getWidth());
        assertEquals(0, back.getLeft());
        // The back button is a group whose first child is the arrow image.
        assertNotNull(((ImageView) ((ViewGroup) back).getChildAt(0)).getDrawable());

        View rightView = right.getView();
        // Child 1 of the right button is its text view.
        TextView rightText = (TextView) ((ViewGroup) rightView).getChildAt(1);
        assertEquals("相册", right.getTextString());
        assertEquals(Color.parseColor("#FFD200"), rightText.getCurrentTextColor());
        // The right button must end at the right edge, 1080 px, and the title must fit between the
        // two buttons.
        assertEquals(1080, rightView.getRight());
        assertEquals(ScreenUtils.dpToPx(80), rightView.getWidth());
        assertTrue(title.getLeft() >= back.getRight() && title.getRight() <= rightView.getLeft());

        back.performClick();
        assertTrue(activity.isFinishing());

        // what one screen changes in its config does not reach the next screen's bar
        assertEquals("#000000", NavigationBarFactory.getInstance().getConfig().getTitle().getTextColor());
    }

    private void save(File file) throws Exception {
        // mkdirs creates target/screens on the first run and does nothing once it exists.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The minimum height gives the empty view a measured height, which the pager's expected height
     * then equals.
     */
    private static View page(FragmentActivity activity, int height) {
        View page = new View(activity);
        page.setMinimumHeight(height);
        return page;
    }

    /** As SbhHomeFrament and its two list fragments drive it: pages registered, tab switched, header scrolled. */
    @Test
    public void pagerFollowsTheCurrentPageHeight() {
        final View[] pages = {page(activity, 300), page(activity, 800)};
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // A 1500 px header above the pager puts the pages far down inside the ScrollView.
        content.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1500));
        INAToRightViewPager2 pager = new INAToRightViewPager2(activity);
        content.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(content);
        activity.setContentView(scrollView);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }
        });
        // The pager takes its height from the page registered for the current position, here 300
        // px.
        pager.setCurrentPosition(0);
        pager.selectPage(pages[0], 0);
        pager.selectPage(pages[1], 1);
        layout();
        assertEquals(300, pager.getHeight());

        // Both the shown item and the position change before the pager takes the 800 px height of
        // the second page.
        pager.setCurrentItem(1);
        pager.setCurrentPosition(1);
        layout();
        assertEquals(800, pager.getHeight());

        // The scroll does not land at once, so the looper is run forward a second before the
        // offset of 600 is read.
        pager.scrollToY(600);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(600, scrollView.getScrollY());
    }
}
