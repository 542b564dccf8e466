/*
 * Local SQLite store for offline chat messages: one tb_message table keyed by message id, holding
 * sender, recipients, content, device type, group, time and a retCode. The caller supplies the
 * database name, cursor factory and version.
 */
package com.zk.android.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 离线消息数据库
 */
public class ZkLocalMessageDBHelper extends SQLiteOpenHelper {
    public ZkLocalMessageDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // onCreate runs only when the database file is first created, which is after construction,
        // so createTableSql is already set. Because msgId is the primary key, a second row with
        // the same id is rejected.
        sqLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * @param msgId       消息ID
     * @param messageType 消息类型
     * @param sendUserId  SendUserId
     * @param toUserList  转发用户列表,多个用','分隔
     * @param chatContent 消息内容
     * @param deviceType  设备类型
     * @param groupId     组ID
     * @param time        消息时间毫秒
     */
    public String createTableSql = "create table if not exists tb_message("
            + "msgId varchar(38) primary key,"  //消息ID
            + "messageType int,"            //消息类型
            + "sendUserId varchar(20),"     //SendUserId
            + "toUserList text ,"           //转发用户列表,多个用','分隔
            + "chatContent text ,"          //消息内容
            + "deviceType varchar(10),"      //设备类型
            + "groupId varchar(20) ,"        //组ID
            + "time char(20),"              //消息时间毫秒
            + "retCode int);";                //retCode
}
