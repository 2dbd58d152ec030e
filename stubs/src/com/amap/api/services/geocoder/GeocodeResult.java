package com.amap.api.services.geocoder;

/**
 * Stand-in for the map vendor's SDK: the answer of an address-to-coordinate search (never asked for by the app).
 */
public class GeocodeResult {
}
