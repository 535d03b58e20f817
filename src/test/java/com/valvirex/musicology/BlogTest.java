/*
 * Opens the blog from the home screen against the site replacement and accepts the language
 * notice. Posts arrive off the main thread, so waitFor() polls until the pager has an adapter or a
 * post has its image URL. The first test reads pages through the adapter's instantiateItem,
 * follows a title into ArticleActivity and checks that a rebuilt view shows the posts already
 * loaded. The second test makes the fragment's web-service handler report an error, reaching the
 * private field by reflection.
 */
package com.valvirex.musicology;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.musicology.activities.ArticleActivity;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.fragments.BlogFragment;
import com.valvirex.musicology.fragments.HomeFragment;
import com.valvirex.musicology.fragments.PostPagerItemFragment;
import com.valvirex.musicology.model.WordpressPost;
import com.valvirex.musicology.ws.WSConfig;
import com.valvirex.musicology.ws.WSManagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The blog: recent posts from the site replacement in a pager, thumbnails, the article. */
public class BlogTest extends AppTest {

    @Test
    public void blogShowsRecentPostsAndOpensTheArticle() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.blog_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // English notice
        idle();
        // The notice had to be accepted before the content fragment becomes the blog.
        assertTrue(FragmentsManager.getInstance().getContentFragment() instanceof BlogFragment);

        ViewPager pager = main.findViewById(R.id.posts_pager);
        // The adapter is set only when the posts request answers, which happens on another thread.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount()); // the published posts, newest first
        // instantiateItem gives back the fragment that the pager already holds for position 0.
        PostPagerItemFragment first = page(pager, 0);
        assertEquals("Seventh chords, explained", text(first, R.id.title_tv));
        // Passing false switches pages without animation, and idle() lets the new page's view be
        // attached before it is read.
        pager.setCurrentItem(1, false);
        idle();
        PostPagerItemFragment second = page(pager, 1);
        assertEquals("Solfège: first steps with movable do", text(second, R.id.title_tv));
        assertEquals("Why singing do re mi on any key trains your inner ear.", text(second, R.id.excerpt_tv).trim());

        // Each page keeps its post in the arguments under "post"; the image URL is filled in
        // later, on that same object.
        WordpressPost post = (WordpressPost) second.getArguments().getSerializable("post");
        waitFor(() -> post.getImgUrl() != null);
        assertEquals(SITE.getUrl() + "/wp-content/uploads/203.png", post.getImgUrl());
        ImageView thumb = second.getView().findViewById(R.id.thumb);
        waitFor(() -> { // Picasso hands over its loads in batches, on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return thumb.getDrawable() != null;
        });

        // A tap on the title starts ArticleActivity with the post's address in the "url" extra.
        second.getView().findViewById(R.id.title_tv).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(SITE.getUrl() + "/blog/solfege-first-steps", article.getStringExtra("url"));
        // Built from the captured Intent, the article's WebView is expected to load that same
        // address.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, article).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(SITE.getUrl() + "/blog/solfege-first-steps", shadowOf(web).getLastLoadedUrl());

        FragmentsManager.getInstance().setContentFragment(main, new HomeFragment()); // away and back:
        idle(); // a new view shows the posts loaded
        main.onBackPressed();
        idle();
        ViewPager again = main.findViewById(R.id.posts_pager);
        // The loader is hidden at once, so the new view did not wait on a second request.
        assertEquals(View.GONE, main.findViewById(R.id.posts_pager_loader).getVisibility());
        assertEquals("Seventh chords, explained", text(page(again, 0), R.id.title_tv));
    }

    /** A failed posts request hides the loader and tells the user. */
    @Test
    public void blogSaysWhenPostsFailToLoad() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.blog_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Field handler = BlogFragment.class.getDeclaredField("wsHandler"); // as the web service answers an error
        handler.setAccessible(true);
        ((WSManagerAdapter) handler.get(FragmentsManager.getInstance().getContentFragment())).onWSError(WSConfig.GET_BLOG_RECENTS_POSTS, 500, "");
        assertEquals(View.GONE, main.findViewById(R.id.posts_pager_loader).getVisibility());
        assertEquals(main.getString(R.string.blog_load_error), ShadowToast.getTextOfLatestToast());
        waitFor(() -> ((ViewPager) main.findViewById(R.id.posts_pager)).getAdapter() != null); // the real answer
    }

    /**
     * The page's view has to exist already; a page that was never created has no view and this
     * throws.
     */
    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The pager's page at the position (the adapter hands back the page it holds). */
    private static PostPagerItemFragment page(ViewPager pager, int position) {
        return (PostPagerItemFragment) pager.getAdapter().instantiateItem(pager, position);
    }
}
