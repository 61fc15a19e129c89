package joa.zipper.editor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 공통으로 사용하는 DB 오퍼레이션
 */
public abstract class BaseDao {
    /**
     * DatabaseOpenHelper 인스턴스 저장
     */
    private DatabaseOpenHelper databaseHelper;
    /**
     * DB에 접근하기 위한 인스턴스 저장
     */
    protected SQLiteDatabase database;
    /**
     * Context 인스턴스 저장
     * */
    private Context context;

    /**
     * BaseDao constructor
     * */
    public BaseDao(Context context) {
        this.context = context;
        databaseHelper = DatabaseOpenHelper.getInstance(context);
        // Every DAO opens the database as soon as it is built. getWritableDatabase can throw
        // SQLiteException.
        openDatabase();
    }

    /**
     * DB 열기
     * */
    private void openDatabase() {
        if (databaseHelper == null) {
            databaseHelper = DatabaseOpenHelper.getInstance(context);
        }
        database = databaseHelper.getWritableDatabase();

    }
}
