/*
 * Feeds the chat list. Adapter position 0 holds a row of online users whenever any are known, and
 * the remaining positions map one-to-one onto separatedItems, so every index handed to a notify
 * call is shifted by one while that row exists. separatedItems mixes real messages with
 * day-divider entries built from a date and with new-messages dividers of type 3, and index 0 is
 * treated as the newest. setItems rebuilds the list with day dividers, and the add, delete and
 * remove methods edit it in place. Binding reports the first and last positions to the interactor
 * and advances the last viewed message date.
 */
package ru.gs.geotasks.chat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.adapters.other.ChatAdapterInteractor;
import ru.gs.geotasks.chat.adapters.other.ChatDayDividerViewHolder;
import ru.gs.geotasks.chat.adapters.other.ChatIncomingMessageViewHolder;
import ru.gs.geotasks.chat.adapters.other.ChatMyMessageViewHolder;
import ru.gs.geotasks.chat.adapters.other.ChatRecyclerItemViewHolder;
import ru.gs.geotasks.chat.adapters.other.NewMessagesDividerViewHolder;
import ru.gs.geotasks.chat.adapters.other.OnlineChatUsersViewHolder;
import ru.gs.geotasks.chat.interfaces.OnDataInChatItemClickListener;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.JUser;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<ChatRecyclerItemViewHolder> {

    /**
     * View types returned by getItemViewType; they belong to this adapter and are separate from
     * the message type codes 1 to 3.
     */
    private final int MY_MESSAGE = 0;

    private final int INCOMING_MESSAGE = 1;

    private final int DAY_DIVIDER = 2;

    private final int NEW_ITEMS_DIVIDER = 3;

    private final int ONLINE_USERS_ITEM = 4;

    /**
     * Messages and divider entries in display order, without the online users row.
     */
    private List<ChatMessage> separatedItems;

    // Users who are watching the chat.
    // Shown as a special first item of the list
    private List<JUser> mOnlineUsers;

    // User who is typing now; passed to the online users item on the next bind
    private JUser mPrintingUserToDisplay;

    /**
     * Newest date of a normal message bound so far, in milliseconds; it starts from the value
     * saved for the current circle, or 0 if none was saved.
     */
    private long mLastItemViewedDate;

    private OnDataInChatItemClickListener mOnDataInChatItemClickListener;

    private ChatAdapterInteractor mChatAdapterInteractor;

    public ChatRecyclerViewAdapter(ChatAdapterInteractor chatAdapterInteractor,
                                   OnDataInChatItemClickListener onDataInChatItemClickListener) {
        separatedItems = new ArrayList<>();
        mOnlineUsers = new ArrayList<>();
        mLastItemViewedDate = MyApp.getInstance()
                .getDefaultPreferences()
                .getLong(ChatMessage.LAST_VIEWED_MESSAGE_DATE_KEY + MyApp.getCurrentCircleId(), 0);

        mOnDataInChatItemClickListener = onDataInChatItemClickListener;

        mChatAdapterInteractor = chatAdapterInteractor;
    }

    @Override
    public ChatRecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChatRecyclerItemViewHolder holder;
        switch (viewType) {
            case MY_MESSAGE:
                View myMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_my_message_item, parent, false);
                holder = new ChatMyMessageViewHolder(myMessageView,
                        mOnDataInChatItemClickListener,
                        mChatAdapterInteractor);
                break;
            case INCOMING_MESSAGE:
                View incomingMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_incoming_message_item, parent, false);
                holder = new ChatIncomingMessageViewHolder(incomingMessageView,
                        mOnDataInChatItemClickListener,
                        mChatAdapterInteractor);
                break;
            case DAY_DIVIDER:
                View dayDividerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_day_divider, parent, false);
                holder = new ChatDayDividerViewHolder(dayDividerView);
                break;

            case NEW_ITEMS_DIVIDER:
                View newItemsDividerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_chat_messages_divider, parent, false);
                holder = new NewMessagesDividerViewHolder(newItemsDividerView);
                break;

            case ONLINE_USERS_ITEM:
                View onlineChatUsersContainer =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.chat_online_users_item_container, parent, false);
                holder = new OnlineChatUsersViewHolder(onlineChatUsersContainer,
                        mOnDataInChatItemClickListener);
                break;

            // Unknown view types fall back to the own-message layout.
            default:
                View defautltItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_my_message_item, parent, false);
                holder = new ChatMyMessageViewHolder(defautltItemView,
                        mOnDataInChatItemClickListener,
                        mChatAdapterInteractor);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ChatRecyclerItemViewHolder holder, int position) {

        if (getItemViewType(position) != ONLINE_USERS_ITEM) {

            ChatMessage chatMessage = separatedItems.get(getPositionDependingOnOnlineUserList(position));

            // A message still marked as sending after its timeout is given status 3 before it is
            // drawn, so the bound view shows the changed status.
            if (chatMessage.isStatusSending() && chatMessage.isTimeoutForSendingPassed()) {
                chatMessage.setMessageStatus(3);
            }

            holder.fillViews(chatMessage);

            // Binding the last adapter position tells the interactor that the end of the list was
            // reached.
            if (position == getItemCount() - 1) {
                mChatAdapterInteractor.onLastItemReached();
            }

            // This value only grows: it tracks the highest date among bound normal messages, which
            // callers read through getLastItemViewedDate.
            if (chatMessage.getMessageDateInMillis() > mLastItemViewedDate && chatMessage.isNormal()) {
                mLastItemViewedDate = chatMessage.getMessageDateInMillis();
            }

        } else {
            //So, if vertical recyclerView is on the first position
            //that means that the holder is an online users recyclerView...
            OnlineChatUsersViewHolder onlineChatUsersViewHolder =
                    (OnlineChatUsersViewHolder) holder;
            onlineChatUsersViewHolder.setOnlineUsers(mOnlineUsers);

            // The printing user is handed over once and then cleared, so each displayPrintingUser
            // call affects only the next bind of the users row.
            if (mPrintingUserToDisplay != null) {
                onlineChatUsersViewHolder.addPrintingUser(mPrintingUserToDisplay);
                mPrintingUserToDisplay = null;
            }
        }

        // This fires for position 0 whichever row sits there, the users row or a message.
        if (position == 0) {
            mChatAdapterInteractor.onFirstItemReached();
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // With online users, position 0 is their row and every later position maps to index
        // position - 1.
        if (position == 0 && !mOnlineUsers.isEmpty()) {
            viewType = ONLINE_USERS_ITEM;

        } else {

            int positionRespectiveLineItemContainer = getPositionDependingOnOnlineUserList(position);

            // Type 1 is an ordinary message, split by whether its author uuid matches the
            // signed-in account; types 2 and 3 are the two divider kinds, and any other type is
            // drawn as incoming.
            switch (separatedItems.get(positionRespectiveLineItemContainer).getMessageType()) {
                case 1:

                    if (separatedItems.get(positionRespectiveLineItemContainer).getAuthorUuid().equals(MyApp.getAccount().getUuid())) {
                        viewType = MY_MESSAGE;

                    } else {
                        viewType = INCOMING_MESSAGE;
                    }
                    break;
                case 2:
                    viewType = DAY_DIVIDER;
                    break;
                case 3:
                    viewType = NEW_ITEMS_DIVIDER;
                    break;
                default:
                    viewType = INCOMING_MESSAGE;
                    break;
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {

        int separateItemsSize = separatedItems.size();
        // One extra row is counted for the online users whenever that list is not empty.
        return separateItemsSize + (mOnlineUsers.isEmpty() ? 0 : 1);
    }

    /**
     * @return index of the message that located in the list of messages
     */
    private int getPositionDependingOnOnlineUserList(int position) {
        return (!mOnlineUsers.isEmpty() ? position - 1 : position);
    }


    public void setItems(List<ChatMessage> chatMessages) {
        // An empty list leaves the current items in place, but the view is still refreshed.
        if (!chatMessages.isEmpty())
            separatedItems = divideItems(chatMessages);
        notifyDataSetChanged();
    }

    /**
     * Keeps the input order and adds a day divider after the last message of each day run, dated
     * like the message before it. The input must not be empty. It walks backwards from the last
     * element, always inserting at index 0. Example with [Tue3, Mon2, Mon1]: the start is [Mon1,
     * D(Mon)]; Mon2 is the same day, giving [Mon2, Mon1, D(Mon)]; Tue3 is a different day, giving
     * [Tue3, D(Tue), Mon2, Mon1, D(Mon)].
     */
    private List<ChatMessage> divideItems(List<ChatMessage> chatMessages) {
        List<ChatMessage> returnedList = new ArrayList<>();
        ChatMessage previousMessage = chatMessages.get(chatMessages.size() - 1);
        returnedList.add(0, new ChatMessage(previousMessage.getMessageDateInMillis()));
        returnedList.add(0, previousMessage);

        for (int i = chatMessages.size() - 2; i >= 0; i--) {
            ChatMessage currentMessage = chatMessages.get(i);

            // No day check is made when either neighbour is a new-messages divider, so no day
            // divider is placed next to one.
            if (itemsAreNotNewMessagesDividers(previousMessage, currentMessage)) {
                if (!areDaysEquals(new Date(previousMessage.getMessageDateInMillis()),
                        new Date(currentMessage.getMessageDateInMillis()))) {
                    returnedList.add(0, new ChatMessage(currentMessage.getMessageDateInMillis()));
                }
            }

            returnedList.add(0, currentMessage);
            previousMessage = currentMessage;
        }

        return returnedList;
    }

    private boolean itemsAreNotNewMessagesDividers(ChatMessage previousMessage, ChatMessage currentMessage) {
        return currentMessage.getMessageType() != 3
                && previousMessage.getMessageType() != 3;
    }

    /**
     * Compares day of year and year in the default time zone, so 23:59 and 00:01 on the next day
     * count as different days.
     */
    public boolean areDaysEquals(Date a, Date b) {
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(a);
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(b);
        return calendarA.get(Calendar.DAY_OF_YEAR) == calendarB.get(Calendar.DAY_OF_YEAR)
                && calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR);
    }


    /**
     * The first usual message in the list is taken as the newest. A day divider is inserted before
     * the new message when the list has none or the day differs, so the divider ends up just after
     * the message. Both the divider and the message notifications add the users-row offset.
     */
    public void addItem(int position, ChatMessage chatMessage) {
        ChatMessage theNewestChatMessage = null;
        for (ChatMessage message : separatedItems) {
            if (message.isUsual()) {
                theNewestChatMessage = message;
                break;
            }
        }

        if (separatedItems.isEmpty() || theNewestChatMessage == null) {
            separatedItems.add(position,
                    new ChatMessage(chatMessage.getMessageDateInMillis()));

            // Example: with the users row shown and position 0, both the divider insert and the
            // message insert notify adapter position 1.
            notifyItemInserted(!mOnlineUsers.isEmpty() ? position + 1 : position);
        } else if (!areDaysEquals(new Date(chatMessage.getMessageDateInMillis()),
                new Date(theNewestChatMessage.getMessageDateInMillis()))) {

            separatedItems.add(position,
                    new ChatMessage(chatMessage.getMessageDateInMillis()));

            notifyItemInserted(!mOnlineUsers.isEmpty() ? position + 1 : position);
        }
        separatedItems.add(position, chatMessage);
        notifyItemInserted(!mOnlineUsers.isEmpty() ? position + 1 : position);
    }

    /**
     * Inserts a prepared divider entry as given; no day divider is added.
     */
    public void addDivider(int position, ChatMessage divider) {
        separatedItems.add(position, divider);

        notifyItemInserted(!mOnlineUsers.isEmpty() ? position + 1 : position);
    }


    public void deleteItem(ChatMessage chatMessage) {
        int messagePosition = separatedItems.indexOf(chatMessage);

        // If the message is first or follows a day divider, and is itself followed by one, it was
        // the only message of its day. Its day divider at index + 1 is removed first, which keeps
        // the message's own index valid for the second removal. Example: [D1, m, D2] removes D2,
        // then m.
        if (messagePosition == 0 || separatedItems.get(messagePosition - 1).isDayDivider()) {
            if (separatedItems.get(messagePosition + 1).isDayDivider()) {

                separatedItems.remove(messagePosition + 1);
                notifyItemRemoved(!mOnlineUsers.isEmpty() ? messagePosition + 2 : messagePosition + 1);

            }
        }
        separatedItems.remove(chatMessage);
        notifyItemRemoved(!mOnlineUsers.isEmpty() ? messagePosition + 1 : messagePosition);
    }

    public long getLastItemViewedDate() {
        return mLastItemViewedDate;
    }

    public int getItemPositionByMessageId(String messageId) {
        int position = -1;
        for (int i = 0; i < separatedItems.size(); i++) {
            // Divider entries are skipped. The result is an adapter position that includes the
            // users row offset, or -1 when no message matches.
            if (!separatedItems.get(i).isDivider() && messageId.equals(separatedItems.get(i).getId())) {
                position = !mOnlineUsers.isEmpty() ? i + 1 : i;
                break;
            }
        }
        return position;
    }

    public void removeNewMessagesDivider() {
        for (int i = 0; i < separatedItems.size(); i++) {
            // Each type 3 entry found is removed and notified at its adapter position.
            if (separatedItems.get(i).getMessageType() == 3) {
                separatedItems.remove(i);
                notifyItemRemoved(mOnlineUsers.isEmpty() ? i : i + 1);
            }
        }
    }

    public void displayPrintingUser(JUser user) {
        mPrintingUserToDisplay = user;

        notifyDataSetChanged();
    }

    public void displayOnlineUsers(List<JUser> users) {
        // The list is stored as given. Showing or hiding the users row shifts every position by
        // one, so the whole view is refreshed instead of single inserts.
        mOnlineUsers = users;

        notifyDataSetChanged();
    }

    public void clearOnlineUsers() {
        // A new empty list hides the users row, so positions map straight onto indexes again.
        mOnlineUsers = new ArrayList<>();

        notifyDataSetChanged();
    }

}
