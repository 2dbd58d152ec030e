/*
 * Shows one page of an emoji grid. newInstance packs a page index and an array of image resource
 * ids into the arguments. onCreate turns the first 21 ids into SimpleAdapter rows under the key
 * "image", and a tap reports the cell's position to a listener. That listener is the attached
 * activity unless setOnEmojiClickListener replaces it.
 */
package com.valtaza.comehere.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.valtaza.comehere.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmojiFragment extends Fragment implements AdapterView.OnItemClickListener {

    GridView gridView;
    OnEmojiClickListener emojiClickListener;
    /**
     * onItemClick reports only the position within this page (0 to 20), not pageIndex.
     */
    int pageIndex;
    List<Map<String, Object>> data;

    int[] emojis;

    public static EmojiFragment newInstance (int index, int[] datas) {
        EmojiFragment fragment = new EmojiFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putIntArray("emojis", datas);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach (Activity activity) {
        // The hosting activity must implement OnEmojiClickListener, otherwise this cast throws
        // ClassCastException.
        emojiClickListener = (OnEmojiClickListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("index");
        emojis = getArguments().getIntArray("emojis");
        setDataValue();
    }

    private void setDataValue () {
        data = new ArrayList<Map<String, Object>>();
        // The array needs at least 21 entries, or this throws ArrayIndexOutOfBoundsException; any
        // entries past the 21st are ignored.
        for (int i = 0; i < 21; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", emojis[i]);
            data.add(map);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_emoji, null);
        gridView = (GridView) contentView.findViewById(R.id.gridView);
        // SimpleAdapter binds each Integer under "image" to the imageEmoji ImageView as an image
        // resource.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
                R.layout.item_grid_emoji,
                new String[]{"image"},
                new int[]{R.id.imageEmoji});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return contentView;
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        if (emojiClickListener != null) {
            // position runs from 0 to 20 within this page, in the same order as the emojis array.
            emojiClickListener.onEmojiClick(position);
        }
    }

    public interface OnEmojiClickListener {
        void onEmojiClick (int position);
    }

    public void setOnEmojiClickListener (OnEmojiClickListener emojiClickListener) {
        this.emojiClickListener = emojiClickListener;
    }
}
