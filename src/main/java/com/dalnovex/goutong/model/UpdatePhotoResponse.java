/*
 * Holds an image string and a points record, read through getters only.
 */
package com.dalnovex.goutong.model;

public class UpdatePhotoResponse
{
	String img;
	QTResponse ptv;

	public String getImg()
	{
		return img;
	}

	public QTResponse getPtv()
	{
		return ptv;
	}

}
