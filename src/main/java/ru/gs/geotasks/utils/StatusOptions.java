/*
 * Picks colours, drawables and images that show how long ago a user's last location was reported,
 * and loads user photos into CircleImageViews. The age of JUser.location.date against
 * System.currentTimeMillis() selects a bucket, from under 5 minutes to over 2 days, and each
 * bucket maps to matching drawable and colour resources. setIconForUser and
 * setIconForUserInProfile fetch photos through Glide from PhotoUrlFactory URLs and fall back to
 * MarkerBitmapCreator bitmaps; marker borders reuse the colour buckets. Circle, settings and
 * invite icons are drawn by MarkerBitmapCreator with no network load.
 */
package ru.gs.geotasks.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.users.MarkerBitmapCreator;
import ru.gs.geotasks.users.WrappedUser;

public class StatusOptions {

    /**
     * Two-state colour: true gives the green fill, false the separator colour.
     */
    public static int getColor(Context context, boolean status) {
        return status ? colorOnline(context) : colorOffline(context);
    }

    public static int colorOnline(Context context) {
        return ContextCompat.getColor(context, R.color.fill_green);
    }

    public static int colorOffline(Context context) {
        return ContextCompat.getColor(context, R.color.separator_color);
    }

    /**
     * Two-state version of the age buckets. A location newer than 5 hours gives a green border;
     * anything older, or no user or location at all, gives the text colour.
     */
    public static int getBorderColorByLastDateOfLocation(Context context, WrappedUser wrappedUser) {
        boolean online = false;
        if (wrappedUser.getUser() != null && wrappedUser.getUser().location != null) {
            // 3600 * 5 * 1000 is 18,000,000 ms, i.e. 5 hours. The comparison is strict, so a
            // location exactly 5 hours old counts as offline.
            if (wrappedUser.getUser().location.date > System.currentTimeMillis() - 3600 * 5 * 1000) {
                online = true;
            }
        }
        int color;
        if (online) {
            color = ContextCompat.getColor(context, R.color.border_green);
        } else {
            color = ContextCompat.getColor(context, R.color.top__bottom_text_color);
        }
        return color;
    }

    public static int getOnlineBackgroundResource() {
        return R.drawable.online_person;
    }

    public static int getWarningBackgroundResource() {
        return R.drawable.warning_person;
    }

    public static int getErrorBackgroundResource() {
        return R.drawable.error_person;
    }

    public static int getOfflineBackgroundResource() {
        return R.drawable.offline_person;
    }

    /**
     * The background comes from the location-age bucket, while the user flag alone picks the admin
     * or normal userpic, independent of simpleUser.
     */
    public static void setDefaultIconForUserByLastDateOfLocation(ImageView photo, JUser simpleUser, boolean user) {
        photo.setBackgroundResource(getBackgroundResourceByLastDateOfLocation(simpleUser));
        photo.setImageResource(getDrawableResource(user));
    }

    /**
     * Walks the buckets from newest to oldest and stops at the first cut-off the date is newer
     * than. For example, a location 20 minutes old is not within 5 or 15 minutes but is within 30,
     * so it gets online_30_minutes_ago. Each comparison is strict, so a date exactly on a cut-off
     * falls into the next older bucket.
     */
    public static int getBackgroundResourceByLastDateOfLocation(JUser simpleUser) {
        int res;
        if (simpleUser != null && simpleUser.location != null) {
            long date = simpleUser.location.date;
            long currentTime = System.currentTimeMillis();
            if (date > currentTime - 1000 * 60 * 5) {
                res = R.drawable.online_5_minutes_ago;
            } else if (date > currentTime - 1000 * 60 * 15) {
                res = R.drawable.online_15_minutes_ago;
            } else if (date > currentTime - 1000 * 60 * 30) {
                res = R.drawable.online_30_minutes_ago;
            } else if (date > currentTime - 1000 * 60 * 60) {
                res = R.drawable.online_1_hour_ago;
            } else if (date > currentTime - 1000 * 60 * 60 * 2) {
                res = R.drawable.online_2_hours_ago;
            } else if (date > currentTime - 1000 * 60 * 60 * 5) {
                res = R.drawable.online_5_hours_ago;
            } else if (date > currentTime - 1000 * 60 * 60 * 9) {
                res = R.drawable.online_9_hours_ago;
            } else if (date > currentTime - 1000 * 60 * 60 * 12) {
                res = R.drawable.online_12_hours_ago;
            } else if (date > currentTime - 1000 * 60 * 60 * 24) {
                res = R.drawable.online_1_day_ago;
            } else {
                // Anything a day or more old shares one drawable; unlike
                // getColorByLastDateOfLocation, there is no separate over-2-days step.
                res = R.drawable.online_2_days_ago;
            }
        } else {
            // A null user, or a user with no location, is treated as the oldest bucket.
            res = R.drawable.online_2_days_ago;
        }
        return res;
    }

    public static int getDrawableResource(boolean user) {
        return user ? R.drawable.userpic_admin : R.drawable.userpic_normal;
    }

    /**
     * With photo data the image comes from the server via Glide; without it, a locally drawn
     * default bitmap is shown. With no user at all, a bucket background and the normal userpic are
     * used. The border is cleared first and is only restored once a marker photo loads.
     */
    public static void setIconForUser(@NonNull final CircleImageView circleImageView, @Nullable final JUser simpleUser, final boolean isBitmapForMarker) {
        if (simpleUser != null) {
            circleImageView.setBorderWidth(0);
            // Photo data only signals that a photo exists; the image itself is fetched by user id.
            if (simpleUser.getPhotoData() != null) {
                // The placeholder is the same default bitmap as the no-photo branch, sized to 60
                // dp in pixels, e.g. 180 px at density 3.0. DiskCacheStrategy.ALL keeps the source
                // and resized copies. The signature built from photo id plus name changes when the
                // photo changes, so copies cached under the same URL are not reused.
                Glide.with(MyApp.getInstance())
                        .load(PhotoUrlFactory.getUrlForSmallUserPhoto(simpleUser.getId()))
                        .asBitmap()
                        .placeholder(new BitmapDrawable(MyApp.getInstance().getResources(),
                                MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(circleImageView.getContext(), simpleUser,
                                        isBitmapForMarker, Math.round(circleImageView.getContext().getResources().getDisplayMetrics().density * 60))))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                if (simpleUser != null) {
                                    circleImageView.setOnClickListener(null);
                                }
                                // Returning true tells Glide the failure is handled, so it skips
                                // its own failure handling for the target.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Marker icons get a border coloured by location age only after a
                                // real photo arrives.
                                if (isBitmapForMarker) {
                                    circleImageView.setBorderWidth(circleImageView.getResources().getDimensionPixelSize(R.dimen.user_bitmap_stroke));
                                    circleImageView.setBorderColor(getColorByLastDateOfLocation(MyApp.getInstance(), simpleUser));
                                }
                                // Returning false lets Glide put the bitmap into the view as
                                // usual.
                                return false;
                            }
                        })
                        .signature(new StringSignature(simpleUser.getPhotoData().id + simpleUser.getPhotoData().name))
                        .into(circleImageView);
            } else {
                // Cancels any pending Glide load for this view first, so a late photo from an
                // earlier request cannot overwrite the default bitmap set next.
                Glide.clear(circleImageView);
                circleImageView.setImageBitmap(MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(circleImageView.getContext(), simpleUser,
                        isBitmapForMarker, Math.round(circleImageView.getContext().getResources().getDisplayMetrics().density * 60)));
            }
        } else {
            // With simpleUser null, this always resolves to the oldest bucket's background.
            circleImageView.setBackgroundResource(getBackgroundResourceByLastDateOfLocation(simpleUser));
            setDefaultResourceForImageView(circleImageView, false);
        }
    }

    /**
     * Uses the same age buckets as getBackgroundResourceByLastDateOfLocation but returns colours,
     * with one more step. Locations between one and two days old get online_2_days_ago, and
     * anything older gets online_more_2_days_ago. 1000 * 60 * 60 * 24 * 2 is 172,800,000, which
     * still fits in an int.
     */
    public static int getColorByLastDateOfLocation(Context context, JUser simpleUser) {
        int color;
        if (simpleUser != null && simpleUser.location != null) {
            long currentTime = System.currentTimeMillis();
            if (simpleUser.location.date > currentTime - 1000 * 60 * 5) {
                color = ContextCompat.getColor(context, R.color.online_5_minutes_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 15) {
                color = ContextCompat.getColor(context, R.color.online_15_minutes_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 30) {
                color = ContextCompat.getColor(context, R.color.online_30_minutes_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60) {
                color = ContextCompat.getColor(context, R.color.online_1_hour_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60 * 2) {
                color = ContextCompat.getColor(context, R.color.online_2_hours_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60 * 5) {
                color = ContextCompat.getColor(context, R.color.online_5_hours_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60 * 9) {
                color = ContextCompat.getColor(context, R.color.online_9_hours_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60 * 12) {
                color = ContextCompat.getColor(context, R.color.online_12_hours_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60 * 24) {
                color = ContextCompat.getColor(context, R.color.online_1_day_ago);
            } else if (simpleUser.location.date > currentTime - 1000 * 60 * 60 * 24 * 2) {
                color = ContextCompat.getColor(context, R.color.online_2_days_ago);
            } else {
                color = ContextCompat.getColor(context, R.color.online_more_2_days_ago);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.online_more_2_days_ago);
        }
        return color;
    }

    /**
     * Clears any border left by a previous marker photo before showing the admin or normal
     * userpic.
     */
    public static void setDefaultResourceForImageView(@NonNull CircleImageView icon, boolean isAdminPhoto) {
        icon.setBorderWidth(0);
        int drawableResource = getDrawableResource(isAdminPhoto);
        icon.setImageResource(drawableResource);
    }

    /**
     * Sets the default bitmap (80 dp in pixels) at once, because this request has no placeholder.
     * If the user has photo data, Glide then replaces it with a cropped square photo sized to
     * profile_icon_size. Nothing happens for a null user.
     */
    public static void setIconForUserInProfile(@NonNull final CircleImageView circleImageView, @Nullable final JCurrentUser currentUser) {
        if (currentUser != null) {
            circleImageView.setImageBitmap(MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(circleImageView.getContext(), currentUser.getSimpleUser(),
                    false, Math.round(circleImageView.getContext().getResources().getDisplayMetrics().density * 80)));
            if (currentUser.getPhotoData() != null) {
                Glide.with(MyApp.getInstance())
                        .load(PhotoUrlFactory.getUrlForMyPhotoCustom(
                                currentUser.getId(),
                                MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_icon_size),
                                MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_icon_size),
                                true)).
                        asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                // Handler.post runs the reset after this callback returns. The
                                // default bitmap is therefore applied after Glide's own failure
                                // handling for the view, which still runs because this returns
                                // false.
                                new Handler(Looper.getMainLooper()).post(() -> circleImageView.setImageBitmap(MarkerBitmapCreator.getDefaultBitmapForMarkerIcon(circleImageView.getContext(), currentUser.getSimpleUser(),
                                        false, Math.round(circleImageView.getContext().getResources().getDisplayMetrics().density * 80))));
                                circleImageView.setOnClickListener(null);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .signature(new StringSignature(currentUser.getPhotoData().id + currentUser.getPhotoData().name))
                        .into(circleImageView);
            }
        }
    }

    public static void setIconForCircle(@NonNull CircleImageView circleImageView, String name) {
        circleImageView.setBorderWidth(0);
        int sizeBitmap = circleImageView.getContext().getResources().getDimensionPixelSize(R.dimen.circle_container_in_nav_size);
        // Text size is 40% of the bitmap size, e.g. 100 px gives 40 px text. The dimension is read
        // twice, and both reads return the same value.
        int textSize = (int) (circleImageView.getContext().getResources().getDimensionPixelSize(R.dimen.circle_container_in_nav_size) / 2.5);
        Bitmap bpm = MarkerBitmapCreator.createBitmapForCircle(circleImageView.getContext(), name, true, sizeBitmap, textSize, R.color.app_color_accent);
        circleImageView.setImageBitmap(bpm);
    }

    public static void setIconForSettingsCircle(@NonNull CircleImageView circleImageView) {
        circleImageView.setBorderWidth(0);
        // A plain background bitmap in circle_settings_bg at the settings icon size.
        Bitmap bpm = MarkerBitmapCreator.createBitmapBg(circleImageView.getContext().getResources().getDimensionPixelSize(R.dimen.circle_settings_bitmap_in_nav_size), R.color.circle_settings_bg);
        circleImageView.setImageBitmap(bpm);
    }


    public static void setIconForInvite(@NonNull CircleImageView circleImageView, String name) {
        // Unlike the other circle icons, the border width is left as it is.
        Bitmap bpm = MarkerBitmapCreator.createBitmapForInvite(circleImageView.getContext(),name);
        circleImageView.setImageBitmap(bpm);
    }

}
