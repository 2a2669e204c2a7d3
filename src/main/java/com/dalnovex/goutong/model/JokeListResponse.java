/*
 * Holds one page of joke items along with its paging counts.
 */
package com.dalnovex.goutong.model;

import java.util.List;

public class JokeListResponse {
	public int pageNo;
	public int pageSize;
	public List<JokeItem> resultList;
	public int totalPage;
	public int totalRecord;
}
