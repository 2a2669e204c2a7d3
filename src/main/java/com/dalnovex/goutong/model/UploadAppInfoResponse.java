/*
 * Groups an int result with continuity, holiday and points records.
 */
package com.dalnovex.goutong.model;

public class UploadAppInfoResponse {
	public int result;
	public QCVResponse pcv;
	public QHVResponse phv;
	public QTResponse ptv;
}
