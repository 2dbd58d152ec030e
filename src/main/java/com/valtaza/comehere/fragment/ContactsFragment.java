/*
 * Shows contacts in an ExpandableListView grouped by letter, with a header row of shortcuts and an
 * AssortView letter bar for jumping to a group. Rows are always read from the local database, on
 * resume and after the background task. As a ServiceTaskCallback, doInBackground pulls the XMPP
 * roster plus each user's info and writes them with modifyUserList, then onPostExecute reloads
 * from the database. Touching the letter bar selects that group and shows the letter in a centred
 * popup until the finger lifts. A broadcast receiver shows or hides the new-friend dot from a
 * preference flag.
 */
package com.valtaza.comehere.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.JoinedRoomsActivity;
import com.valtaza.comehere.activity.NewFriendsActivity;
import com.valtaza.comehere.adapter.ContactsListAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.dialog.PleaseLookDialog;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.widget.AssortView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * 通讯录界面Fragment
 *
 */
public class ContactsFragment extends BaseFragment implements AssortView.OnTouchAssortListener, ServiceTaskCallback {

    private ExpandableListView eListView;
    /**
     * The adapter shares this list, so it is refilled in place rather than replaced.
     */
    private List<User> users;
    private ContactsListAdapter adapter;
    private AssortView assortView; // 字母索引条
    private TextView text;
    private PopupWindow popupWindow;
    private View layoutView;
    private EditText searchContent;
    /**
     * This class builds its own preference and database helpers in onCreate instead of using
     * BaseFragment's getters; the XMPP helper still comes from the base class.
     */
    private PreferenceUtils pref;
    private DBApi db;
    private ImageView newFriendDot;
    // 接收新联系人通知广播
    private BroadcastReceiver unreadChatMsgReceiver;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        users = new ArrayList<User>();
        pref = new PreferenceUtils(getActivity(), App.getUid());
        db = new DBApiImpl(getActivity(), App.getUid());
        // 接收新联系人通知广播
        unreadChatMsgReceiver = new UnreadChatMsgBroadcastReceiver();
        // Only this one action is received, and it only refreshes the new-friend dot.
        IntentFilter filter = new IntentFilter("unreadContactMsgAction");
        getActivity().registerReceiver(unreadChatMsgReceiver, filter);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_contacts, container, false);
        eListView = (ExpandableListView) contentView.findViewById(R.id.elist);
        assortView = (AssortView) contentView.findViewById(R.id.assort);
        View headView = inflater.inflate(R.layout.custom_head_list_view, null);
        newFriendDot = (ImageView) headView.findViewById(R.id.new_friend_tip);
        // The header is added before setAdapter, which older ListView versions require.
        eListView.addHeaderView(headView);
        headView.findViewById(R.id.btn_sear_add_friend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                startActivity(new Intent(getActivity(), NewFriendsActivity.class));
            }
        });
        headView.findViewById(R.id.btn_group_talk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                Intent intent = new Intent(getActivity(), JoinedRoomsActivity.class);
                startActivity(intent);
            }
        });

        headView.findViewById(R.id.btn_service_item).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                PleaseLookDialog pleaselookDialog = new PleaseLookDialog(getActivity());
                pleaselookDialog.show();
            }
        });
        assortView.setOnTouchAssortListener(this);
        adapter = new ContactsListAdapter(getActivity(), users);
        eListView.setAdapter(adapter);
        // The popup content is inflated once and reused; text points into it so the letter bar
        // callback can change the letter shown.
        layoutView = inflater.inflate(R.layout.dialog_letter_layout, null);
        text = (TextView) layoutView.findViewById(R.id.content);
        return contentView;
    }

    @Override
    public void onResume () {
        super.onResume();
        updateList();
        setupTips();
    }

    private void getDatasFromService () {

        List<User> userList = new ArrayList<User>();

        //获得好友列表
        try {
            // If any lookup throws, the loop stops and the error goes to handleException; whatever
            // users were gathered before the failure are still written below.
            Roster roster = getXmpp().getRoster();
            //将自己保存进好友列表  方便获得自己的信息
            User self = new User();
            self.setUname(App.getUid());
            self.setNick(App.getUid());
            // Only the uname is used as the lookup key, and the returned object replaces the one
            // set up above.
            self = getXmpp().getUserInfo(self.getUname());

            userList.add(self);

            Collection<RosterEntry> entries = roster.getEntries();
            for (RosterEntry entry : entries) {
                // Only roster entries of type to or both become contacts; every other subscription
                // type is skipped.
                switch (entry.getType()) {
                    case to:
                    case both:
                        User user = new User();
                        user.setUname(Utils.getChatName(entry.getUser()));
                        // The nick chosen here is discarded, because the object returned by
                        // getUserInfo replaces this one and only its uname is used.
                        if (entry.getName() != null) {
                            user.setNick(entry.getName());
                        }
                        else {
                            user.setNick(user.getUname());
                        }
                        user = getXmpp().getUserInfo(user.getUname());
                        userList.add(user);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            handleException(e);
        }
        // Self is added first, so the list is empty only when the roster or the self lookup
        // failed; in that case the database is left unchanged.
        if (userList.size() > 0) {
            DBApi db = new DBApiImpl(getActivity(), App.getUid());
            db.modifyUserList(userList);
        }
    }

    private void getDatasFromDB () {
        users.clear();
        users.addAll(db.getUserList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Synchronized because onResume and onPostExecute both call it. Every group is expanded after
     * the reload, and the group count is read only after the adapter has been notified.
     */
    private synchronized void updateList () {
        getDatasFromDB();
        int length = adapter.getGroupCount();
        for (int i = 0; i < length; i++) {
            eListView.expandGroup(i);
        }
    }

    private void setupTips () {
        boolean hasUnreadContact = pref.hasNewSubscribe();
        newFriendDot.setVisibility(hasUnreadContact ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onTouchAssortListener (String s) {
        // The key lookup gives -1 when no contact falls under that letter; the list then stays
        // put, but the popup still shows the letter.
        int index = adapter.getAssort().getHashList().indexOfKey(s);
        if (index != -1) {
            eListView.setSelectedGroup(index);
        }
        if (popupWindow != null) {
            text.setText(s);
        }
        else {
            int[] outSize = getDisplayMetrics();
            // The popup is a non-focusable square one fifth of the screen width, for example 216
            // by 216 px on a 1080 px wide screen, centred on the window.
            popupWindow = new PopupWindow(layoutView, outSize[0] / 5, outSize[0] / 5, false);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        text.setText(s);
    }

    @Override
    public void onTouchAssortUP () {
        // The popup is dismissed and cleared, so the next touch creates a new one.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    @Override
    public Result doInBackground (Object value, int taskId) {
        // The contacts are synced on the task's thread; the result carries no data, and
        // onPostExecute only reloads the list from the database.
        Result result = new Result();
        // What is always RESULT; the callback does not distinguish failures, because errors were
        // already handled in getDatasFromService.
        result.what = Result.RESULT;
        getDatasFromService();
        return result;
    }

    @Override
    public void onPostExecute (Result result, int taskId) {
        // The database now holds the synced contacts, so a normal reload shows them.
        updateList();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        if (unreadChatMsgReceiver != null) {
            getActivity().unregisterReceiver(unreadChatMsgReceiver);
        }
    }

    class UnreadChatMsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("unreadContactMsgAction")) {
                setupTips();
            }
        }
    }
}
