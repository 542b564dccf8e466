/*
 * Stores chat messages in one SQLite file per user and reads them back as ZkLocalMessage rows. The
 * constructor opens a writable database through ZkLocalMessageDBHelper, and every later call
 * shares that handle until closeDB. save flattens a ChatRequestMessage into one tb_message row
 * tagged with a message type and a return code, and update later rewrites that code by msgId. The
 * query methods page through rows in time order.
 */
package com.zk.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zk.ZkRetCode;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.ChatResponseMessage;
import com.zk.net.message.ZkMessageType;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地消息管理, 每个用户一个数据库
 */
public class ZkLocalMessageManager {
    /**
     * Passed to the helper as the schema version.
     */
    private static final int DB_VERSION = 1;

    private ZkLocalMessageDBHelper dbHelper;
    private SQLiteDatabase db;

    public ZkLocalMessageManager(Context context, String userId) {
        // For example, userId "me" gives the file zk_message_me.db.
        dbHelper = new ZkLocalMessageDBHelper(context, "zk_message_" + userId + ".db", null, DB_VERSION);
        // Opened once here and used by every method, so none of them should run after closeDB.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 保存发送的消息 (发送成功前为SEND_MSG_FAILED)
     */
    public boolean saveChatRequestMessage(ChatRequestMessage message) {
        return save(message, ZkMessageType.COMMAND_CHAT_REQ, ZkRetCode.SEND_MSG_FAILED);
    }

    /**
     * 保存收到的消息
     */
    public boolean saveChatResponseMessage(ChatResponseMessage message) {
        // A ChatResponseMessage goes through the same save because it extends ChatRequestMessage.
        return save(message, ZkMessageType.COMMAND_CHAT_RESP, ZkRetCode.RECV_MSG_SECCUSS);
    }

    private boolean save(ChatRequestMessage message, int messageType, int retCode) {
        // Each receiver is followed by a comma, so [a, b] becomes "a,b,"; a null list becomes "".
        StringBuilder toUserList = new StringBuilder();
        if (message.getToUserList() != null) {
            for (String userId : message.getToUserList()) {
                toUserList.append(userId).append(',');
            }
        }
        ContentValues values = new ContentValues();
        values.put("msgId", message.getMsgId());
        values.put("messageType", messageType);
        values.put("sendUserId", message.getSendUserId());
        values.put("toUserList", toUserList.toString());
        values.put("chatContent", message.getChatContent());
        values.put("deviceType", message.getDeviceType());
        // A null group id is stored as an empty string.
        values.put("groupId", message.getGroupId() == null ? "" : message.getGroupId());
        // time is written as its decimal string.
        values.put("time", String.valueOf(message.getTime()));
        values.put("retCode", retCode);
        // insert returns -1 when the row cannot be written, which becomes false.
        return db.insert("tb_message", null, values) != -1;
    }

    /**
     * @return 没有时返回null
     */
    public ZkLocalMessage queryByMsgId(String msgId) {
        // msgId is bound as a parameter; if several rows share it, the first one SQLite returns is
        // used.
        List<ZkLocalMessage> list = read(db.rawQuery("select * from tb_message where msgId=?", new String[]{msgId}));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按时间排序分页查询
     *
     * @param where     查询条件
     * @param pageIndex 页码, 从0开始
     * @param pageSize  每页条数
     */
    public List<ZkLocalMessage> queryWith(String where, int pageIndex, int pageSize) {
        // where goes into the SQL text exactly as given, so the caller writes its own quoting;
        // only limit and offset are bound.
        String sql = "select * from tb_message where " + where + " order by time limit ? offset ?";
        // offset = pageIndex * pageSize, so page 2 with size 2 skips 4 rows and returns rows 5 and
        // 6.
        return read(db.rawQuery(sql, new String[]{String.valueOf(pageSize), String.valueOf(pageIndex * pageSize)}));
    }

    /**
     * Copies every remaining row and closes the cursor even when a row fails to map.
     */
    private List<ZkLocalMessage> read(Cursor cursor) {
        List<ZkLocalMessage> list = new ArrayList<ZkLocalMessage>();
        try {
            while (cursor.moveToNext()) {
                list.add(new ZkLocalMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * @param sql select count(*) 语句
     */
    public int getCount(String sql) {
        // sql runs exactly as given, with no bound arguments.
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // Returns the first column of the first row, or 0 when the query returns no rows.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public boolean update(String msgId, int retCode) {
        ContentValues values = new ContentValues();
        values.put("retCode", retCode);
        // True only if at least one row with that msgId changed, so an unknown msgId gives false.
        return db.update("tb_message", values, "msgId=?", new String[]{msgId}) > 0;
    }

    public boolean deleteAll() {
        // Deletes every row and returns false when the table was already empty.
        return db.delete("tb_message", null, null) > 0;
    }

    public void closeDB() {
        // Closes the helper's database; the db field still points to it afterwards.
        dbHelper.close();
    }
}
