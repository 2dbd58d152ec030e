package com.amap.api.services.route;

/**
 * Stand-in for the map vendor's SDK: the ride of a bus step: the line's name and the station where it is boarded.
 */
public class RouteBusLineItem {

	private final String busLineName;
	private final BusStationItem departureBusStation;

	RouteBusLineItem(String busLineName, BusStationItem departureBusStation) {
		this.busLineName = busLineName;
		this.departureBusStation = departureBusStation;
	}

	public String getBusLineName() {
		return busLineName;
	}

	public BusStationItem getDepartureBusStation() {
		return departureBusStation;
	}
}
