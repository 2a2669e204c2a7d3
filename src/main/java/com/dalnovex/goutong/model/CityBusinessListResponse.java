/*
 * Wrapper for a list of city business models; getResult returns the list reference itself, and
 * null if it was never set.
 */
package com.dalnovex.goutong.model;

import java.util.List;

public class CityBusinessListResponse {

	private List<CityBusinessModel> result;

	public List<CityBusinessModel> getResult() {
		return result;
	}

	public void setResult(List<CityBusinessModel> result) {
		this.result = result;
	}

	
}
