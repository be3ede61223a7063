/*
 * Fixed web-service endpoint URLs, each built by appending a path to one of two base addresses.
 * Changing a base address changes every endpoint derived from it.
 */
package com.zenmero.bluebubble.webservice;

/**
 * Interface fields are implicitly public, static and final. Being compile-time constants, they are
 * inlined into the classes that use them, so those classes need recompiling after a change.
 */
public interface WebConstants {

	public static final String BASE_URL = "https://services.taxiapi.example/api";
	public static final String BASE_URL_PAY = "https://pay.taxiapi.example/Pay";

	/**
	 * Endpoints prefixed with BASE_URL, for example FAV_LOCATION, are BASE_URL followed by
	 * "/FavouriteLocation".
	 */
	public static final String URL_USER = BASE_URL  + "/User";
	public static final String PAYMENT = BASE_URL + "/payment";
	public static final String BOOKING_ESTIMATE = BASE_URL + "/BookingEstimate";
	/**
	 * PAY_PAYMENT and PAY_RETURN use the payment base, so they differ from PAYMENT, which sits
	 * under BASE_URL.
	 */
	public static final String PAY_PAYMENT = BASE_URL_PAY + "/Payment";
	public static final String PAY_RETURN = BASE_URL_PAY + "/Return";
	public static final String PAYMENT_CARD = BASE_URL + "/PaymentCard";
	public static final String FAV_LOCATION= BASE_URL + "/FavouriteLocation";
	public static final String FAV_BOOKING=BASE_URL + "/Booking";
	public static final String BOOKING_HISTORY=BASE_URL + "/BookingHistory";
	public static final String FAV_BOOKEE=BASE_URL + "/FavouriteBookee";
	
	public static final String URL_USER_SMS = BASE_URL  + "/UserSMS";
	public static final String HEADER_DETAILS = BASE_URL + "/HeaderDetails";
	public static final String USER_PIN = BASE_URL + "/UserPin";

	public static final String VEHICLE_TYPE = BASE_URL + "/VehicleType";
	public static final String PLACES = BASE_URL + "/places";
	public static final String PLACESAIRPORT = BASE_URL + "/placesairports";
	public static final String SEARCH_ADDRESS = BASE_URL + "/SearchAddress";
	
	public static final String RATE_RIDE= BASE_URL + "/RateRide";
	
}
