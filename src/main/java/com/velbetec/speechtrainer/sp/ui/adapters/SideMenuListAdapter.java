/*
 * Builds the fixed list of side-menu entries and gives each one an icon, a label and a click
 * behaviour. The constructor calls one factory per entry in display order. Each factory returns a
 * CustomItem whose click listener first sends a NavigationSideMenuClick analytics event, then
 * opens a flow, a web page, a store page, or a share or email chooser. The list is set once at
 * construction, so state read there, such as whether the user has default credentials, stays as it
 * was until a new adapter is made.
 */
package com.velbetec.speechtrainer.sp.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.common.ApplicationDetails;
import com.velbetec.common.SpLog;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.AssetsDataAccess;
import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.SpWebViewUiActivity;

import java.io.File;
import java.io.IOException;

import org.welmemex.flowengine.FlowEngine;

public class SideMenuListAdapter extends SideMenuListBaseAdapter {

    private static final String TAG = "SideMenuListAdapter";

    public SideMenuListAdapter(Activity activity) {
        super(activity);
        // Each row is inflated from this layout by the base class getView, which looks up the
        // background image and text view ids inside it.
        mItemLayout = R.layout.side_menu_item;

        mItems.add(getSignInItem());
        mItems.add(getJoinUsItem());
        // The rate entry is added only when the billing provider for the branding's billing
        // service returns a store URL, so a null URL leaves the menu one entry shorter.
        BillingServiceProvider biller = BillingServiceProvider.get(SpTrainerApplication.getBranding().getBillingServiceId(activity));
        String urlStr = biller.getStoreUrlForApp(activity);
        if (urlStr != null) {
            mItems.add(getRateUsItem(urlStr));
        }
        mItems.add(getSendToAFriendItem());
        mItems.add(getSettingsItem());
        mItems.add(getUserGuideItem());
        mItems.add(getTalkToUsItem());
    }

    private CustomItem getSignInItem() {
        // Read once here, so both the label and the click branch follow the credentials state at
        // the time the adapter was built.
        final boolean shouldSignIn = SpTrainerApplication.getUserData().isDefaultCredentials();

        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_signin;
        if (shouldSignIn) {
            item.textRes = R.string.sign_in;
        } else {
            item.textRes = R.string.sign_out;
        }
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other entries, this event is labelled with the current username
                // rather than a Label value.
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, SpTrainerApplication.getUserData().getUsername(), null);
                if (shouldSignIn) {
                    FlowEngine.getEngine().startFlow("Login", mActivity);
                } else {
                    signInOrOut();
                }
            }
        };

        return item;
    }

    /**
     * Calls the application's signIn with both flags true; the sign-in entry reaches it from its
     * branch for users without default credentials.
     */
    public void signInOrOut() {
        ((SpTrainerApplication)mActivity.getApplication()).signIn(true, true);
    }

    private CustomItem getJoinUsItem() {
        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_joinus;
        item.textRes = R.string.join_us;
        // The intent is built once and reused on every click, and it passes the forum URL string
        // resource to the in-app web view through the URL extra.
        final Intent intent = new Intent(mActivity, SpWebViewUiActivity.class);
        intent.putExtra("com.velbetec.speechtrainer.sp.EXTRA_KEY_URL_STRING", mActivity.getString(R.string.forum_url));
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, Label.JoinUs.toString(), null);
                mActivity.startActivity(intent);
            }
        };

        return item;
    }


    private CustomItem getRateUsItem(String urlStr) {
        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_rateus;
        item.textRes = R.string.icon_rate_app;
        // A plain ACTION_VIEW on the store URL, so the system picks the app that handles that
        // link.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlStr));
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, Label.RateUs.toString(), null);
                mActivity.startActivity(intent);
            }
        };

        return item;
    }

    private CustomItem getSendToAFriendItem() {
        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_sent_to_a_friend;
        item.textRes = R.string.send_to_friend;
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, Label.SendToFriend.toString(), null);
                // Built at click time, so the subject and the HTML body are formatted from the
                // current string resources, with the app name and site URL filled in.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/html");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.share_application_title, mActivity.getText(R.string.app_name)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mActivity.getString(R.string.share_application_text, mActivity.getText(R.string.site_url), mActivity.getText(R.string.app_name))));
                // The share image is copied from assets into the configured storage path on each
                // click, so that a file URI can be attached.
                File appShareImage = new File(TrainerApplication.getConfig().getStoragePath(), "application_share_image.png");
                try {
                    AssetsDataAccess.copyAssetFileToCard(mActivity, "application_share_image.png", appShareImage);
                } catch (IOException e) {
                    // A failed copy is only logged, and the intent still carries the file URI.
                    SpLog.w(TAG, "Failed to copy application sharing image " + appShareImage);
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(appShareImage));
                mActivity.startActivity(shareIntent);
            }
        };

        return item;
    }

    private CustomItem getSettingsItem() {
        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_settings;
        item.textRes = R.string.icon_settings;
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, Label.Settings.toString(), null);
                FlowEngine.getEngine().startFlow("Settings", mActivity);
            }
        };

        return item;
    }

    private CustomItem getUserGuideItem() {
        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_user_guide;
        item.textRes = R.string.about_title;
        final Intent intent = new Intent(mActivity, SpWebViewUiActivity.class);
        // Opens the bundled about page from the raw resources in the same web view that the forum
        // entry uses.
        intent.putExtra("com.velbetec.speechtrainer.sp.EXTRA_KEY_URL_STRING", "file:///android_res/raw/about.htm");
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, Label.About.toString(), null);
                mActivity.startActivity(intent);
            }
        };

        return item;
    }

    private CustomItem getTalkToUsItem() {
        CustomItem item = new CustomItem();
        item.backgroundImageRes = R.drawable.side_menu_talk_to_us;
        item.textRes = R.string.talk_to_us;
        item.clickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.NavigationSideMenuClick, Label.ContactUs.toString(), null);
                Intent emailIntent = new Intent();
                ApplicationDetails details = TrainerApplication.getApplicationDetails();
                emailIntent.setAction(Intent.ACTION_SEND);
                // Addressed to every entry of the feedback_emails array. The subject joins
                // problem_subject with support_subject, formatted from the app name, the version
                // name, "Android" and the vendor id.
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mActivity.getResources().getStringArray(R.array.feedback_emails));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mActivity.getString(R.string.problem_subject) + " " + mActivity.getString(R.string.support_subject, mActivity.getText(R.string.app_name), TrainerApplication.getApplicationDetails().getApplicationVersionName(), "Android", details.getVendorId()));
                // Four leading newlines put blank lines before the user data summary and the
                // system info in the body.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n"+TrainerApplication.getLmsConnector().getUserData().getUserDataSummary()+"\n"+TrainerApplication.getSysInfo());

                // Attaches the log file supplied by the uncaught exception handler.
                emailIntent.putExtra(Intent.EXTRA_STREAM, ChewbaccaUncaughtExceptionHandler.getLogcatFile());
                mActivity.startActivity(emailIntent);
            }
        };

        return item;
    }

}
