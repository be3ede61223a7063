/*
 * Holds one stored payment card: a nickname, a card type number, a card token, the owning person
 * ID, and a taxi card number with expiry month and year. The token, taxi card number and two
 * expiry strings start as empty text, so their getters return "" rather than null when unset.
 * cardNickname and personID start null, and cardType starts at 0.
 */
package com.zenmero.bluebubble.models;

public class PaymentCard {

    private String cardNickname;
    /**
     * A plain int with no range check; any value passed to setCardType is kept.
     */
    private int cardType;
    private String creditCardToken = "";
    private String personID;
    private String taxiCardNumber = "";
    private String taxiCardExpMonth = "";
    private String taxiCardExpYear = "";

    public String getTaxiCardExpYear() {
        return taxiCardExpYear;
    }

    public void setTaxiCardExpYear(String taxiCardExpYear) {
        this.taxiCardExpYear = taxiCardExpYear;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getCardNickname() {
        return cardNickname;
    }

    public void setCardNickname(String cardNickname) {
        this.cardNickname = cardNickname;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCreditCardToken() {
        return creditCardToken;
    }

    public void setCreditCardToken(String creditCardToken) {
        this.creditCardToken = creditCardToken;
    }

    public String getTaxiCardNumber() {
        return taxiCardNumber;

    }

    public void setTaxiCardNumber(String taxiCardNumber) {
        this.taxiCardNumber = taxiCardNumber;
    }

    public String getTaxiCardExpMonth() {
        return taxiCardExpMonth;
    }

    public void setTaxiCardExpMonth(String taxiCardExpMonth) {
        this.taxiCardExpMonth = taxiCardExpMonth;
    }

}
