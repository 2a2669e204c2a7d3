/*
 * Wraps one prize record together with a separate expiry result string.
 */
package com.dalnovex.goutong.model;

public class TreasureItemDetailModel {
	public String expiry_result;
	public TreasureBoxItem UserWinPrizeInfo;
}
