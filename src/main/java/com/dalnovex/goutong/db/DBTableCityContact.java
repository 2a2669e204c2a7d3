package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 同城服务通讯录表
 */
public interface DBTableCityContact extends BaseColumns, GlobalDatabaseURI {

    /** 表格名称 */
    public static final String TABLE_NAME = "citycontacts";
    /**名字*/
    public static final String NAME = "name";
    /**客服号码*/
    public static final String CUSTOMERNUMBER ="customerNumber";
    /**电话*/
    public static final String PHONE = "phone";
    /**地址*/
    public static final String ADDRESS = "address";
    /**职务*/
    public static final String DUTY = "duty";
    /**是否开启联系权限*/
    public static final String ISOPEN = "isOpen";
    /** 图片URL */
    public static final String IMAGEURL = "imageUrl";
    /** 城市代码 */
    public static final String CITY_CODE = "city_code";
    /** 创建时间 */
    public static final String CREATETIME = "createTime";
    //自定义“置顶”排序
    public static final String SORTNUMBER="sortNumber";
    //默认排序
    public static final String SORTINDEX="sortindex";





    //相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_CONTACTS =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);


}
