/*
 * Pairs a geocoded address, possibly null, with its request code.
 */
package de.lannedor.skate.spots.ui.activities;

import android.location.Address;

final class Result {
	final Address address;
	final int request;
	
	Result(Address address, int request) {
		this.address = address;
		this.request = request;
	}
}
