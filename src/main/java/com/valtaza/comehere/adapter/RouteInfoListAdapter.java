/*
 * Shows the steps of one route as a numbered text list, built from AMap route-search step lists
 * for driving, bus or walking. Only the first non-null list, in the order drive, bus, walk, is
 * used, both by getCount and getItem. getView takes each step's text from getItem and prefixes it
 * with its 1-based number.
 */
package com.valtaza.comehere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.WalkStep;
import com.valtaza.comehere.R;

import java.util.List;

public class RouteInfoListAdapter extends BaseAdapter {

    /**
     * When more than one of these lists is non-null, drive takes precedence over bus and bus over
     * walk.
     */
    private List<DriveStep> driveSteps;
    private List<BusStep> busSteps;
    private List<WalkStep> walkSteps;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Leaves all three step lists null, so getCount returns 0 and no rows are shown.
     */
    public RouteInfoListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public RouteInfoListAdapter(Context context,
            List<DriveStep> driveSteps, List<BusStep> busSteps,
            List<WalkStep> walkSteps) {
        this(context);
        this.driveSteps = driveSteps;
        this.busSteps = busSteps;
        this.walkSteps = walkSteps;
    }

    public int getCount() {
        if (driveSteps != null) {
            return driveSteps.size();
        } else if (busSteps != null) {
            return busSteps.size();
        } else if (walkSteps != null) {
            return walkSteps.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns a step's display text rather than a step object. A drive or walk step gives its
     * instruction. A bus step gives its bus line name if it has a line; if it only has a walk
     * segment, the instruction of that segment's first walk step; if it has neither, null.
     */
    public Object getItem(int position) {
        String result = "";
        if (driveSteps != null) {
            return driveSteps.get(position).getInstruction();
        } else if (busSteps != null) {
            BusStep busStep = busSteps.get(position);
            if (busStep.getBusLine() != null) {
                return busStep.getBusLine().getBusLineName();
            } else if (busStep.getWalk() != null) {
                WalkStep walkStep = busStep.getWalk().getSteps().get(0);
                result = walkStep.getInstruction();
                return result;
            } else {
                return null;
            }
        } else if (walkSteps != null) {
            return walkSteps.get(position).getInstruction();
        } else {
            return result;
        }
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_route_info, null);
            holder.routeInfo = (TextView)convertView
                    .findViewById(R.id.textRouteInfo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Builds the row text as the number position+1, a dot and the step text; position 0 with
        // instruction X shows "1.X".
        StringBuffer routeInfoBuffer = new StringBuffer();
        routeInfoBuffer.append((position + 1) + ".");
        routeInfoBuffer.append(getItem(position));

        holder.routeInfo.setText(routeInfoBuffer);
        return convertView;
    }

    private class ViewHolder {
        private TextView routeInfo;
    }
}
