/*
 * Feeds a list of circles to a RecyclerView, with one icon per circle plus a trailing '+' item
 * that calls the manager's add callback. The current circle is drawn enlarged to SCALE_COEF with
 * extra margins. Its index is kept in scaledUpPosition, so binds of recycled views restore the
 * right scale. A click animates the previously enlarged icon down and the clicked one up, then
 * reports the circle to CirclesManager, which also supplies the layout manager used to find
 * on-screen views. When the old icon is off screen, its reset is deferred in
 * necessaryToScaleDownPosition until onRecyclerViewScrolled finds it.
 */
package ru.gs.geotasks.nav.list;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.StatusOptions;

public class CirclesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CirclesManager circlesManager;
    private List<JCircle> circlesList;
    /**
     * Index of the enlarged circle item, or -1 when none; it is set from the current circle id
     * during setup and from clicks.
     */
    private int scaledUpPosition = -1;
    /**
     * Index whose enlarged view was off screen at click time and still needs resetting; -1 when
     * nothing is pending.
     */
    private int necessaryToScaleDownPosition = -1;
    /**
     * Scale factor for the enlarged icon; the bind path writes the literal 1.5f, which matches
     * this value.
     */
    private static final float SCALE_COEF = 1.5f;
    private static final int SCALING_ANIMATION_DURATION = 100;
    /**
     * Milliseconds the scale-up AnimatorSet waits before starting, so it begins just after the
     * scale-down.
     */
    private static final int SCALING_IMAGE_ANIMATION_DELAY = 20;

    private static final int CIRCLE_TYPE = 0;
    private static final int CIRCLE_SETTINGS_TYPE = 1;

    public CirclesListAdapter(List<JCircle> circlesList, CirclesManager circlesManager) {
        this.circlesManager = circlesManager;
        this.circlesList = circlesList;
        // Finds the current circle's index and appends the '+' item before the first bind.
        setUpCirclesList();
    }

    /**
     * Records the index of the first circle whose id matches MyApp.getCurrentCircleId(); if none
     * matches, scaledUpPosition keeps its previous value. It expects a non-empty list, because it
     * reads the last element, and it changes the given list in place.
     */
    public void setUpCirclesList() {
        boolean isCircleScaledUpFound = false;
        long currentNotificationCircleId = MyApp.getCurrentCircleId();
        for (int i = 0; i < circlesList.size() && !isCircleScaledUpFound; i++) {
            if (circlesList.get(i).getId() == currentNotificationCircleId) {
                scaledUpPosition = i;
                isCircleScaledUpFound = true;
            }
        }

        // Trailing "+" item used for adding a new circle
        if (circlesList.get(circlesList.size() - 1).getId() != 0) {
            // A '+' is appended only when the last id is not 0, so repeated setup calls on the
            // same list don't add a second one.
            JCircle circle = new JCircle();
            circle.setDisplayedName("+");
            circlesList.add(circle);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the '+' item appended in setUpCirclesList; every other
        // position is a circle.
        return position == getItemCount() - 1 ? CIRCLE_SETTINGS_TYPE : CIRCLE_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CIRCLE_SETTINGS_TYPE) {
            return new SettingsVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_settings_in_navigation, parent, false));
        }

        return new CircleVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_in_navigation_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == CIRCLE_TYPE) {
            fillCircleItem((CircleVH) holder, position);
        } else {
            fillSettingItem((SettingsVH) holder, position);
        }
    }

    private void fillSettingItem(final SettingsVH holder, final int position) {
        StatusOptions.setIconForSettingsCircle(holder.imageView);
        // Clicking '+' only forwards to the manager; no scaling happens.
        holder.imageView.setOnClickListener(view -> circlesManager.onAddCircleClick());
    }

    private void fillCircleItem(final CircleVH holder, final int position) {
        final JCircle circle = circlesList.get(position);

        // The owner badge shows only when the signed-in account owns this circle.
        holder.ownerImageView.setVisibility(circle.getOwnerId() == MyApp.getAccount().getId() ? View.VISIBLE : View.GONE);

        // The current circle shows the account photo when one exists; any other circle, or the
        // current one without a photo, gets the name-based icon.
        if (circle.getId() == MyApp.getCurrentCircle().getCircleId() && MyApp.getAccount().getPhotoData() != null) {
            setUserIconIntoCircle(holder.imageView);
        } else {
            StatusOptions.setIconForCircle(holder.imageView, circle.getDisplayedName());
        }

        holder.circleBlockImage.setVisibility(circle.isBlocked() ? View.VISIBLE : View.GONE);
        // The first item drops its left margin; other positions keep the margin from the layout.
        if (position == 0) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.leftMargin = 0;
            holder.itemView.setLayoutParams(layoutParams);
        }

        // Scale and margins are set on every bind, in both branches, because a recycled holder may
        // still carry the enlarged state of another position.
        if (scaledUpPosition != position) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            holder.iconContainer.setLayoutParams(layoutParams);
            holder.iconContainer.setScaleX(1);
            holder.iconContainer.setScaleY(1);
        } else {
            // Enlarged state: the same margin on bottom, left and right gives the scaled container
            // room, and 1.5 matches SCALE_COEF.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconContainer.getLayoutParams();
            layoutParams.bottomMargin = getMarginToScaledCircle(holder.iconContainer.getContext());
            layoutParams.leftMargin = getMarginToScaledCircle(holder.iconContainer.getContext());
            layoutParams.rightMargin = getMarginToScaledCircle(holder.iconContainer.getContext());
            holder.iconContainer.setLayoutParams(layoutParams);
            holder.iconContainer.setScaleX(1.5f);
            holder.iconContainer.setScaleY(1.5f);
        }

        // position is captured at bind time, so the listener compares that index against
        // scaledUpPosition. Clicking the circle that is already enlarged skips all animation and
        // only reports the click.
        holder.imageView.setOnClickListener(view -> {
            if (position != scaledUpPosition) {
                // The old enlarged item may be off screen, in which case findViewByPosition
                // returns null and the reset is deferred.
                if (circlesManager.getLayoutManager().findViewByPosition(scaledUpPosition) != null) {

                    View viewToDown = circlesManager.getLayoutManager().findViewByPosition(scaledUpPosition).findViewById(R.id.circle_and_block_container);

                    // Scales the old container back to 1 on both axes, with the two animators
                    // running together.
                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(viewToDown, "scaleX", 1f);
                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(viewToDown, "scaleY", 1f);
                    scaleDownX.setDuration(SCALING_ANIMATION_DURATION);
                    scaleDownY.setDuration(SCALING_ANIMATION_DURATION);
                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.play(scaleDownX).with(scaleDownY);

                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) viewToDown.getLayoutParams();

                    String previousCircleName = null;

                    // Looks up the current circle's name before the click is reported, for the
                    // icon that replaces the avatar on the shrinking view. The loop keeps the last
                    // match, and the fallback text is 'C' when nothing matches.
                    long previousCircleId = MyApp.getCurrentCircle().getCircleId();
                    for (JCircle c : circlesList) {
                        if (c.getId() == previousCircleId)
                            previousCircleName = c.getDisplayedName();
                    }
                    if (previousCircleName == null) {
                        previousCircleName = "C";
                    }

                    final String finalPreviousCircleName = previousCircleName;
                    // The one-element array lets the anonymous Animation flip the flag, since
                    // captured locals must be effectively final.
                    final Boolean[] imageWithCircleNameWasSet = new Boolean[]{false};
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // Margins shrink linearly from the full margin to 0. For example, with
                            // a 12 px margin, interpolatedTime 0.25 gives (int)(12 × 0.75) = 9.
                            layoutParams1.bottomMargin = (int) (getMarginToScaledCircle(viewToDown.getContext()) * (1 - interpolatedTime));
                            layoutParams1.leftMargin = (int) (getMarginToScaledCircle(viewToDown.getContext()) * (1 - interpolatedTime));
                            layoutParams1.rightMargin = (int) (getMarginToScaledCircle(viewToDown.getContext()) * (1 - interpolatedTime));

                            // The avatar is swapped for the name icon once, on the first frame
                            // past the halfway point.
                            if (interpolatedTime > 0.5 && !imageWithCircleNameWasSet[0]) {
                                StatusOptions.setIconForCircle((CircleImageView) viewToDown.findViewById(R.id.circle_icon), finalPreviousCircleName);
                                imageWithCircleNameWasSet[0] = true;
                            }

                            // Reassigning the params makes the view request a new layout with the
                            // changed margins.
                            viewToDown.setLayoutParams(layoutParams1);
                        }
                    };
                    animation.setDuration(SCALING_ANIMATION_DURATION);

                    // Both run in parallel for SCALING_ANIMATION_DURATION: the ObjectAnimators
                    // change the scale, and the Animation changes the margins.
                    scaleDown.start();
                    viewToDown.startAnimation(animation);
                } else {
                    // Remembers the off-screen index so that onRecyclerViewScrolled can reset it
                    // once it appears.
                    necessaryToScaleDownPosition = scaledUpPosition;
                }

                // Updated before the avatar load starts, so the load's failure fallback reads the
                // clicked circle's name.
                scaledUpPosition = position;

                // The clicked view is on screen, so findViewByPosition is expected to return
                // non-null here.
                View viewToUp = circlesManager.getLayoutManager().findViewByPosition(position).findViewById(R.id.circle_and_block_container);

                final RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) viewToUp.getLayoutParams();

                final Boolean[] imageWithUserAvatarWasSet = new Boolean[]{false};
                Animation animationForImageView = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        // Margins grow from 0 to the full margin, mirroring the scale-down.
                        imageLayoutParams.bottomMargin = (int) (getMarginToScaledCircle(viewToUp.getContext()) * interpolatedTime);
                        imageLayoutParams.leftMargin = (int) (getMarginToScaledCircle(viewToUp.getContext()) * interpolatedTime);
                        imageLayoutParams.rightMargin = (int) (getMarginToScaledCircle(viewToUp.getContext()) * interpolatedTime);

                        // Starts the avatar load once, on the first frame with nonzero progress;
                        // the bitmap arrives later on the main thread.
                        if (interpolatedTime > 0 && !imageWithUserAvatarWasSet[0]) {
                            setUserIconIntoCircle(holder.imageView);
                            imageWithUserAvatarWasSet[0] = true;
                        }

                        viewToUp.setLayoutParams(imageLayoutParams);
                    }
                };
                animationForImageView.setDuration(SCALING_ANIMATION_DURATION);

                ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(viewToUp, "scaleX", SCALE_COEF);
                ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(viewToUp, "scaleY", SCALE_COEF);
                scaleUpX.setDuration(SCALING_ANIMATION_DURATION);
                scaleUpY.setDuration(SCALING_ANIMATION_DURATION);
                AnimatorSet scaleUp = new AnimatorSet();
                scaleUp.play(scaleUpX).with(scaleUpY);
                // The scale-up trails the scale-down and this view's margin animation by
                // SCALING_IMAGE_ANIMATION_DELAY.
                scaleUp.setStartDelay(SCALING_IMAGE_ANIMATION_DELAY);

                scaleUp.start();
                viewToUp.startAnimation(animationForImageView);
            }

            // Reported on every click, including a click on the circle that is already enlarged.
            circlesManager.onCircleClick(circle);
        });
    }

    /**
     * Loads the account photo with Glide on a new thread, because get() blocks until the bitmap is
     * ready or fails. Results reach the view through a main-looper Handler, since views may only
     * be touched on the UI thread. Does nothing when the account has no photo data.
     */
    private void setUserIconIntoCircle(CircleImageView imageView) {
        if (MyApp.getAccount().getPhotoData() != null) {
            new Thread(() -> {
                    try {
                        // The URL requests a square image of circle_container_in_nav_size pixels,
                        // and DiskCacheStrategy.ALL caches both the source and the resized result.
                        // The signature built from the photo's id and name makes a changed photo
                        // miss the cache.
                        Glide.with(MyApp.getInstance()).load(PhotoUrlFactory.getUrlForMyPhotoCustom(MyApp.getAccount().getId(),
                                MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.circle_container_in_nav_size),
                                MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.circle_container_in_nav_size), true))
                                .asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                                // On failure the view falls back to the name icon of the circle at
                                // scaledUpPosition, read at the time the callback runs.
                                new Handler(Looper.getMainLooper()).post(() -> StatusOptions.setIconForCircle(imageView, circlesList.get(scaledUpPosition).getDisplayedName()));

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                new Handler(Looper.getMainLooper()).post(() -> imageView.setImageBitmap(resource));

                                // Returning false lets Glide also deliver the bitmap to the target,
                                // so the blocking get() returns.
                                return false;
                            }
                        }).signature(new StringSignature(MyApp.getAccount().getPhotoData().id + MyApp.getAccount().getPhotoData().name)).
                                into(MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.circle_container_in_nav_size), MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.circle_container_in_nav_size)).get();

                    } catch (InterruptedException e) {
                        // An interrupt or a load failure both fall back to the name icon on the
                        // main thread.
                        new Handler(Looper.getMainLooper()).post(() -> StatusOptions.setIconForCircle(imageView, circlesList.get(scaledUpPosition).getDisplayedName()));

                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        new Handler(Looper.getMainLooper()).post(() -> StatusOptions.setIconForCircle(imageView, circlesList.get(scaledUpPosition).getDisplayedName()));

                        e.printStackTrace();
                    }
            }).start();
        }
    }

    private int getMarginToScaledCircle(Context context) {
        // getDimension returns pixels as a float; the cast truncates it.
        return (int) context.getResources().getDimension(R.dimen.scaled_circle_margin);
    }

    @Override
    public int getItemCount() {
        return circlesList.size();
    }

    /**
     * Replaces the backing list, appends '+' if needed and rebinds every item. scaledUpPosition
     * changes only if the current circle is found in the new list.
     */
    public void setCirclesList(List<JCircle> circlesList) {
        this.circlesList = circlesList;
        setUpCirclesList();
        notifyDataSetChanged();
    }

    /**
     * Applies a deferred reset once the pending item is on screen: scale 1, zero margins, and the
     * name icon in place of the avatar. While the item stays off screen, the index is kept and the
     * check repeats on later calls.
     */
    public void onRecyclerViewScrolled() {
        if (necessaryToScaleDownPosition != -1) {
            if (circlesManager.getLayoutManager().findViewByPosition(necessaryToScaleDownPosition) != null) {
                View viewToDown = circlesManager.getLayoutManager().findViewByPosition(necessaryToScaleDownPosition).findViewById(R.id.circle_and_block_container);

                // viewToDown is already the container, and findViewById returns the view itself
                // when its own id matches.
                viewToDown.findViewById(R.id.circle_and_block_container).setScaleX(1);
                viewToDown.findViewById(R.id.circle_and_block_container).setScaleY(1);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewToDown.getLayoutParams();
                layoutParams.bottomMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                viewToDown.setLayoutParams(layoutParams);

                StatusOptions.setIconForCircle((CircleImageView) viewToDown.findViewById(R.id.circle_icon), circlesList.get(necessaryToScaleDownPosition).getDisplayedName());

                necessaryToScaleDownPosition = -1;
            }
        }
    }

    /**
     * Host callbacks: a click on a circle, a click on '+', and the layout manager used to look up
     * on-screen item views by position.
     */
    interface CirclesManager {

        void onCircleClick(JCircle circle);

        void onAddCircleClick();

        RecyclerView.LayoutManager getLayoutManager();
    }

    /**
     * Caches the circle item's views: the icon, the container that gets scaled and given margins,
     * the blocked badge and the owner badge.
     */
    public static class CircleVH extends RecyclerView.ViewHolder {

        CircleImageView imageView;
        FrameLayout iconContainer;
        ImageView circleBlockImage;
        ImageView ownerImageView;

        public CircleVH(View itemView) {
            super(itemView);
            imageView = (CircleImageView) itemView.findViewById(R.id.circle_icon);
            iconContainer = (FrameLayout) itemView.findViewById(R.id.circle_and_block_container);
            circleBlockImage = (ImageView) itemView.findViewById(R.id.circle_block_image);
            ownerImageView = (ImageView) itemView.findViewById(R.id.circle_owner_image);
        }
    }

    /**
     * Holds the icon of the trailing '+' item.
     */
    public static class SettingsVH extends RecyclerView.ViewHolder {

        CircleImageView imageView;

        public SettingsVH(View itemView) {
            super(itemView);
            imageView = (CircleImageView) itemView.findViewById(R.id.circle_icon);
        }
    }
}
