/*
 * Describes one payment option parsed from a JSON object with ID, CardType and Nickname keys; each
 * is read in its own try block, so a missing key only leaves that field unset.
 */
package com.zenmero.bluebubble.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOption {

	private static final boolean debug = true;

	public final static String tag = "PaymentOption";
	public final static int TYPE_CREDIT_CARD = 1;
	public final static int TYPE_TAXI_CHARGE = 2;
	private String id;
	private int cardType;
	private String nickname;

	public PaymentOption() {

	}

	public PaymentOption(JSONObject jsonObject) {

		try {
			setId(jsonObject.getString("ID"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// If CardType is missing or not a number, cardType stays 0, which matches neither
			// TYPE_CREDIT_CARD nor TYPE_TAXI_CHARGE.
			setCardType(jsonObject.getInt("CardType"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			setNickname(jsonObject.getString("Nickname"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
