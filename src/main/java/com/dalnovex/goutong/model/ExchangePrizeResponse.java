/*
 * Public-field holder for a prize exchange reply: expiry result, user record and won prize item.
 */
package com.dalnovex.goutong.model;

public class ExchangePrizeResponse {
    public String             expiry_result;
    public ExchangePrizeUserModel      User;
    public TreasureBoxItem     UserWinPrizeInfo;
}
