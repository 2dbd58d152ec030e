/*
 * Matches incoming location fixes onto a route's point list and reports the matched position, or
 * flags the fix as off the route. The public a(Location,int) resets the distance threshold, adds
 * the fix to a short history and refreshes the stored bearing, then runs the matcher only when r
 * is set. The matcher first tries a search that also filters segments by bearing, then falls back
 * to walking segments forward from the last matched index k. A match within c metres updates k, j
 * and q and fills o. Near the point from b.b() it marks arrival and calls arriveWay. A route must
 * be set with a(i) first, or every call returns null.
 */
package com.amap.api.navi.c;

import android.location.Location;

import com.amap.api.navi.b.e;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.i;
import com.autonavi.tbt.FrameForTBT;

import java.util.ArrayList;
import java.util.List;

public class a
{
	/**
	 * Created on the first call to a(FrameForTBT); later calls return it and ignore their
	 * argument.
	 */
	private static a p;
	private i b = null;
	private int c = 30;
	/**
	 * Recent fixes, oldest first, holding at most six entries.
	 */
	private ArrayList<Location> d = new ArrayList<Location>();
	private int e_2 = 0;
	private ArrayList<Location> f = new ArrayList<Location>();
	/**
	 * -99 means no bearing has been stored yet.
	 */
	private int g = -99;
	private boolean h = false;
	private long i = 0L;
	private int k = 0;

	private NaviLatLng j;

	private int l = 0;
	private int m = 0;

	private com.amap.api.navi.model.a o;
	private NaviLatLng q;
	private int n = 0;
	private FrameForTBT s;

	private boolean r = false;
	boolean a = false;

	private a(FrameForTBT paramFrameForTBT)
	{
		this.s = paramFrameForTBT;
	}

	public void b()
	{
	}

	public void a(boolean paramBoolean)
	{
		this.r = paramBoolean;
	}

	public static synchronized a a(
			FrameForTBT paramFrameForTBT)
	{
		if (p == null)
		{
			p = new a(paramFrameForTBT);
		}
		return p;
	}

	/**
	 * The history and bearing are updated even when r is false, so enabling r later starts with a
	 * filled history.
	 */
	public com.amap.api.navi.model.a a(Location paramLocation,
			int paramInt)
	{
		if ((paramLocation == null) || (this.b == null))
		{
			return null;
		}
		c();
		a(paramLocation);
		a(paramLocation.getSpeed());
		if (this.r)
		{
			return a(paramLocation, paramLocation.getSpeed());
		}
		return null;
	}

	public void b(boolean arrived) {
		this.a = arrived;
	}

	private com.amap.api.navi.model.a a(Location paramLocation,float speed)
	{
		if (this.b == null)
			return null;
		// After arrival every call returns null until b(false) clears the flag.
		if (this.a) {
			return null;
		}
		double d1 = paramLocation.getLatitude();
		double d2 = paramLocation.getLongitude();
		boolean calc = false;
		int matchIndex = -1;
		NaviLatLng locationPoint = new NaviLatLng(d1, d2);
		NaviLatLng matchedPointNew = new NaviLatLng();
		NaviLatLng searchStartPoint = null;
		if (this.j != null) {
			searchStartPoint = new NaviLatLng(this.j.getLatitude(),
					this.j.getLongitude());
		}
		int matchedIndexOld = this.k;
		int searchIndex = this.k;

		List<NaviLatLng> localArrayList = this.b.f();
		int arrivedIndex = localArrayList.size();

		// Speed 2.6 gives 10.9, truncated to 10; speed 6 gives 24.5, which is capped at 20.
		int searchLength = (int) (4.0f*speed + 0.5);
		if(searchLength>20)searchLength=20;

		if (searchStartPoint == null)
		{
			NaviLatLng firstPoint = localArrayList
					.get(this.k);
			searchStartPoint = new NaviLatLng(firstPoint.getLatitude(),
					firstPoint.getLongitude());
			calc = true;
		}

		int sideDist = 9999999;
		NaviLatLng bearingStartPoint = new NaviLatLng(searchStartPoint.getLatitude(),
				searchStartPoint.getLongitude());
		// The bearing search is only tried before the first accepted match.
		if (!this.h)
			matchIndex = a(matchedPointNew, this.k,
					bearingStartPoint, locationPoint);

		int endIndex;

		if (matchIndex == -1)
		{
			// 未用方向法找到匹配点
			int n = 1;
			// n holds whole seconds since the last accepted fix, at least 1; 3500 ms gives 3, and
			// 1999 ms stays 1.
			if (this.i != 0L) {
				long seconds = (paramLocation.getTime() - this.i)/1000L;
				if (seconds > 1L)
					n = (int) seconds;
			}
			int index = this.k + 1;
			matchIndex = searchIndex;
			int sumDistance = 0;
			endIndex = -1;
			// Ties go to the later segment because of <=. Once matched, the walk stops when the
			// summed distance passes n*searchLength, e.g. 3*10 = 30.
			while (index < arrivedIndex)
			{
				NaviLatLng end = localArrayList.get(index);
				NaviLatLng pt = e.a(searchStartPoint, end, locationPoint);
				int distance = sumDistance + e.a(searchStartPoint, pt);
				int newSideDist = e.a(pt, locationPoint);
				if (newSideDist <= sideDist)
				{
					matchIndex = index - 1;
					endIndex = index;
					matchedPointNew = pt;
				}
				else
				{
					// A segment that is no closer keeps the best distance, so later segments
					// compete with the best so far.
					newSideDist = sideDist;
				}
				if (this.h && distance > n * searchLength)
					break;
				sumDistance = e.a(pt, end) + distance;
				index++;
				sideDist = newSideDist;
				searchStartPoint = end;
			}
		} else {
			// 已经用方向法找到匹配点
			endIndex = matchIndex + 1;
		}

		com.amap.api.navi.model.a result;
		int j3 = e.a(matchedPointNew, locationPoint);
		if (j3 <= this.c)
		{
			this.h = true;
			this.l = 0;
			this.m = 0;

			// Without a previous matched point the segment start is the new match index, otherwise
			// the old k; n is reused for the e.c value between the two route points.
			int startIndex = calc ? matchIndex : matchedIndexOld;
			NaviLatLng previousPoint = this.j;
			this.k = matchIndex;
			this.j = new NaviLatLng(
					matchedPointNew.getLatitude(),
					matchedPointNew.getLongitude());

			q = new NaviLatLng(matchedPointNew.getLatitude(),
					matchedPointNew.getLongitude());

			NaviLatLng start = localArrayList.get(startIndex);
			NaviLatLng end = localArrayList.get(endIndex);
			n = ((int) e.c(start.getLatitude(),start.getLongitude(), end.getLatitude(), end.getLongitude()));

			this.i = paramLocation.getTime();
			this.o = new com.amap.api.navi.model.a();
			this.o.d(n);
			this.o.a(this.q);
			this.o.b(this.k);
			this.o
					.a(a(this.k));
			this.o.a(false);
			this.o.c((int) speed);

			int distanceToEnd = a(this.q);
			// Arrival ends the result with null rather than o.
			if (distanceToEnd < 40) {
				this.a = true;
				s.arriveWay(0);
				result = null;
			} else {
				result = this.o;
			}
		} else {
			// With c at 30, a distance from 31 to 60 counts toward l, and the sixth such fix after
			// a first match sets a(true). A distance beyond 60 sets a(true) on the second such
			// fix, or at once when the history holds one fix.
			if ((j3 <= this.c * 2)
					&& (j3 > this.c))
			{
				// 匹配点较远，不合并
				this.l += 1;
				if ((5 < this.l) && (this.h))
				{
					if (this.o == null)
					{
						this.o = new com.amap.api.navi.model.a();
					}
					this.l = 0;
					this.o.a(true);
				}
			} else {
				this.m += 1;
				if ((1 < this.m) || (this.d.size() == 1))
				{
					if (this.o == null)
					{
						this.o = new com.amap.api.navi.model.a();
					}
					this.l = 0;
					this.o.a(true);
				}
			}
			result = this.o;
		}
		return result;
	}
	
	/**
	 * Integer.MAX_VALUE when no route or target point exists, so the arrival test at 40 never
	 * passes.
	 */
	private int a(NaviLatLng matchedPoint){
		if (this.b != null && this.b.b() != null) {
			return e.a(matchedPoint, this.b.b());
		}
		return Integer.MAX_VALUE;  
	}

	/**
	 * Returns the first position in b.e() whose inclusive range d()..e() contains paramInt, else
	 * -1.
	 */
	private int a(int paramInt)
	{
		int i = -1;
		if (this.b != null)
		{
			List begins = this.b.e();
			int j = 0;
			while (true)
			{
				if (j >= begins.size())
					break;
				int k= ((com.amap.api.navi.model.e) begins.get(j)).d();
				int n = ((com.amap.api.navi.model.e) begins.get(j)).e();
				if ((paramInt <= n) && (paramInt >= k))
				{
					return j;
				}
				j++;
			}
		}
		return i;
	}

	/**
	 * The next search starts again from the first route point and retries the bearing search.
	 */
	void a()
	{
		this.h = false;
		this.k = 0;
		this.j = null;
	}

	/**
	 * Needs at least five fixes. Each segment after matchedIndex is skipped when its e.c value
	 * differs from the flipped last bearing by more than 20 after wrapping; 350 against 10 gives
	 * 340, wrapped to 20, so it is kept. Returns -1 if the best point is farther than c.
	 */
	private int a(NaviLatLng matchedPoint, int matchedIndex,
			NaviLatLng paramNaviLatLng1, NaviLatLng paramNaviLatLng2)
	{
		List<NaviLatLng> routePoints = this.b.f();
		int size = routePoints.size();
		int sideDist = 9999999;

		NaviLatLng lastMatch = new NaviLatLng(
				paramNaviLatLng1.getLatitude(), // start
				paramNaviLatLng1.getLongitude());

		int index = -1;
		int recentSize = this.d.size();
		if (recentSize < 5) {
			return -1;
		}

		float bearing = 360.0F - this.d
				.get(recentSize - 1).getBearing();
		if (bearing < 0.0F)
			bearing += 360.0F;

		for (int i = matchedIndex + 1; i < size; i++) {
			NaviLatLng start = routePoints.get(i - 1);
			NaviLatLng end = routePoints.get(i);
			int newSideDist;

			float delta = Math.abs((float) e.c(start.getLongitude(),
					start.getLatitude(), end.getLongitude(),
					end.getLatitude()) - bearing);
			// Bearings either side of 0/360 degrees are close.
			if (delta > 180.0F)
				delta = 360.0F - delta;

			// 方向相差20度，跳过
			if (delta > 20.0F)
			{
				start = lastMatch;
				newSideDist = sideDist;
			}
			else
			{
				// The first segment begins at the given start point instead of the route point.
				int index1 = matchedIndex + 1;
				if (i == index1)
				{
					start = lastMatch;
				}

				NaviLatLng pt = e.a(start, end, paramNaviLatLng2);
				newSideDist = e.a(pt, paramNaviLatLng2);
				if (newSideDist <= sideDist) {
					index = i - 1;
					matchedPoint.setLatitude(pt.getLatitude());
					matchedPoint.setLongitude(pt.getLongitude());
				} else {
					newSideDist = sideDist;
				}
			}
			lastMatch = start;
			sideDist = newSideDist;
		}
		int v = e.a(matchedPoint, paramNaviLatLng2);
		if (v > this.c)
		{
			return -1;
		}
		return index;
	}

	private void c()
	{
		this.c = 30;
	}

	private void a(float speed)
	{
		int i = this.d.size();
		// This runs after a(Location) has appended, so the history is not empty here.
		if ((speed > 3.0F || this.g == -99 || i < 5 && speed != 0.0F) && i > 0)
		{
			float delta = this.d.get(i - 1)
							.getBearing();
			if (delta < 0.0F)
				delta += 360.0F;
			if (delta > 360.0F)
				delta -= 360.0F;
			this.g = Math.round(delta);
		}
	}

	public void a(i route)
	{
		this.b = route;
		NaviLatLng firstPoint = (NaviLatLng) this.b.f().get(0);
		this.q = new NaviLatLng(firstPoint.getLatitude(), firstPoint.getLongitude());
	}

	private void a(Location paramLocation)
	{
		// Drops the oldest entry once there are six, so the list holds at most six after the add.
		if (this.d.size() > 5)
		{
			this.d.remove(0);
		}
		this.d.add(paramLocation);
	}
}
