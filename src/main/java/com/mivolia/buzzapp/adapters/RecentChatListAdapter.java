/*
 * Fills one recent-chat row per Users entry: a name, the last message or a typing indicator, a day
 * or time label, an unread badge, a profile picture and, for the user's own last message, a
 * delivery-status icon. Row child views are looked up once and stored in a Holder that rides on
 * the row's tag, so recycled rows skip findViewById. The today, yesterday and chatDate calendars
 * are fields shared by every getView call. today and yesterday are captured in the constructor,
 * and chatDate is reset for each row before it is formatted.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentChatListAdapter extends ArrayAdapter<Users> {

    /**
     * Caches the row's child views so a recycled row is bound without searching the view tree
     * again.
     */
    private class Holder {
        private TextView counterView;
        private TextView dateView;
        private ImageView imageView;
        private TextView nameView;
        private TextView msgView;
        private TextView txtTyping;
        private ImageView imgMsgStatus;
    }

    private List<Users> list = new ArrayList<Users>();
    private LayoutInflater inflater;
    private int resource;
    /**
     * Formats whole days. Two instants count as the same day when their formatted strings are
     * equal.
     */
    private SimpleDateFormat todaySDF = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat timeSDF = new SimpleDateFormat("hh:mm");
    /**
     * chatDate is a single calendar reused for each row. getView overwrites its time before
     * reading it.
     */
    private Calendar today, yesterday, chatDate;
    private BuzzAppImageLoader iLoader;
    private Drawable iconDrawable;

    /**
     * The caller's list is kept by reference, so changes to it show after notifyDataSetChanged.
     */
    public RecentChatListAdapter(Context context, int resource, List<Users> objects) {
        super(context, resource, objects);

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.list = objects;

        iLoader = new BuzzAppImageLoader(context);
        iLoader.isSample = true;

        today = Calendar.getInstance();
        yesterday = Calendar.getInstance();
        // Moves one calendar day back from now. Month and year boundaries are handled by Calendar.
        yesterday.add(Calendar.DATE, -1);

        chatDate = Calendar.getInstance();

        iconDrawable = context.getResources().getDrawable(R.drawable.e00e);
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
                iconDrawable.getIntrinsicHeight());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic);
            holder.imgMsgStatus = (ImageView) convertView.findViewById(R.id.status);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.msgView = (TextView) convertView.findViewById(R.id.message);
            holder.txtTyping = (TextView) convertView.findViewById(R.id.txtTyping);
            holder.dateView = (TextView) convertView.findViewById(R.id.date_view);
            holder.counterView = (TextView) convertView.findViewById(R.id.conversations_row_message_count);
            convertView.setTag(holder);
        }

        // Reads the Holder for both new and recycled rows. A new row stored it just above.
        holder = (Holder) convertView.getTag();

        String senderName = list.get(position).fullName;
        // An empty full name falls back to the username.
        if (senderName.equals("")) {
            senderName = list.get(position).username;
        }
        holder.nameView.setText(senderName);

        Users user = list.get(position);

        holder.msgView.setText(user.lastMsg);

        // Picks the label by day. A message from today shows its time, for example 14:05 shows as
        // "02:05" with the 12-hour hh pattern. One from the previous day shows "yesterday". Any
        // older one shows the full dd/MM/yyyy date.
        chatDate.setTimeInMillis(list.get(position).msgTime);
        String _today = todaySDF.format(today.getTime());
        String time = todaySDF.format(chatDate.getTime());

        if (_today.equals(time)) {
            holder.dateView.setText(timeSDF.format(chatDate.getTime()));
        } else {
            String _yesterday = todaySDF.format(yesterday.getTime());

            if (_yesterday.equals(time)) {
                holder.dateView.setText("yesterday");
            } else {
                holder.dateView.setText(todaySDF.format(chatDate.getTime()));
            }
        }

        // INVISIBLE keeps the badge's space, so row layout does not shift when the count drops to
        // zero.
        if (user.unreadCountMsg > 0) {
            holder.counterView.setVisibility(View.VISIBLE);
            holder.counterView.setText(list.get(position).unreadCountMsg + "");
        } else {
            holder.counterView.setVisibility(View.INVISIBLE);
        }

        // An empty image path shows the bundled default picture. Otherwise the loader fills the
        // ImageView.
        if (user.imagePath.equals(""))
            holder.imageView.setImageResource(R.drawable.default_profile_pic);
        else
            iLoader.DisplayImage(user.imagePath, holder.imageView);

        // The status icon shows only when the user sent the last message and the other side is not
        // typing. Otherwise it is removed from layout.
        if (user.isLastMsgMy && !user.isType) {
            holder.imgMsgStatus.setVisibility(View.VISIBLE);

            // lastMsgStatus is used as an index into MessageStatus's declaration order.
            MessageStatus ms = MessageStatus.values()[user.lastMsgStatus];

            // SEND and SENDING share the unsent icon. SENT, DELIVERED and READ each get their own
            // receipt icon.
            if (ms == MessageStatus.SEND) {
                holder.imgMsgStatus
                        .setImageResource(R.drawable.message_unsent);
            } else if (ms == MessageStatus.SENDING) {
                holder.imgMsgStatus
                        .setImageResource(R.drawable.message_unsent);
            } else if (ms == MessageStatus.SENT) {
                holder.imgMsgStatus
                        .setImageResource(R.drawable.message_got_receipt_from_server);
            } else if (ms == MessageStatus.DELIVERED) {
                holder.imgMsgStatus
                        .setImageResource(R.drawable.message_got_receipt_from_target);
            } else if (ms == MessageStatus.READ) {
                holder.imgMsgStatus
                        .setImageResource(R.drawable.message_got_read_from_target_light);
            }

        } else {
            holder.imgMsgStatus.setVisibility(View.GONE);
        }

        // While typing, the last message text is replaced by the typing indicator. Every other
        // time the pair is swapped back, which keeps recycled rows correct.
        if (user.isType) {
            holder.msgView.setVisibility(View.GONE);
            holder.txtTyping.setVisibility(View.VISIBLE);
        } else {
            holder.msgView.setVisibility(View.VISIBLE);
            holder.txtTyping.setVisibility(View.GONE);
        }

        return convertView;
    }
}
