/*
 * Static helpers that build explicit intents for the app's screens, pass arguments as string-keyed
 * extras, and start those screens from a caller activity. Extra keys are plain string literals, so
 * any reader must use exactly the same spelling or it gets default values. Some helpers start for
 * a result with a fixed or caller-given request code, which comes back to the caller's
 * onActivityResult. Others clear the whole task first. Login targets are also written to
 * EcoPreferences so they outlive the intent.
 */
package com.ixranix.android.reco99fm.general.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.ixranix.android.reco99fm.R;
import com.ixranix.android.reco99fm.RadioEco99fmMain;
import com.ixranix.android.reco99fm.conversion.ConversionPlansActivity;
import com.ixranix.android.reco99fm.general.OfflineActivity;
import com.ixranix.android.reco99fm.liveradio.MediaContent;
import com.ixranix.android.reco99fm.login.view.LogisterActivity;
import com.ixranix.android.reco99fm.login.view.TitleContentActivity;
import com.ixranix.android.reco99fm.main.view.activity.MainActivity;
import com.ixranix.android.reco99fm.music.view.OpenPlayerActivity;
import com.ixranix.android.reco99fm.music.view.OpenPlayerActivityLite;
import com.ixranix.android.reco99fm.music.view.PlaylistActivity;
import com.ixranix.android.reco99fm.music.view.ShowAllActivity;
import com.ixranix.android.reco99fm.music.view.ShowAllCategoriesActivity;
import com.ixranix.android.reco99fm.music.view.SimilarPlaylistsActivity;
import com.ixranix.android.reco99fm.myAccount.MyAccountActivity;
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent;
import com.ixranix.android.reco99fm.payment.EnterPaymentActivity;
import com.ixranix.android.reco99fm.settings.ApproveMailingActivity;
import com.ixranix.android.reco99fm.settings.SettingsActivity;
import com.ixranix.android.reco99fm.tickets.ArtistsActivity;
import com.ixranix.android.reco99fm.tickets.SearchResultsActivity;
import com.ixranix.android.reco99fm.tickets.ShowActivity;
import com.ixranix.android.reco99fm.tickets.ShowResponse;
import com.ixranix.android.reco99fm.tickets.ShowsLocationsActivity;

import java.util.ArrayList;

public class NavigationUtils {
    /**
     * Plain start with no extras or flags; the caller stays on the back stack beneath the
     * destination.
     */
    public static  <T extends Activity> void navigateBetweenActivity(Activity caller, Class<T> destination) {
        Intent newIntent = new Intent(caller, destination);
        caller.startActivity(newIntent);
    }

    /**
     * NEW_TASK with CLEAR_TASK clears the back stack, so the destination becomes the only activity
     * in the task.
     */
    public static <T extends Activity> void goToActivityWithScreen(Activity from, Class<T> to, String screen) {
        Intent newIntent = new Intent(from, to);
        // The screen name travels as the "screen" extra, the same key that logister and main use.
        newIntent.putExtra("screen", screen);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(newIntent);
    }

    /**
     * Persists the content to like and the screen to return to before starting login, so they stay
     * readable through EcoPreferences after this intent is gone; the screen is also passed as an
     * extra.
     */
    public static void logister(Activity from, String contentToLike, String screen) {
        Intent newIntent = new Intent(from, LogisterActivity.class);
        newIntent.putExtra("screen", screen);

        EcoPreferences.getInstance().setContentToLike(contentToLike);
        EcoPreferences.getInstance().setReturnTo(screen);

        from.startActivity(newIntent);
    }

    /**
     * Restarts MainActivity as the only activity in a fresh task, the same way
     * goToActivityWithScreen does, and adds a should_refresh flag.
     */
    public static void main(Activity from, boolean refresh, String screen) {
        Intent newIntent = new Intent(from, MainActivity.class);
        newIntent.putExtra("screen", screen);
        newIntent.putExtra("should_refresh", refresh);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(newIntent);
    }


    public static void titleContent(
            Activity activity,
            String title,
            String content,
            boolean isHtml) {
        Intent newIntent = new Intent(activity, TitleContentActivity.class);
        newIntent.putExtra("title", title);
        newIntent.putExtra("content", content);
        newIntent.putExtra("is_html", isHtml);

        activity.startActivity(newIntent);
    }

    public static void show(
            Context context,
            ShowResponse show){
        Intent intent = new Intent(context, ShowActivity.class);
        // ShowResponse is passed whole as an extra, so it must be Parcelable or Serializable for
        // this call to compile.
        intent.putExtra("show", show);

        context.startActivity(intent);
    }

    /**
     * The caller chooses the request code and must match it in onActivityResult.
     */
    public static void startArtistsActivityForResult(Activity from, int requestCode) {
        Intent newIntent = new Intent(from, ArtistsActivity.class);
        from.startActivityForResult(newIntent, requestCode);
    }

    public static void startShowsPlacesActivityForResult(Activity from, int requestCode) {
        Intent newIntent = new Intent(from, ShowsLocationsActivity.class);
        from.startActivityForResult(newIntent, requestCode);
    }

    public static void conversionPlans(Activity from) {
        Intent newIntent = new Intent(from, ConversionPlansActivity.class);
        // conversionPlans, myAccount and settings all use request code 7326, so a result carrying
        // that code does not by itself show which of these screens returned.
        from.startActivityForResult(newIntent, 7326);
    }

    public static void myAccount(Activity from) {
        Intent newIntent = new Intent(from, MyAccountActivity.class);
        from.startActivityForResult(newIntent, 7326);
    }

    public static void settings(Activity from) {
        Intent newIntent = new Intent(from, SettingsActivity.class);
        from.startActivityForResult(newIntent, 7326);
    }

    public static void splash(Activity from) {
        Intent intent = new Intent(from, RadioEco99fmMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Clears the task and restarts at RadioEco99fmMain with no extras, so the back stack is
        // emptied.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
    }

    /**
     * The price is sent as a double extra under plan_price, and the result comes back under the
     * given requestCode.
     */
    public static void payment(Activity from, int requestCode, int planType, double planPrice, boolean isUpdateView) {
        Intent intent = new Intent(from, EnterPaymentActivity.class);
        intent.putExtra("plan_type", planType);
        intent.putExtra("plan_price", planPrice);
        intent.putExtra("is_update_view", isUpdateView);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Default overload: request code 0, plan type 0, price 0.0 and is_update_view true.
     */
    public static void payment(Activity from) { payment(from, 0, 0, 0.0, true);}

    public static void searchResults(
            Activity from,
            String freeText,
            String artistId,
            String placeId,
            Long startDate,
            Long endDate) {

        Intent newIntent = new Intent(from, SearchResultsActivity.class);

        newIntent.putExtra("search_term", freeText);
        newIntent.putExtra("artist", artistId);
        newIntent.putExtra("location", placeId);
        // The Long arguments bind to the Serializable putExtra overload, so null dates are
        // accepted and stored as null.
        newIntent.putExtra("start_date", startDate);
        newIntent.putExtra("end_date", endDate);

        from.startActivity(newIntent);
    }

    public static void offlineIndication(Activity from) {
        Intent newIntent = new Intent(from, OfflineActivity.class);
        from.startActivity(newIntent);
    }

    public static void share(Activity from, String shareText) {
        // Implicit ACTION_SEND intent with plain text and no chooser; unlike browser, this call
        // has no catch, so ActivityNotFoundException reaches the caller when no app can receive
        // it.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        from.startActivity(sendIntent);
    }

    public static void openPlayer(Activity from, boolean showPlayer) {
        // The R.bool.isTablet resource selects the Lite player on tablets and the full player
        // otherwise.
        Class openPlayerType = from.getResources().getBoolean(R.bool.isTablet) ? OpenPlayerActivityLite.class : OpenPlayerActivity.class;
        Intent newIntent = new Intent(from, openPlayerType);
        newIntent.putExtra("from_tracklist", showPlayer);
        // This overload starts for a result with code 8028; the other overload starts without a
        // result and also passes the media content directly.
        from.startActivityForResult(newIntent, 8028);
    }

    public static void openPlayer(Activity from, boolean showPlayer, MediaContent directMediaContent) {
        Class openPlayerType = from.getResources().getBoolean(R.bool.isTablet) ? OpenPlayerActivityLite.class : OpenPlayerActivity.class;
        Intent newIntent = new Intent(from, openPlayerType);
        newIntent.putExtra("from_tracklist", showPlayer);
        // MediaContent goes in as an extra, so it must be Parcelable or Serializable.
        newIntent.putExtra("direct_media_content", directMediaContent);
        from.startActivity(newIntent);
    }

    public static void playlistSongs(
            Activity from,
            View animatedView,
            ArrayList<MediaContent> mediaContent,
            boolean shouldShareElement,
            String currentMediaContentId) {

        Intent newIntent = new Intent(from, PlaylistActivity.class);
        newIntent.putExtra("media_content", mediaContent);
        newIntent.putExtra("current_media_content_id", currentMediaContentId);
        newIntent.putExtra("should_share_element", shouldShareElement);

        // The shared-element transition runs only when it is requested and a view is given; it
        // uses the view's transition name, so the destination needs a view with the same name to
        // animate into.
        if (shouldShareElement && animatedView != null) {
            Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(from, Pair.create(animatedView, animatedView.getTransitionName()))
                    .toBundle();
            from.startActivity(newIntent, bundle);
        } else {
            from.startActivity(newIntent);
        }
    }

    public static void similarPlaylists(
            Activity from,
            String playlistId,
            OneTrackMediaContent highlightedMediaContent) {
        Intent newIntent = new Intent(from, SimilarPlaylistsActivity.class);
        newIntent.putExtra("playlist_id", playlistId);
        newIntent.putExtra("media_content", highlightedMediaContent);
        from.startActivity(newIntent);
    }

    public static void showAll(
            Activity from,
            String contentType,
            String categoryId,
            String title,
            String pagingType) {
        Intent newIntent = new Intent(from, ShowAllActivity.class);
        newIntent.putExtra("content_type", contentType);
        newIntent.putExtra("title", title);
        newIntent.putExtra("category_id", categoryId);
        // showAll and showAllPersonal both send these same four keys.
        newIntent.putExtra("paging_type", pagingType);
        from.startActivity(newIntent);
    }

    public static void showAllCategories(Activity from, String promotionCategoryName, String promotionPageId) {
        Intent newIntent = new Intent(from, ShowAllCategoriesActivity.class);
        // The names swap here: promotionPageId goes under promotion_category_id, and the category
        // name becomes the title.
        newIntent.putExtra("promotion_category_id", promotionPageId);
        newIntent.putExtra("title", promotionCategoryName);
        from.startActivity(newIntent);
    }

    public static void showAllPersonal(Activity from, String contentType, String title) {
        // Sends an empty category id and an empty paging type.
        showAll(
                from,
                contentType,
                "",
                title,
                ""
        );
    }

    public static void browser(Activity from, String url) {
        // startActivity throws ActivityNotFoundException when no app can open the link; any
        // exception in this block shows a short toast instead of propagating.
        try {
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            from.startActivity(newIntent);
        } catch (Exception e) {
            Toast.makeText(from, "לא נמצאה אפליקציה לפתיחת הלינק׳", Toast.LENGTH_SHORT).show();
        }
    }

    public static void approveMailing(
            Activity from,
            boolean requestResult,
            boolean approvePush,
            boolean approveMail) {
        Intent newIntent = new Intent(from, ApproveMailingActivity.class);
        newIntent.putExtra("should_finish", requestResult);
        newIntent.putExtra("approve_push", approvePush);
        newIntent.putExtra("approve_mail", approveMail);

        // With requestResult, the screen receives should_finish true and is started for a result
        // with code 37261; otherwise it is a plain start.
        if (requestResult) {
            from.startActivityForResult(newIntent, 37261);
        } else {
            from.startActivity(newIntent);
        }
    }
}
