/*
 * Builds a payment transaction record from a server JSON object and exposes its fields through
 * plain getters and setters. The JSON constructor reads each key in its own try block, so a
 * missing or mistyped key leaves only that field at its Java default (null, 0 or 0.0) while the
 * rest still load. No field is validated or cross-checked, and setters can overwrite any value
 * after construction.
 */
package com.zenmero.bluebubble.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTransaction {
    /**
     * Constant true, so every JSON key that fails to read prints a stack trace; a failure never
     * stops construction.
     */
    private static final boolean debug = true;
    public static final String tag = "PaymentTransaction";
    /**
     * The JSON keys do not all match these names: transactionDate comes from "TransDate",
     * PSErrorMessage from "PSErrorMsg" and cardNumber from "CardNum".
     */
    private String ID, tokenID, transactionDate, PSTransactionID, PSErrorMessage, cardNumber, cardExp;
    private int cardType, PSErrorCode, personID;
    private double amount;

    /**
     * Leaves every field at its default; callers fill it through the setters.
     */
    public PaymentTransaction() {

    }

    /**
     * Reads the eleven keys in a fixed order, each guarded separately; for example, an object
     * lacking "PSErrorCode" still yields ID, amount and the card fields, with getPSErrorCode
     * returning 0.
     */
    public PaymentTransaction(JSONObject paymentTransaction) {
        try {
            setID(paymentTransaction.getString("ID"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setTokenID(paymentTransaction.getString("TokenID"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setTransactionDate(paymentTransaction.getString("TransDate"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            // getInt fails on a missing or non-numeric value and leaves cardType at 0, which
            // cannot be told apart from a real 0 sent by the server.
            setCardType(paymentTransaction.getInt("CardType"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            // Amount is held as a double, so a missing key reads back as 0.0.
            setAmount(paymentTransaction.getDouble("Amount"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setPSTransactionID(paymentTransaction.getString("PSTransactionID"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setPSErrorCode(paymentTransaction.getInt("PSErrorCode"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setPSErrorMessage(paymentTransaction.getString("PSErrorMsg"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            // personID is an int here, while User keeps its ID as a String.
            setPersonID(paymentTransaction.getInt("PersonID"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setCardNumber(paymentTransaction.getString("CardNum"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
        try {
            setCardExp(paymentTransaction.getString("CardExp"));
        } catch (JSONException e) {
            if (debug) {
                if (e != null) e.printStackTrace();
            }
        }
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTokenID() {
        return tokenID;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPSTransactionID() {
        return PSTransactionID;
    }

    public void setPSTransactionID(String PSTransactionID) {
        this.PSTransactionID = PSTransactionID;
    }

    public int getPSErrorCode() {
        return PSErrorCode;
    }

    public void setPSErrorCode(int PSErrorCode) {
        this.PSErrorCode = PSErrorCode;
    }

    public String getPSErrorMessage() {
        return PSErrorMessage;
    }

    public void setPSErrorMessage(String PSErrorMessage) {
        this.PSErrorMessage = PSErrorMessage;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExp() {
        return cardExp;
    }

    public void setCardExp(String cardExp) {
        this.cardExp = cardExp;
    }
}
