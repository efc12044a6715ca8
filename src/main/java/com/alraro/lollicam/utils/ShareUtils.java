/*
 * Maps known share-target package names, read from string resources, to a sort rank, an icon
 * drawable and a display name, and builds a ranked list of send intents for the installed apps
 * among them. buildShareIntents asks queryShareTargets for the ACTION_SEND handlers of a MIME
 * type, keeps one intent per package found in the rank map, and orders the result with
 * sortByShareId. getAppName looks a package up in the name map. Each lookup method rebuilds its
 * map from resources on every call, so nothing is cached or shared between calls.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUtils {

        /**
         * Rank per package name: buildShareIntents keeps only packages that are keys here, and
         * sortByShareId puts lower numbers first. Several packages share a rank (1, 2 and 13 each
         * appear more than once), so they tie when sorted. Because the keys come from resources,
         * two resources with the same text would collapse into one entry, with the later put
         * winning.
         */
        public static Map<String, Integer> getShareIds(Context context) {
                Map<String, Integer> map = new HashMap<>();
                map.put(context.getString(R.string.package_name_facebook), 11);
                map.put(context.getString(R.string.package_name_instagram), 12);
                map.put(context.getString(R.string.package_name_tumblr), 18);
                map.put(context.getString(R.string.package_name_pinterest), 19);
                map.put(context.getString(R.string.package_name_google_photos), 25);
                map.put(context.getString(R.string.package_name_google_plus), 15);
                map.put(context.getString(R.string.package_name_twitter), 14);
                // The two message packages share rank 1 and sort ahead of every other target.
                map.put(context.getString(R.string.package_name_google_mms), 1);
                map.put(context.getString(R.string.package_name_mms), 1);
                // The three mail packages all take rank 2; the separate mail package below them
                // gets 3.
                map.put(context.getString(R.string.package_name_email), 2);
                map.put(context.getString(R.string.package_name_email_lg), 2);
                map.put(context.getString(R.string.package_name_email_samsung), 2);
                map.put(context.getString(R.string.package_name_gmail), 3);
                map.put(context.getString(R.string.package_name_ameba), 17);
                map.put(context.getString(R.string.package_name_mixi), 16);
                map.put(context.getString(R.string.package_name_facebook_messenger), 4);
                map.put(context.getString(R.string.package_name_whatsapp), 5);
                map.put(context.getString(R.string.package_name_wechat), 6);
                map.put(context.getString(R.string.package_name_line), 7);
                map.put(context.getString(R.string.package_name_kik), 8);
                map.put(context.getString(R.string.package_name_kakaotalk), 9);
                map.put(context.getString(R.string.package_name_hangout), 24);
                map.put(context.getString(R.string.package_name_youtube), 26);
                map.put(context.getString(R.string.package_name_dropbox), 29);
                map.put(context.getString(R.string.package_name_vk), 23);
                map.put(context.getString(R.string.package_name_pholar), 20);
                map.put(context.getString(R.string.package_name_band), 21);
                map.put(context.getString(R.string.package_name_kakaostory), 22);
                map.put(context.getString(R.string.package_name_telegram), 10);
                map.put(context.getString(R.string.package_name_n_drive), 30);
                map.put(context.getString(R.string.package_name_u_plus_box), 31);
                map.put(context.getString(R.string.package_name_google_drive), 28);
                map.put(context.getString(R.string.package_name_picasa), 27);
                // Both entries here share rank 13 and tie in the sort.
                map.put(context.getString(R.string.package_name_weibo_sina), 13);
                map.put(context.getString(R.string.package_name_weibo_tencent), 13);
                return map;
        }

        /**
         * Icon drawable per package name, keyed the same way as getShareIds; the message variants
         * reuse one drawable and the mail variants another. A package that is not listed gets null
         * from the map.
         */
        public static Map<String, Integer> getShareIcons(Context context) {
                Map<String, Integer> map = new HashMap<>();
                map.put(context.getString(R.string.package_name_kakaotalk), R.drawable.share_kakaotalk);
                map.put(context.getString(R.string.package_name_whatsapp), R.drawable.share_whatsapp);
                map.put(context.getString(R.string.package_name_wechat), R.drawable.share_wechat);
                map.put(context.getString(R.string.package_name_line), R.drawable.share_line);
                map.put(context.getString(R.string.package_name_facebook_messenger), R.drawable.share_fbmsg);
                map.put(context.getString(R.string.package_name_facebook), R.drawable.share_facebook);
                map.put(context.getString(R.string.package_name_instagram), R.drawable.share_instagram);
                map.put(context.getString(R.string.package_name_youtube), R.drawable.share_youtube);
                map.put(context.getString(R.string.package_name_pholar), R.drawable.share_pholar);
                map.put(context.getString(R.string.package_name_kakaostory), R.drawable.share_kakaostory);
                map.put(context.getString(R.string.package_name_band), R.drawable.share_band);
                map.put(context.getString(R.string.package_name_u_plus_box), R.drawable.share_uplus);
                map.put(context.getString(R.string.package_name_picasa), R.drawable.share_picasa);
                map.put(context.getString(R.string.package_name_google_plus), R.drawable.share_googleplus);
                map.put(context.getString(R.string.package_name_google_drive), R.drawable.share_googledrive);
                map.put(context.getString(R.string.package_name_twitter), R.drawable.share_twitter);
                map.put(context.getString(R.string.package_name_telegram), R.drawable.share_telegram);
                map.put(context.getString(R.string.package_name_dropbox), R.drawable.share_dropbox);
                map.put(context.getString(R.string.package_name_n_drive), R.drawable.share_ndrive);
                map.put(context.getString(R.string.package_name_tumblr), R.drawable.share_tumblr);
                map.put(context.getString(R.string.package_name_google_mms), R.drawable.share_mms);
                map.put(context.getString(R.string.package_name_mms), R.drawable.share_mms);
                map.put(context.getString(R.string.package_name_gmail), R.drawable.share_gmail);
                map.put(context.getString(R.string.package_name_email), R.drawable.share_email);
                map.put(context.getString(R.string.package_name_email_lg), R.drawable.share_email);
                map.put(context.getString(R.string.package_name_email_samsung), R.drawable.share_email);
                map.put(context.getString(R.string.package_name_pinterest), R.drawable.share_pinterest);
                map.put(context.getString(R.string.package_name_kik), R.drawable.share_kik);
                map.put(context.getString(R.string.package_name_vk), R.drawable.share_vk);
                map.put(context.getString(R.string.package_name_google_photos), R.drawable.share_googlephotos);
                map.put(context.getString(R.string.package_name_hangout), R.drawable.share_hangout);
                map.put(context.getString(R.string.package_name_ameba), R.drawable.share_ameba);
                map.put(context.getString(R.string.package_name_mixi), R.drawable.share_mixi);
                map.put(context.getString(R.string.package_name_weibo_sina), R.drawable.share_weibo_sina);
                map.put(context.getString(R.string.package_name_weibo_tencent), R.drawable.share_weibo_tencent);
                return map;
        }

        /**
         * Display name per package; the message variants share one name resource and the three
         * mail packages another, so each group shows the same label. getAppName reads this map.
         */
        public static Map<String, String> getShareNames(Context context) {
                Map<String, String> map = new HashMap<>();
                map.put(context.getString(R.string.package_name_mms), context.getString(R.string.app_name_mms));
                map.put(context.getString(R.string.package_name_email), context.getString(R.string.app_name_email));
                map.put(context.getString(R.string.package_name_kakaotalk), context.getString(R.string.app_name_kakaotalk));
                map.put(context.getString(R.string.package_name_whatsapp), context.getString(R.string.app_name_whatsapp));
                map.put(context.getString(R.string.package_name_wechat), context.getString(R.string.app_name_wechat));
                map.put(context.getString(R.string.package_name_line), context.getString(R.string.app_name_line));
                map.put(context.getString(R.string.package_name_facebook_messenger), context.getString(R.string.app_name_facebook_messenger));
                map.put(context.getString(R.string.package_name_facebook), context.getString(R.string.app_name_facebook));
                map.put(context.getString(R.string.package_name_instagram), context.getString(R.string.app_name_instagram));
                map.put(context.getString(R.string.package_name_youtube), context.getString(R.string.app_name_youtube));
                map.put(context.getString(R.string.package_name_pholar), context.getString(R.string.app_name_pholar));
                map.put(context.getString(R.string.package_name_kakaostory), context.getString(R.string.app_name_kakaostory));
                map.put(context.getString(R.string.package_name_band), context.getString(R.string.app_name_band));
                map.put(context.getString(R.string.package_name_u_plus_box), context.getString(R.string.app_name_u_plus_box));
                map.put(context.getString(R.string.package_name_picasa), context.getString(R.string.app_name_picasa));
                map.put(context.getString(R.string.package_name_google_plus), context.getString(R.string.app_name_google_plus));
                map.put(context.getString(R.string.package_name_google_drive), context.getString(R.string.app_name_google_drive));
                map.put(context.getString(R.string.package_name_twitter), context.getString(R.string.app_name_twitter));
                map.put(context.getString(R.string.package_name_telegram), context.getString(R.string.app_name_telegram));
                map.put(context.getString(R.string.package_name_dropbox), context.getString(R.string.app_name_dropbox));
                map.put(context.getString(R.string.package_name_n_drive), context.getString(R.string.app_name_n_drive));
                map.put(context.getString(R.string.package_name_tumblr), context.getString(R.string.app_name_tumblr));
                map.put(context.getString(R.string.package_name_google_mms), context.getString(R.string.app_name_mms));
                map.put(context.getString(R.string.package_name_gmail), context.getString(R.string.app_name_gmail));
                map.put(context.getString(R.string.package_name_email_lg), context.getString(R.string.app_name_email));
                map.put(context.getString(R.string.package_name_email_samsung), context.getString(R.string.app_name_email));
                map.put(context.getString(R.string.package_name_pinterest), context.getString(R.string.app_name_pinterest));
                map.put(context.getString(R.string.package_name_kik), context.getString(R.string.app_name_kik));
                map.put(context.getString(R.string.package_name_vk), context.getString(R.string.app_name_vk));
                map.put(context.getString(R.string.package_name_google_photos), context.getString(R.string.app_name_google_photos));
                map.put(context.getString(R.string.package_name_hangout), context.getString(R.string.app_name_hangout));
                map.put(context.getString(R.string.package_name_ameba), context.getString(R.string.app_name_ameba));
                map.put(context.getString(R.string.package_name_mixi), context.getString(R.string.app_name_mixi));
                map.put(context.getString(R.string.package_name_weibo_sina), context.getString(R.string.app_name_weibo_sina));
                map.put(context.getString(R.string.package_name_weibo_tencent), context.getString(R.string.app_name_weibo_tencent));
                return map;
        }

        public static List<ResolveInfo> queryShareTargets(Context context, String shareType) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(shareType);
                final PackageManager packageManager = context.getPackageManager();
                final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
                if (resolveInfoList == null) {
                        return null;
                }

                return resolveInfoList;
        }

        /**
         * Keeps the first activity of each ranked package in query order, turns it into a bare
         * ACTION_SEND intent aimed at that package, then sorts by rank; unranked apps are dropped.
         * E.g. handlers from packages ranked 11, 3 and 5 come out in the order 3, 5, 11.
         */
        public static List<Intent> buildShareIntents(Context context, String shareType) {
                final List<ResolveInfo> resolveInfoList = queryShareTargets(context, shareType);
                final Map<String, Integer> shareIds = getShareIds(context);
                final Map<String, Boolean> usedPackages = new HashMap<>();
                final List<Intent> shareIntents = new ArrayList<>();

                // A package can expose several send activities, each a separate ResolveInfo; only
                // its first one produces an intent.
                for (ResolveInfo resolveInfo : resolveInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logInfo("ShareUtils", "package= " + packageName);
                        }
                        // usedPackages acts as a seen-set: containsKey on it removes duplicates,
                        // and the stored value is never read.
                        if (shareIds.containsKey(packageName) && !usedPackages.containsKey(packageName)) {
                                // The intent carries only the action and the target package; no
                                // type, stream or text is set here.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setPackage(packageName);
                                shareIntents.add(intent);
                                usedPackages.put(packageName, true);
                        }
                }
                // Sorting after the loop replaces the package manager's order with rank order.
                sortByShareId(shareIntents, shareIds);
                return shareIntents;
        }

        /**
         * Orders intents by ascending rank. Every intent from buildShareIntents has a package that
         * is a key of shareIds, so get never returns null here; an intent outside that set would
         * fail when its null rank is unboxed to int. Collections.sort is stable, so tied ranks
         * keep the query order.
         */
        private static void sortByShareId(List<Intent> shareIntents, final Map<String, Integer> shareIds) {
                Collections.sort(shareIntents, new Comparator<Intent>() {
                        @Override
                        public int compare(Intent left, Intent right) {
                                int leftId = shareIds.get(left.getPackage());
                                int rightId = shareIds.get(right.getPackage());

                                if (leftId < rightId) {
                                        return -1;
                                } else if (leftId > rightId) {
                                        return 1;
                                }
                                return 0;
                        }
                });
        }

        /**
         * Builds the full name map on each call and returns the display name, or null when the
         * package is not one of those listed.
         */
        public static String getAppName(Context context, String packageName) {
                Map<String, String> appNames = ShareUtils.getShareNames(context);
                return appNames.get(packageName);
        }
}
