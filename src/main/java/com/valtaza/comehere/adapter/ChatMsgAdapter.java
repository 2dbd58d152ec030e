/*
 * Binds a list of chat messages to list rows, choosing one of seven row layouts from each
 * message's body type and whether it came in (left) or went out (right). getView inflates or
 * reuses a row, caches its child views in a ViewHolder, then fills in the time, avatar, send
 * status and content. A TOPROCESS status starts an upload task for an outgoing image or a download
 * task for an incoming sound. Sound playback runs through the shared fields isOver, index,
 * voicePlay and voiceIconId: a click asks the OnPlayListener to start, stop or switch a file. A
 * "voicePlayOverAction" broadcast marks playback finished and resets the playing icon; the
 * constructor registers that receiver, so the owner must later call unregisterBR.
 */
package com.valtaza.comehere.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.ShowImgActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.DownloadSoundFileTask;
import com.valtaza.comehere.async.UploadImageTask;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.EmojiUtil;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.SecurityUtils;
import com.valtaza.comehere.util.TimeUtils;

import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {

    /**
     * Idle icon of the sound row clicked last, set at the end of each click handler. It resets
     * voicePlay when playback stops, switches or ends by broadcast, and stays 0 until the first
     * click.
     */
    private int voiceIconId;

    /**
     * The sound ImageView that currently shows the playing animation; it is replaced each time a
     * new message starts.
     */
    private ImageView voicePlay;

    /**
     * True while nothing plays. The click handler clears it on start and sets it on stop, and the
     * receiver sets it when playback ends.
     */
    private boolean isOver = true;

    /**
     * Position of the message started last, or -1 before any play; it is not reset when playback
     * ends.
     */
    private int index = -1;

    private ImageManager im;
    private List<ChatMsg> list;
    private Context context;
    private DBApi db;
    private LayoutInflater inflater;
    private String chatName;
    private int chatType;

    /**
     * While this is null, sound clicks return at once, so nothing plays until setOnPlayListener is
     * called.
     */
    private OnPlayListener onPlayListener;

    /**
     * Must cover the type constants 0 to 6, because the list only recycles rows whose
     * getItemViewType is below this count.
     */
    private static final int VIEW_TYPE_COUNT = 7;

    // notification
    private static final int NOTIFICATION = 0;

    // content is text
    private static final int TEXT_LEFT = 1;
    private static final int TEXT_RIGHT = 2;

    // content is image
    private static final int IMAGE_LEFT = 3;
    private static final int IMAGE_RIGHT = 4;

    // content is sound
    private static final int SOUND_LEFT = 5;
    private static final int SOUND_RIGHT = 6;

    /**
     * Both directories are resolved once, when the class loads.
     */
    private static final String THUMB_DIR = FileUtils.getAbsolutePath(Constant.THUMB_DIR);
    /**
     * A sound file lives at SOUND_DIR plus the hash key of its URL (see getView).
     */
    private static final String SOUND_DIR = FileUtils.getAbsolutePath(Constant.SOUND_DIR);

    private BroadcastReceiver broadcastReceiver;

    /**
     * Registers a receiver on the given context. The owner must call unregisterBR on the same
     * adapter to unregister it.
     */
    public ChatMsgAdapter(Context context, List<ChatMsg> list, String chatName, int chatType) {
        this.list = list;
        this.context = context;
        this.chatName = chatName;
        this.chatType = chatType;

        im = ImageManager.getInstance();
        // The database is opened for the current user id and is queried on each bind to look up
        // avatars.
        db = new DBApiImpl(context, App.getUid());
        inflater = LayoutInflater.from(this.context);

        broadcastReceiver = new MyBCReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("voicePlayOverAction");
        // Only this action is filtered, and onReceive checks it again before touching the playback
        // state.
        context.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A body type outside the four cases below leaves the result at -1.
        int type = -1;

        ChatMsg msg = (ChatMsg) getItem(position);
        switch (msg.getBodyType()) {
        case ChatMsg.BodyType.NOTIFICATION:
            type = NOTIFICATION;
            break;
        case ChatMsg.BodyType.TEXT:
            // An incoming text maps to TEXT_LEFT (1) and an outgoing one to TEXT_RIGHT (2); images
            // and sounds follow the same left/right pattern.
            type = msg.isCome() ? TEXT_LEFT : TEXT_RIGHT;
            break;
        case ChatMsg.BodyType.IMAGE:
            type = msg.isCome() ? IMAGE_LEFT : IMAGE_RIGHT;
            break;
        case ChatMsg.BodyType.SOUND:
            type = msg.isCome() ? SOUND_LEFT : SOUND_RIGHT;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled convertView always has the same view type as this position, so its holder
        // already carries the fields for this body type.
        int viewType = getItemViewType(position);
        final ChatMsg chatMsg = (ChatMsg) getItem(position);

        int bodyType = chatMsg.getBodyType();
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = createViewByType(viewType);
            // The holder is built from the body type of the message that first used this row,
            // which matches viewType because both come from the same message.
            holder = getViewHolder(convertView, chatMsg);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (bodyType) {
        case ChatMsg.BodyType.NOTIFICATION:
            final NotificationChatMsg notificationChatMsg = (NotificationChatMsg) chatMsg;
            holder.notification.setText(notificationChatMsg.getContent());

            break;
        case ChatMsg.BodyType.TEXT:
            final TextChatMsg textChatMsg = (TextChatMsg) chatMsg;
            holder.time.setText(TimeUtils.humanizedTime(chatMsg.getTime()));
            setAvatarByChatMsg(holder, textChatMsg);
            setStatusByChatMsg(holder, textChatMsg);
            holder.contentText
                    .setText(EmojiUtil.replace(context, textChatMsg.getContent()));

            break;
        case ChatMsg.BodyType.IMAGE:
            final ImageChatMsg imageChatMsg = (ImageChatMsg) chatMsg;
            // An incoming image loads from its thumbnail URL through ImageManager. An outgoing
            // image decodes its local thumbnail file synchronously on this thread.
            if (imageChatMsg.isCome()) {
                String thumbUrl = imageChatMsg.getThumbUrl();
                // A missing thumbnail URL or path shows the bad_img placeholder instead.
                if (thumbUrl == null) {
                    holder.contentImg.setImageResource(R.drawable.bad_img);
                } else {
                    im.loadChatMsgImage(thumbUrl, holder.contentImg);
                }

            } else {
                String thumbPath = imageChatMsg.getThumbPath();
                if (thumbPath == null) {
                    holder.contentImg.setImageResource(R.drawable.bad_img);
                } else {
                    Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
                    holder.contentImg.setImageBitmap(bmp);
                }
            }

            holder.time.setText(TimeUtils.humanizedTime(chatMsg.getTime()));
            setAvatarByChatMsg(holder, imageChatMsg);
            setStatusByChatMsg(holder, imageChatMsg);

            // The listener is replaced on every bind, so a recycled row opens the message it now
            // shows, not the one it showed before.
            holder.contentImg.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(context, ShowImgActivity.class);
                    intent.putExtra("chatMsg", imageChatMsg);
                    context.startActivity(intent);
                }
            });

            break;
        case ChatMsg.BodyType.SOUND:
            // Both animations are fetched on every bind, and each click handler uses the pair from
            // the bind that created it.
            final AnimationDrawable rPlayAnim = (AnimationDrawable) context.getResources()
                    .getDrawable(R.drawable.voice_play_right);
            final AnimationDrawable lPlayAnim = (AnimationDrawable) context.getResources()
                    .getDrawable(R.drawable.voice_play_left);

            final SoundChatMsg soundChatMsg = (SoundChatMsg) chatMsg;
            // Integer division turns milliseconds into whole seconds, so a length of 4500 shows as
            // 4".
            holder.length.setText(soundChatMsg.getLength() / 1000 + "\"");
            final String soundUrl = soundChatMsg.getUrl();
            // The local file name is derived from the URL, so one URL always maps to one file
            // path.
            final String soundName = SecurityUtils.getHashKey(soundUrl);
            final ImageView sound = holder.contentSound;
            // A recycled row shows the idle icon unless it is bound to the message that plays.
            if (isOver || index != position) {
                sound.setImageResource(soundChatMsg.isCome() ? R.drawable.chatfrom_voice_playing_f3
                        : R.drawable.chatto_voice_playing_f3);
            }

            holder.time.setText(TimeUtils.humanizedTime(chatMsg.getTime()));
            setAvatarByChatMsg(holder, soundChatMsg);
            setStatusByChatMsg(holder, soundChatMsg);

            holder.contentSound.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A sound with no URL cannot be played, so the click does nothing.
                    if (soundUrl == null)
                        return;
                    if (onPlayListener == null)
                        return;

                    AnimationDrawable anim = soundChatMsg.isCome() ? lPlayAnim : rPlayAnim;
                    // There are three cases: nothing is playing, so this message starts; this row
                    // is playing, so it stops; another row is playing, so playback switches to
                    // this one.
                    if (isOver) {
                        onPlayListener.onPlay(SOUND_DIR + soundName, true);
                        sound.setImageDrawable(anim);
                        voicePlay = sound;
                        // Calling stop before start restarts the animation from its first frame,
                        // even if the drawable was already running.
                        anim.stop();
                        anim.start();
                        isOver = false;
                        index = position;

                    } else {
                        if (index == position) {
                            anim.stop();
                            // isOver is false in this branch, so the listener gets a null path
                            // with isStart false, which is the stop request.
                            onPlayListener.onPlay(null, isOver);
                            // voiceIconId still holds the icon recorded at the previous click,
                            // which was on this same row.
                            sound.setImageResource(voiceIconId);
                            isOver = true;

                        } else {
                            onPlayListener.onPlay(SOUND_DIR + soundName, true);
                            sound.setImageDrawable(anim);
                            // The row that was playing goes back to its idle icon, recorded when
                            // it was clicked.
                            voicePlay.setImageResource(voiceIconId);
                            voicePlay = sound;
                            anim.stop();
                            anim.start();
                            isOver = false;
                            index = position;
                        }
                    }

                    // The icon is recorded after the branches, so the next stop, switch or
                    // broadcast resets this row with its own direction's icon.
                    voiceIconId = soundChatMsg.isCome() ? R.drawable.chatfrom_voice_playing_f3
                            : R.drawable.chatto_voice_playing_f3;
                }
            });

            break;
        }

        return convertView;
    }

    /**
     * Shows the progress bar while a message is pending or being processed, and the error icon
     * only for FAIL.
     */
    private void setStatusByChatMsg(ViewHolder holder, ChatMsg chatMsg) {
        switch (chatMsg.getStatus()) {
        case FAIL:
            holder.process.setVisibility(View.GONE);
            holder.error.setVisibility(View.VISIBLE);
            break;
        case SUCCESS:
            holder.process.setVisibility(View.GONE);
            holder.error.setVisibility(View.GONE);
            break;
        case INPROCESS:
            holder.process.setVisibility(View.VISIBLE);
            holder.error.setVisibility(View.GONE);
            break;
        // A task starts on every bind of a message with this status. The task gets the holder so
        // it can update the same row; text messages here only show progress.
        case TOPROCESS:
            holder.process.setVisibility(View.VISIBLE);
            holder.error.setVisibility(View.GONE);

            if (chatMsg instanceof ImageChatMsg) {
                if (!chatMsg.isCome()) {
                    UploadImageTask task = new UploadImageTask(context, holder);
                    task.execute((ImageChatMsg) chatMsg);

                } else {
                    // An incoming image has nothing to upload, so both indicators are hidden.
                    holder.process.setVisibility(View.GONE);
                    holder.error.setVisibility(View.GONE);
                }
            }

            if (chatMsg instanceof SoundChatMsg) {
                if (chatMsg.isCome()) {
                    DownloadSoundFileTask task = new DownloadSoundFileTask(context, holder);
                    task.execute((SoundChatMsg) chatMsg);

                } else {
                    // An outgoing sound has nothing to download, so both indicators are hidden.
                    holder.process.setVisibility(View.GONE);
                    holder.error.setVisibility(View.GONE);
                }
            }

            break;
        }
    }

    /**
     * An incoming one-to-one message uses chatName as the peer's user id, a group message looks up
     * the sender among the room's members, and an outgoing message shows the current user's
     * avatar.
     */
    private void setAvatarByChatMsg(ViewHolder holder, ChatMsg chatMsg) {

        if (chatMsg.isCome()) {
            switch (chatType) {
            case ChatMsg.ChatType.CHAT:
                // Any other chat type leaves the avatar as the recycled row last had it.
                User u = db.getUser(chatName);

                if (u != null && u.getAvatar() != null) {
                    ImageManager.getInstance().loadUserAvatar(u.getAvatar(), holder.avatar);

                } else {
                    holder.avatar.setImageResource(R.drawable.default_user_avatar);
                }

                break;
            case ChatMsg.ChatType.GROUPCHAT:
                // The nick is set on every bind, empty for a sender missing from the members, so a
                // recycled view never keeps the previous sender's nick.
                ChatroomMember member = db.getRoomMember(chatName, chatMsg.getUname());

                if (member != null && member.getAvatar() != null) {
                    ImageManager.getInstance().loadUserAvatar(member.getAvatar(), holder.avatar);
                    holder.nick.setText(member.getNick());

                } else {
                    holder.avatar.setImageResource(R.drawable.default_user_avatar);
                    holder.nick.setText(member != null ? member.getNick() : "");
                }

                break;
            }

        } else {
            // Outgoing rows always show the current user's avatar, read from the database on every
            // bind.
            User user = db.getUser(App.getUid());

            if (user != null && user.getAvatar() != null) {
                ImageManager.getInstance().loadUserAvatar(user.getAvatar(), holder.avatar);

            } else {
                holder.avatar.setImageResource(R.drawable.default_user_avatar);
            }
        }
    }

    /**
     * Sound rows stay inert until this is set (see the click handler).
     */
    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    /**
     * Rows are inflated with no parent, so nothing is attached to the list here. A type outside 0
     * to 6 returns null.
     */
    private View createViewByType(int viewType) {
        View convertView = null;
        switch (viewType) {
        case NOTIFICATION:
            convertView = inflater.inflate(R.layout.item_msg_notification, null);
            break;
        case TEXT_LEFT:
            convertView = inflater.inflate(R.layout.item_msg_text_left, null);
            break;
        case TEXT_RIGHT:
            convertView = inflater.inflate(R.layout.item_msg_text_right, null);
            break;
        case IMAGE_LEFT:
            convertView = inflater.inflate(R.layout.item_msg_image_left, null);
            break;
        case IMAGE_RIGHT:
            convertView = inflater.inflate(R.layout.item_msg_image_right, null);
            break;
        case SOUND_LEFT:
            convertView = inflater.inflate(R.layout.item_msg_sound_left, null);
            break;
        case SOUND_RIGHT:
            convertView = inflater.inflate(R.layout.item_msg_sound_right, null);
            break;
        }

        return convertView;
    }

    /**
     * Looks up only the views that the layout for this body type contains; every other field stays
     * null, and getView reads only the fields for its own body type.
     */
    private ViewHolder getViewHolder(View convertView, ChatMsg chatMsg) {
        ViewHolder holder = new ViewHolder();

        switch (chatMsg.getBodyType()) {
        case ChatMsg.BodyType.NOTIFICATION:
            holder.notification = (TextView) convertView.findViewById(R.id.notification);
            break;
        case ChatMsg.BodyType.TEXT:
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
            holder.process = (ProgressBar) convertView.findViewById(R.id.process);
            holder.error = (ImageView) convertView.findViewById(R.id.error);
            break;
        case ChatMsg.BodyType.IMAGE:
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.contentImg = (ImageView) convertView.findViewById(R.id.contentImg);
            holder.process = (ProgressBar) convertView.findViewById(R.id.process);
            holder.error = (ImageView) convertView.findViewById(R.id.error);
            break;
        case ChatMsg.BodyType.SOUND:
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.contentSound = (ImageView) convertView.findViewById(R.id.contentSound);
            holder.length = (TextView) convertView.findViewById(R.id.soundLength);
            holder.process = (ProgressBar) convertView.findViewById(R.id.process);
            holder.error = (ImageView) convertView.findViewById(R.id.error);
            break;
        }

        return holder;
    }

    /**
     * Only process and error are public, which lets code outside this package, such as the async
     * tasks that receive the holder, reach them.
     */
    public static class ViewHolder {
        TextView time;
        ImageView avatar;
        TextView nick;
        TextView contentText;
        ImageView contentImg;
        ImageView contentSound;
        TextView notification;
        TextView length;

        public ProgressBar process;
        public ImageView error;
    }

    /**
     * Undoes the registration made in the constructor. Android rejects unregistering a receiver
     * that is not registered, so call this once.
     */
    public void unregisterBR() {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * A null path with isStart false means stop; otherwise path names the sound file to start.
     */
    public interface OnPlayListener {
        void onPlay(String path, boolean isStart);
    }

    /**
     * Marks playback over and resets the icon of the row that was playing. index is left as is, so
     * the next click takes the nothing-is-playing branch.
     */
    private class MyBCReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("voicePlayOverAction")) {
                isOver = true;
                voicePlay.setImageResource(voiceIconId);
            }
        }
    }
}
