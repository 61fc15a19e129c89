package joa.zipper.editor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * History 테이블에 정보를 입력하거나 얻기 위한 클래스
 */

public class HistoryDao extends BaseDao {
    private static final String TAG = "HistoryDao";

    /**
     * BaseDao 의 생성자를 호출함
     *
     * @param context 컨텍스트 인스턴스
     */
    public HistoryDao(Context context) {
        super(context);
    }

    /**
     * 히스토리 테이블에 파일 정보를 추가하거나 갱신함
     *
     * @param fileName 히스토리에 추가할 파일 이름
     * @param charset 히스토리에 추가할 파일의 charset
     * @param lastUpdateTime 히스토리에 추가할 파일의 마지막 수정 시간
     */
    public void addHistory(String fileName, String charset, long lastUpdateTime) {
        ContentValues values = new ContentValues();
        values.put("file", fileName);
        values.put("charset", charset);
        values.put("lastUpdateTime", lastUpdateTime);

        String[] selectionArgs = {fileName};

        // Updating first and inserting only when no row matched keeps one row per file name, as
        // long as rows are added only through this method.
        long updatedRows = database.update("HistoryTable", values, "file =? ", selectionArgs);

        if (updatedRows == 0) {
            // insertOrThrow throws SQLException instead of returning -1.
            long insertedRow = database.insertOrThrow("HistoryTable", null, values);
            Log.d(TAG, "addHistory() : - insertedRow : " + insertedRow);
        }
    }

    /**
     * 파일이름에 해당하는 히스토리정보를 얻어냄
     *
     * @param fileName 히스토리 정보를 얻기 위한 파일 이름
     * @return - 히스토리레코드 인스턴스
     */
    public HistoryRecord getHistory(String fileName) {
        Log.d(TAG, "getHistory() : - fileName : " + fileName);

        String[] selectionArgs = {fileName};
        // The lookup is by the file column. If several rows match, only the first is read.
        Cursor cursor = database.query("HistoryTable", null,
                "file= ?", selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                try {
                    HistoryRecord record = new HistoryRecord();
                    //레코드의 정보를 읽어낸다.
                    record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    record.setFile(cursor.getString(cursor.getColumnIndexOrThrow("file")));
                    record.setCharset(cursor.getString(cursor.getColumnIndexOrThrow("charset")));
                    record.setJson(cursor.getString(cursor.getColumnIndexOrThrow("json")));
                    record.setLastUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdateTime")));

                    cursor.close();
                    //HistoryRecord 인스턴스를 반환
                    return record;
                } catch (Exception e) {
                    // A missing column throws in getColumnIndexOrThrow, and the method then
                    // returns null after closing the cursor.
                    e.printStackTrace();
                }
            }

            //커서를 닫는다.
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * 히스토리가 100개를 넘으면 가장 오래된 항목부터 삭제한다.
     */
    public void trimHistory() {
        // Not called by the BaseDao constructor, so callers must run it to trim old history.
        String countQuery = String.format("SELECT count(*) FROM %s ", "HistoryTable");
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (count > 100) {
            // Deletes the count minus 100 rows with the oldest lastUpdateTime. Example: 105 rows
            // delete 5 and leave 100.
            String deleteQuery = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s  ORDER BY %s asc limit %d)",
                    "HistoryTable",
                    "_id",
                    "_id",
                    "HistoryTable",
                    "lastUpdateTime",
                    count - 100);
            try {
                database.execSQL(deleteQuery);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }
}
