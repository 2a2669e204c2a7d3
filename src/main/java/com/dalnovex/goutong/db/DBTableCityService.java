package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 同城服务设置表
 */
public interface DBTableCityService extends BaseColumns, GlobalDatabaseURI {
    /** 表格名称 */
    public static final String TABLE_NAME = "cityservices";
   /**服务名称*/
    public static final String NAME = "name";
    /**服务主页*/
    public static final String HOMEPAGE = "homepage";
    /**主页类型*/
    public static final String HOMETYPE = "hometype";
    /**客服号码*/
    public static final String CUSTOMERNUMBER ="customerNumber";
    /**是否开启智能引导*/
    public static final String PROVIDER = "provider";
    /**osPackage*/
    public static final String OSPACKAGE = "osPackage";
    /**城市代码*/
    public static final String CITY_CODE = "city_code";
    /**点击PV*/
    public static final String CLICKPOINTS= "clickPoints";
    /**创建时间*/
    public static final String CREATETIME = "createTime";
    /** 图片URL */
    public static final String IMAGEURL = "imageUrl";
    /**一句话描述*/
    public static final String DESC = "desc";
    //自定义“置顶”排序
    public static final String SORTNUMBER="sortNumber";
    //默认排序
    public static final String SORTINDEX="sortindex";


    //相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_SERVICE =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);


}
