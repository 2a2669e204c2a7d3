/*
 * One page of prize records with page number, size and total counts.
 */
package com.dalnovex.goutong.model;

import java.util.List;

public class TreasureListResponse {
	public int pageNo;
	public int pageSize;
	public int totalPage;
	public int totalRecord;
	public List<TreasureBoxItem> resultList;
}
