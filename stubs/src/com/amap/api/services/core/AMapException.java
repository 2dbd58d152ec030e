package com.amap.api.services.core;

/**
 * Stand-in for the map vendor's SDK: the error of a service request.
 */
public class AMapException extends Exception {

	public AMapException(String message) {
		super(message);
	}
}
