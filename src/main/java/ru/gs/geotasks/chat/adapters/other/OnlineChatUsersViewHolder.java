/*
 * Keeps a row of online-user icons inside a chat list row in step with a list of users.
 * setOnlineUsers compares the incoming list with mInnerDataList, appends new users and drops
 * absent ones. Each change is mirrored by adding or removing a child view at the same index, so
 * the list and the layout's children have to stay aligned. addPrintingUser shows a typing
 * indicator on a user's icon, and the indicator hides itself later through removePrintingUser.
 * Icon clicks are passed to the shared listener as user mentions.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.interfaces.OnDataInChatItemClickListener;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.StatusOptions;

public class OnlineChatUsersViewHolder extends ChatRecyclerItemViewHolder {
    /**
     * Holds one icon view per entry of mInnerDataList, in the same order, so a list index is also
     * a child index.
     */
    private LinearLayout mAllUsersLinearLayout;
    private List<OnlineUserDataItem> mInnerDataList;
    private OnDataInChatItemClickListener mOnDataInChatItemClickListener;

    /**
     * findViews runs first so the layout exists before any insert or removal uses it.
     */
    public OnlineChatUsersViewHolder(View itemView, OnDataInChatItemClickListener onDataInChatItemClickListener) {
        super(itemView);
        findViews(itemView);
        mInnerDataList = new ArrayList<>();
        mOnDataInChatItemClickListener = onDataInChatItemClickListener;
    }

    @Override
    public void findViews(View view) {
        mAllUsersLinearLayout = (LinearLayout) view.findViewById(R.id.chat_online_users_linear_layout);
    }

    /**
     * Устанавливает список онлайн пользователей чата
     * Сравнивает переданный список с текущими элементами чата
     * Если каких-то юзеров нет в списке (чат содержит их элемент, а список - не содержит)
     * тогда сообщим об удалении юзера в чате методом notifyItemRemoved
     * Если наоборот - список содержит пользователя, которого не содержит чат - то сообщим об добавлении
     */
    public void setOnlineUsers(List<JUser> userList) {
        // First pass: users whose id matches no current item are collected and appended at the
        // end, so existing icons keep their positions.
        List<OnlineUserDataItem> onlineUsersToAdd = new ArrayList<>();
        for (JUser user: userList) {
            boolean userExists = false;
            for (OnlineUserDataItem onlineUserDataItem: mInnerDataList) {
                if (onlineUserDataItem.getUser() != null && onlineUserDataItem.getUser().getId() == user.getId()) {
                    userExists = true;
                    break;
                }
            }

            if (!userExists) {
                onlineUsersToAdd.add(new OnlineUserDataItem(user));
            }
        }

        if (!onlineUsersToAdd.isEmpty()) {
            int oldSize = mInnerDataList.size();
            mInnerDataList.addAll(onlineUsersToAdd);
            // The items are added to the list before the views are built, because
            // notifyItemInserted reads each item back from mInnerDataList by index.
            notifyItemRangeInserted(oldSize, (mInnerDataList.size() - oldSize));
        }

        // Second pass: any item whose user id is not in userList is removed, including items with
        // a null user. An empty userList therefore removes every item.
        List<Integer> userPositionsToRemove = new ArrayList<>();
        for (int index = 0; index < mInnerDataList.size(); index++) {
            OnlineUserDataItem onlineUserDataItem = mInnerDataList.get(index);
            boolean userExists = false;
            for (JUser user: userList) {
                if (onlineUserDataItem.getUser() != null && user.getId() == onlineUserDataItem.getUser().getId()) {
                    userExists = true;
                    break;
                }
            }

            if (!userExists) {
                // Each index is put at the front, so the list ends up in descending order. For
                // example, if indices 1 and 3 are absent, the list is [3, 1], and removing index 3
                // first leaves index 1 pointing at the same item.
                userPositionsToRemove.add(0, index);
            }
        }

        for (Integer positionToRemove: userPositionsToRemove) {
            mInnerDataList.remove((int) positionToRemove);
            notifyItemRemoved(positionToRemove);
        }
    }

    /**
     * Builds one icon per position, lowest first, so each addView lands next to the views already
     * placed.
     */
    public void notifyItemRangeInserted(int startPosition, final int count) {
        for (int index = startPosition; index < startPosition + count; index++) {
            notifyItemInserted(index);
        }
    }

    /**
     * Удаляет иконку пользователя с анимацией исчезновения справа налево
     */
    public void notifyItemRemoved(final int position) {
        // The child is fetched now, while its index still matches, but it is detached only after
        // the fade, so other indices keep matching the layout until then.
        final View childView = mAllUsersLinearLayout.getChildAt(position);
        final Animation animation = AnimationUtils.loadAnimation(mAllUsersLinearLayout.getContext(), R.anim
                .hide_view_from_right_to_left_alpha);
        mAllUsersLinearLayout.post(() -> {
            childView.startAnimation(animation);
            childView.postDelayed(() -> {
                // The parent is checked because the view may already have been detached by the
                // time the delayed task runs.
                if (childView.getParent() != null) {
                    ((ViewManager) childView.getParent()).removeView(childView);
                }
            }, childView.getContext().getResources().getInteger(R.integer.animation_duration));
        });
    }

    /**
     * Добавляет иконку пользователя на указанную позицию и анимирует её появление
     */
    public void notifyItemInserted(int position) {
        // The view is inflated without being attached, then added at the exact position, so the
        // child order follows the list order.
        View view = LayoutInflater.from(mAllUsersLinearLayout.getContext()).inflate(R.layout.online_user_chat_item,
                mAllUsersLinearLayout, false);
        CircleImageView imageView = view.findViewById(R.id.online_user_chat_image_view);
        final OnlineUserDataItem clickedItem = mInnerDataList.get(position);
        StatusOptions.setIconForUser(imageView, clickedItem.getUser(), false);
        imageView.setOnClickListener(v -> {
            // The item is fixed when the listener is created, so later removals do not change
            // which user the icon mentions.
            if (mInnerDataList.contains(clickedItem)) {
                mOnDataInChatItemClickListener.onUserMentionClick(clickedItem.getUser().getId());
            }
        });
        mAllUsersLinearLayout.addView(view, position);

        final Animation animation = AnimationUtils.loadAnimation(mAllUsersLinearLayout.getContext(), R.anim
                .show_view_from_left_to_right_alpha);
        // The animation is posted so that it starts after the newly added view has been laid out.
        view.post(() -> view.startAnimation(animation));
    }

    /**
     * Looks the user up by id, and if the user is not present, nothing happens. The printing flag
     * stops an indicator that is already showing from being restarted or getting a second hide
     * timer.
     */
    public void addPrintingUser(JUser printingUser
    ) {
        for (int index = 0; index < mInnerDataList.size(); index++) {
            OnlineUserDataItem onlineUserDataItem = mInnerDataList.get(index);
            if (onlineUserDataItem.getUser().getId() == printingUser.getId()) {
                if (!onlineUserDataItem.isPrinting()) {
                    onlineUserDataItem.setPrinting(true);
                    showPrintingViewItem(index);
                }
                break;
            }
        }
    }

    /**
     * The position has to be valid both in mInnerDataList and among the layout's children.
     */
    public void showPrintingViewItem(int position) {
        final OnlineUserDataItem printingItem = mInnerDataList.get(position);
        View childView = mAllUsersLinearLayout.getChildAt(position);
        ImageView imageView = childView.findViewById(R.id.printing_image_view);
        imageView.post(() -> {
            imageView.setVisibility(View.VISIBLE);
            AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
            frameAnimation.start();
            // The indicator hides itself 3500 ms after it is shown, at the user's current position.
            imageView.postDelayed(() -> {
                // The item is looked up again because removals during the delay can shift it. An
                // index of -1 means the user is gone, so nothing is hidden.
                int currentPosition = mInnerDataList.indexOf(printingItem);
                if (currentPosition >= 0) {
                    removePrintingUser(currentPosition);
                }
            }, 3500);
        });
    }

    public void removePrintingUser(final int position) {
        // Only the list size is checked here, so a stale position past the end is ignored.
        if (position < mInnerDataList.size()) {
            final OnlineUserDataItem onlineUserDataItem = mInnerDataList.get(position);
            View childView = mAllUsersLinearLayout.getChildAt(position);
            final ImageView imageView = childView.findViewById(R.id.printing_image_view);
            final Animation animation = AnimationUtils.loadAnimation(mAllUsersLinearLayout.getContext(), R.anim
                    .hide_view_from_right_to_left_alpha);
            imageView.startAnimation(animation);
            // The printing flag is cleared only once the fade ends, so addPrintingUser calls made
            // during the fade do not show the indicator again.
            imageView.postDelayed(() -> {
                imageView.setVisibility(View.GONE);
                onlineUserDataItem.setPrinting(false);
            }, imageView.getContext().getResources().getInteger(R.integer.animation_duration));
        }
    }

    /**
     * Pairs a user with the typing-indicator state. The class defines no equals, so contains and
     * indexOf find the exact instance.
     */
    public static class OnlineUserDataItem {
        private boolean isPrinting;
        private JUser mUser;

        public OnlineUserDataItem(JUser mUser) {
            this.mUser = mUser;
        }

        public boolean isPrinting() {
            return isPrinting;
        }

        public void setPrinting(boolean printing) {
            isPrinting = printing;
        }

        public JUser getUser() {
            return mUser;
        }

        public void setUser(JUser mUser) {
            this.mUser = mUser;
        }
    }
}
