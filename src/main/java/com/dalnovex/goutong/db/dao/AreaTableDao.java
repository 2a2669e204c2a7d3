/*
 * Reads the area hierarchy from area_table, where each row points to its parent through parentcode
 * and carries an area_type level. Callers take the one shared instance from getInstance. They can
 * then ask for the children of a code, the siblings of a code, one area name, or the comma-joined
 * chain of names found by climbing parent codes. Each query method opens the database through the
 * helper, keeps it in the db field for that call, and closes it before returning.
 */
package com.dalnovex.goutong.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnovex.goutong.db.AreaDBOpenHelper;
import com.dalnovex.goutong.model.AreaModel;

import java.util.ArrayList;
import java.util.List;

public class AreaTableDao {
	private AreaDBOpenHelper helper;
	/**
	 * Reassigned at the start of every query method and closed at the end of each, so it only
	 * refers to a usable database inside a single call.
	 */
	private SQLiteDatabase db;
	/**
	 * Set by the constructor itself, so getInstance only has to construct once; the context passed
	 * on later calls is ignored.
	 */
	private static AreaTableDao mdao;

	private AreaTableDao(Context context) {
		this.helper = AreaDBOpenHelper.getInstance(context); // dbOpenHelper 是已经创建的helper
		mdao = this;
	}

	public static AreaTableDao getInstance(Context context) {
		if (mdao == null) {
			new AreaTableDao(context);
		}
		return mdao;

	}

	// 根据父级地区编码获取所有子级地区信息
	public List<AreaModel> queryAreaByParentcode(int parentCode) {
		db = helper.getWritableDatabase(); // dbOpenHelper 是已经创建的helper
		String[] selectionArgs = { String.valueOf(parentCode) };
		String sql = "select id, area_name,area_code,area_type,parentcode from area_table where"
				+ " parentcode =?  order by id asc";
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		// The row id is selected but not copied into the model.
		List<AreaModel> list = new ArrayList<AreaModel>();
		while (cursor.moveToNext()) {
			AreaModel am = new AreaModel();
			am.setArea_name(cursor.getString(cursor.getColumnIndex("area_name")));
			am.setArea_code(cursor.getInt(cursor.getColumnIndex("area_code")));
			am.setArea_type(cursor.getInt(cursor.getColumnIndex("area_type")));
			am.setParentcode(cursor.getInt(cursor.getColumnIndex("parentcode")));
			list.add(am);
		}
		cursor.close();
		db.close();
		// An empty result comes back as null rather than an empty list, so callers must check for
		// null.
		if (list.size() <= 0)
			return null;
		return list;
	}

	// 根据地区编码获取所有同级地区信息
	public List<AreaModel> queryAreaListByareacode(int areaCode) {
		db = helper.getWritableDatabase(); // dbOpenHelper 是已经创建的helper
		String[] selectionArgs = { String.valueOf(areaCode) };
		// The subquery finds the parent of the given code, so the outer query returns every row
		// sharing that parent, the given area included; e.g. a code whose parentcode is 10 yields
		// all rows with parentcode 10, ordered by id.
		String sql = "select * from area_table where parentcode in (select parentcode from area_table where area_code =?) "
				+ " order by id asc";
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		List<AreaModel> list = new ArrayList<AreaModel>();
		while (cursor.moveToNext()) {
			AreaModel am = new AreaModel();
			am.setArea_name(cursor.getString(cursor.getColumnIndex("area_name")));
			am.setArea_code(cursor.getInt(cursor.getColumnIndex("area_code")));
			am.setArea_type(cursor.getInt(cursor.getColumnIndex("area_type")));
			am.setParentcode(cursor.getInt(cursor.getColumnIndex("parentcode")));
			list.add(am);
		}
		cursor.close();
		db.close();
		// As with the child query, no sibling rows means null, not an empty list.
		if (list.size() <= 0)
			return null;
		return list;
	}

	// 根据area_code 获取地区的全称（多级）
	public String queryAreaNameBycode(int areaCode) {
		db = helper.getWritableDatabase(); // dbOpenHelper 是已经创建的helper
		String areaName = "";
		AreaModel model = new AreaModel();
		model.setArea_code(areaCode);
		// Type 3 here only forces the first pass of the loop; the real row's type replaces it as
		// soon as that row is read.
		model.setArea_type(3);
		String[] selectionArgs = { String.valueOf(areaCode) };
		String sql = "";
		// Each pass reads one row, prepends its name and points selectionArgs at its parent,
		// stopping once a type 1 row has been read; a type 3 leaf under a type 2 middle under a
		// type 1 root gives root,middle,leaf, with a trailing comma, and a type 1 code gives just
		// its own name and a comma.
		while (model.getArea_type() > 1) {
			sql = "select * from area_table where area_code = ?";
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			// A code missing from area_table ends the climb with the names read so far.
			if (!cursor.moveToNext()) {
				cursor.close();
				break;
			}

			model = new AreaModel();
			model.setArea_name(cursor.getString(cursor.getColumnIndex("area_name")));
			model.setArea_code(cursor.getInt(cursor.getColumnIndex("area_code")));
			model.setArea_type(cursor.getInt(cursor.getColumnIndex("area_type")));
			model.setParentcode(cursor.getInt(cursor.getColumnIndex("parentcode")));
			selectionArgs = new String[] { String.valueOf(model.getParentcode()) };
			areaName = model.getArea_name() + "," + areaName;
			cursor.close();
		}
		db.close();
		return areaName;
	}

	// 根据area_code 获取地区名称（单级）
	public String querySingleAreaNameBycode(int areaCode) {
		db = helper.getWritableDatabase(); // dbOpenHelper 是已经创建的helper
		String areaName = "";
		AreaModel model = new AreaModel();
		String[] selectionArgs = { String.valueOf(areaCode) };
		String sql = "";
		sql = "select * from area_table where area_code = ?";
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		// Only the first matching row is used; an unknown code returns the empty string.
		if (cursor.moveToNext()) {
			areaName = cursor.getString(cursor.getColumnIndex("area_name"));
		}

		cursor.close();
		db.close();
		return areaName;
	}
}
