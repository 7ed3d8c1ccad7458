/*
 * Exposes one SQLite table of upload records through a content provider whose authority is the
 * app's package name. onCreate must run first: it registers the two URI patterns (the whole videos
 * collection, and a single row by numeric id), sets the static CONTENT_URI and builds the
 * DatabaseHelper that the other methods share. insert stamps the creation time and update stamps
 * the update time. delete goes through query to find the matching ids. Each write notifies the
 * ContentResolver so observers can reload. DatabaseHelper builds the schema from SQL_CREATE_TABLE
 * and rebuilds or alters it according to the stored database version.
 */
package com.yixia.upload.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.yixia.upload.util.Logger;

public class UploaderProvider extends ContentProvider {

    public static final String DATABASE_NAME = "uploads.db";//数据库名称
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade with the stored version when this is
     * higher; every stored version up to 16 ends in a full table rebuild there.
     */
    public static final int DATABASE_VERSION = 17;//数据库版本

    public static Uri CONTENT_URI;

    /**
     * MIME types returned by getType: the dir type for the collection URI and the item type for a
     * single-row URI.
     */
    public static final String CONTENT_TYPE_VIDEOS = "vnd.android.cursor.dir/vnd.yixia.videos";
    public static final String CONTENT_ITEM_TYPE_VIDEO = "vnd.android.cursor.item/vnd.yixia.video";

    /**
     * Codes returned by URI_MATCHER.match; 10 for the videos path and 11 for videos followed by a
     * number.
     */
    private static final int MATCHER_VIDEOS = 10;
    private static final int MATCHER_VIDEO_ID = 11;
    /**
     * Used after insert, update and delete to notify observers of the changed URI.
     */
    private ContentResolver mResolver;


    /**
     * Zero matches the DEFAULT 0 that the create statement gives both status columns, so a row
     * inserted without them starts in this temporary state.
     */
    public static final int UPLOAD_STATUS_TEMP = 0;//临时状态
    public static final int UPLOAD_TARGET_STATUS_TEMP = 0;//临时状态
    public static final int UPLOAD_TARGET_STATUS_PUBLIC=2;//视频公开类型
    public static final int UPLOAD_TARGET_STATUS_PRIVATE=-1;//视频私有类型
    public static final int UPLOAD_TARGET_STATUS_FANS=1;//视频粉丝可见类型
    public static final int UPLOAD_TARGET_STATUS_REMOVE=3;//删除状态


    /**
     * Declared INTEGER PRIMARY KEY, so SQLite assigns it on insert; insert appends that value to
     * CONTENT_URI, and delete and the single-row URI match rows by it.
     */
    public static final String COL_ID = "_id";

    /** 文件路径 */
    public static final String COL_DATA = "_data";

    /** 视频标题 */
    public static final String COL_TITLE = "title";

    /** 创建时间 */
    public static final String COL_CREATED_TIME = "created_time";

    /** 更新时间 */
    public static final String COL_UPDATED_TIME = "updated_time";

    /** 进度 */
    public static final String COL_PERCENT = "percent";

    /** 速度 */
    public static final String COL_UPLOAD_RATE = "upload_rate";

    public static final String COL_KEY = "key";

    /** 视频状态 init, doing, pause, done*/
    public static final String COL_STATUS = "status";

    /** 视频大小 */
    public static final String COL_SIZE = "size";

    /** 视频时长 */
    public static final String COL_DURATION = "duration";

    /** uploadId 上传id*/
    public static final String COL_UPLOAD_ID = "upload_id";

    /** uploadnumber 上传number*/
    public static final String COL_UPLOAD_NUMBER = "upload_number";

    /***  视频上传成功返回scid **/
    public static final String COL_UPLOAD_SCID = "upload_scid";

    public static final String COL_UPLOAD_SERVER = "upload_server";

    public static final String COL_THUMB = "thumb";

    /** 要上传视频的图片地址 */
    public static final String COL_UPLOAD_THUMB = "upload_thumb";

    /**
     * The image and media key and token columns are created TEXT by the create statement and are
     * also added by the oldVersion <= 15 upgrade step.
     */
    public static final String COL_IMAGE_KEY = "imagekey";

    public static final String COL_MEDIA_KEY = "mediakey";

    public static final String COL_IMAGE_TOKEN = "imagetoken";

    public static final String COL_MEDIA_TOKEN = "mediatoken";

    /** 上传 token */
    public static final String COL_UPLOAD_ACCESS_TOKEN = "access_token";

    /** 上传扩展字段 1 data1.data2.data3...*/
    public static final String COL_UPLOAD_EXT1 = "upload_ext1";

    /** 上传扩展字段 2*/
    public static final String COL_UPLOAD_EXT2 = "upload_ext2";

    /** 上传扩展字段 3  发送新浪微博内容*/
    public static final String COL_UPLOAD_SEND_WEIBO_CONTENT = "upload_send_weibo_content";
    /** 上传扩展字段 4  标志是否发送新浪微博*/
    public static final String COL_UPLOAD_SEND_WEIBO_SINA = "upload_send_weibo_sina";
    /** 上传扩展字段 5  标志是否发送腾讯微博*/
    public static final String COL_UPLOAD_SEND_WEIBO_TENCENT = "upload_send_weibo_tencent";
    /** 上传扩展字段 6  标志是否发送人人微博*/
    public static final String COL_UPLOAD_SEND_WEIBO_RENREN = "upload_send_weibo_renren";

    /** 上传完成后是否显示分享dialog*/
    public static final String COL_UPLOAD_COMPLATE_SHOW_DIALOG="upload_complate_show_dialog";

    /** 上传错误显示dialog*/
    public static final String COL_UPLOAD_FAILD_SHOW_DIALOG="upload_faild_show_dialog";

    /** 每一份upload大小*/
    public static final String COL_UPLOAD_PART_SIZE="upload_part_size";

    /** 用户最初空间大小*/
    public static final String COL_UPLOAD_BASE_STORAGE="upload_base_storage";
    
    /** 是否是最初上传的第一条*/
    public static final String COL_UPLOAD_FIRST="upload_first";
    
    /** 存储此视频所属话题id*/
    public static final String COL_UPLOAD_THEMEID="upload_themeId";
    
    /** 存储此视频所属话题标题*/
    public static final String COL_UPLOAD_THEMETITLE="upload_theme_title";

    /** 存储此视频所属话题描述*/
    public static final String COL_UPLOAD_THEME_TOPIC="upload_theme_topic";
    /**
     * Media type is INTEGER DEFAULT 0; the video and image upload status columns are also INTEGER
     * DEFAULT 0 and are added by the oldVersion <= 14 upgrade step.
     */
    public static final String COL_UPLOAD_MEDIA_TYPE = "upload_media_type";
    public static final String COL_IMAGE_UPLOAD_STATUS = "image_upload_status";
    public static final String COL_VIDEO_UPLOAD_STATUS = "video_upload_status";
    /** db状态*/
    public static final String COL_UPLOAD_STATUS = "col_upload_status";
    /** 要上传视频的目标状态*/
    public static final String COL_UPLOAD_TARGET_STATUS = "col_upload_target_status";

    /** 视频的id */
    public static final String COL_UPLOAD_SUID = "col_upload_suid";

    /** 地理位置 */
    public static final String COL_UPLOAD_LOCATION = "upload_location";
    /** 地理位置 文字描述 */
    public static final String COL_UPLOAD_LOCATION_TEXT = "upload_location_text";
    public static final String COL_UPLOAD_REALLY = "upload_really";
    /** 要上传视频所属标签 */
    public static final String COL_UPLOAD_THEME = "upload_theme";

    public static final String COL_UPLOAD_TOPIC = "upload_topic";

    /**
     * Used both as the table name and as the URI path segment registered in onCreate, so renaming
     * it changes both the schema and the URIs.
     */
    public static final String TABLE_VIDEOS = "videos";

    /**
     * Each %s after the first is filled by the matching column in the argument list below, and
     * type specifiers pair with arguments by position, so inserting a column means adding it at
     * the same position in both lists. For example, the eighth column, status, gets DEFAULT
     * STATUS_INIT, which is 4. STATUS_INIT is a compile-time constant, so it can be used here
     * although it is declared further down.
     */
    public static final String SQL_CREATE_TABLE  = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s INTEGER PRIMARY KEY, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s INTEGER, " +
                    "%s INTEGER, " +
                    "%s INTEGER, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT " + UploaderProvider.STATUS_INIT + ", " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0," +
                    "%s TEXT," +
                    "%s TEXT," +
                    "%s TEXT, " +
                    "%s INTEGER DEFAULT 0, " +
                    "%s INTEGER DEFAULT 0 , " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT" +
                    ");",
            TABLE_VIDEOS,
            COL_ID,
            COL_DATA,
            COL_TITLE,
            COL_CREATED_TIME,
            COL_UPDATED_TIME,
            COL_PERCENT,
            COL_UPLOAD_RATE,
            COL_STATUS,
            COL_SIZE,
            COL_DURATION,
            COL_UPLOAD_ID,
            COL_UPLOAD_NUMBER,
            COL_UPLOAD_SCID,
            COL_UPLOAD_SERVER,
            COL_THUMB,
            COL_KEY,
            COL_UPLOAD_ACCESS_TOKEN,
            COL_UPLOAD_EXT1,
            COL_UPLOAD_EXT2,
            COL_UPLOAD_SEND_WEIBO_CONTENT,
            COL_UPLOAD_SEND_WEIBO_SINA,
            COL_UPLOAD_SEND_WEIBO_TENCENT,
            COL_UPLOAD_SEND_WEIBO_RENREN,
            COL_UPLOAD_STATUS,
            COL_UPLOAD_LOCATION,
            COL_UPLOAD_LOCATION_TEXT,
            COL_UPLOAD_SUID,
            COL_UPLOAD_TARGET_STATUS,
            COL_UPLOAD_THEME,
            COL_UPLOAD_MEDIA_TYPE,
            COL_UPLOAD_THUMB,
            COL_UPLOAD_TOPIC,
            COL_UPLOAD_COMPLATE_SHOW_DIALOG,
            COL_UPLOAD_REALLY,
            COL_UPLOAD_FAILD_SHOW_DIALOG,
            COL_UPLOAD_PART_SIZE,
            COL_UPLOAD_BASE_STORAGE,
            COL_UPLOAD_FIRST,
            COL_UPLOAD_THEMEID,
            COL_UPLOAD_THEMETITLE,
            COL_UPLOAD_THEME_TOPIC,
            COL_VIDEO_UPLOAD_STATUS,
            COL_IMAGE_UPLOAD_STATUS,
            COL_IMAGE_KEY,
            COL_MEDIA_KEY,
            COL_IMAGE_TOKEN,
            COL_MEDIA_TOKEN
    );

    /**
     * Index on the file path column. It has no IF NOT EXISTS, which works in dropTableAndCreate
     * because dropping the table also drops its indexes.
     */
    public static final String SQL_ADD_INDEX = "CREATE INDEX " + "index_videos_data" + " ON " + "videos" + "(" + UploaderProvider.COL_DATA + ");";
    /**
     * Static and empty until onCreate adds the two patterns; a URI that matches neither returns
     * NO_MATCH and falls to the default branch, which throws.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Shared by every CRUD method; it is built in onCreate, so no method can run before that.
     */
    private DatabaseHelper mDB;

    /**
     * Values for COL_STATUS; new rows default to STATUS_INIT through the create statement.
     */
    public static final int STATUS_DONE = 0;
    public static final int STATUS_ING = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_INIT = 4;

    /**
     * Opens uploads.db at DATABASE_VERSION and owns schema creation and migration for the videos
     * table.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, UploaderProvider.DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * The order is required: the table must exist before its index is created, and the drop
         * clears any old index so the plain CREATE INDEX does not collide with it.
         */
        public void dropTableAndCreate(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOS);
            db.execSQL(SQL_CREATE_TABLE);
            db.execSQL(SQL_ADD_INDEX);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log("yixia", "db.onCreate");
            dropTableAndCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Logger.log("yixia", "onUpgrade.oldVersion..."+oldVersion);
        	Logger.log("yixia", "onUpgrade.newVersion..."+newVersion);
        	if(oldVersion<=10){
				try {
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" INTEGER DEFAULT 0",TABLE_VIDEOS,COL_UPLOAD_PART_SIZE));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_BASE_STORAGE));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" INTEGER DEFAULT 0",TABLE_VIDEOS,COL_UPLOAD_FIRST));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEMEID));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEMETITLE));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEME_TOPIC));
				} catch (Exception e) {
				}
			}
			if(oldVersion<=11){
				// If the <= 10 block already added upload_first, this first ALTER throws a
				// duplicate-column error, and the catch skips the rest of this block; the same
				// pattern repeats in the blocks that follow.
				try {
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" INTEGER DEFAULT 0",TABLE_VIDEOS,COL_UPLOAD_FIRST));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEMEID));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEMETITLE));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEME_TOPIC));
				} catch (Exception e) {
				}
			}
			if(oldVersion<=12){
				try {
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEMEID));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEMETITLE));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEME_TOPIC));
				} catch (Exception e) {
				}
			}
			if(oldVersion<=13){
				try {
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_UPLOAD_THEME_TOPIC));
				} catch (Exception e) {
				}
			}

			if(oldVersion <= 14){
				try {
					Logger.log("yixia", "onUpgrade...oldVersion == 14  新增图片上传状态");
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" INTEGER DEFAULT 0",TABLE_VIDEOS,COL_VIDEO_UPLOAD_STATUS));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" INTEGER DEFAULT 0",TABLE_VIDEOS,COL_IMAGE_UPLOAD_STATUS));
				} catch (Exception e) {
				}
			}
			if(oldVersion <=15){
				try {
					Logger.log("yixia", "onUpgrade...oldVersion == 15  新增视频图片key token");

					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_IMAGE_KEY));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_MEDIA_KEY));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_IMAGE_TOKEN));
					db.execSQL(String.format("ALTER TABLE '%s' ADD \"%s\" TEXT",TABLE_VIDEOS,COL_MEDIA_TOKEN));
				} catch (Exception e) {
				}
			}

			// Every stored version from 1 to 16 reaches this step, so the table is dropped and
			// recreated from SQL_CREATE_TABLE and all existing upload rows are discarded, after
			// the column additions above have run.
			if(oldVersion <=16){
				Logger.log("yixia", "onUpgrade...oldVersion == 16  5.3.3db升级有问题");
				try {
					dropTableAndCreate(db);
				} catch (Exception e) {
				}
			}
            // Here the rebuild runs outside a try block, so an error during it propagates out of
            // onUpgrade instead of being ignored.
            if(oldVersion < 10){
                dropTableAndCreate(db);
            }

        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        Cursor c = null;

        try {
            c = query(uri, new String[]{COL_ID, COL_DATA}, selection, selectionArgs,null);

            if (c.moveToFirst()) {

                SQLiteDatabase db = mDB.getWritableDatabase();

                do {
                    db.beginTransaction();
                    try {
                        // Column 0 is COL_ID because it comes first in the projection above, and
                        // deleting by that id removes exactly the row the cursor points at.
                        db.delete(TABLE_VIDEOS, COL_ID + "=" + c.getLong(0), null);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } while (c.moveToNext());
            }

            mResolver.notifyChange(uri, null);

            // Returns the number of rows the query matched, which equals the rows deleted when
            // every single-row delete succeeds.
            return c.getCount();
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public String getType(Uri uri) {
    	String type=null;
        switch (URI_MATCHER.match(uri)){
            case MATCHER_VIDEOS:
            	 type= CONTENT_TYPE_VIDEOS;
            	 break;
            case MATCHER_VIDEO_ID:
            	 type= CONTENT_ITEM_TYPE_VIDEO;
            	 break;
           default:
                throw new IllegalArgumentException("Unknown URI " + uri);        	 
        }
        return type;
    }

    @Override
    public Uri insert(Uri u, ContentValues values) {
        Uri retUri = null;

        SQLiteDatabase db = mDB.getWritableDatabase();
        values.put(COL_CREATED_TIME, System.currentTimeMillis());
        long id = 0;
        switch (URI_MATCHER.match(u)) {
            case MATCHER_VIDEOS:
                id = db.insert(TABLE_VIDEOS, COL_TITLE, values);
                if (id <= 0) {
                    throw new SQLException("Failed to insert row into " + u);
                }
                retUri = ContentUris.withAppendedId(CONTENT_URI, id);
                mResolver.notifyChange(retUri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + u);
        }
        return retUri;
    }

    @Override
    public boolean onCreate() {
    	Logger.log("yixia", "onCreate...");
        String authority = getContext().getPackageName();
        URI_MATCHER.addURI(authority, UploaderProvider.TABLE_VIDEOS, MATCHER_VIDEOS);
        URI_MATCHER.addURI(authority, UploaderProvider.TABLE_VIDEOS + "/#", MATCHER_VIDEO_ID);
        CONTENT_URI = Uri.parse("content://" + authority + "/" + UploaderProvider.TABLE_VIDEOS);
        mResolver = getContext().getContentResolver();
        mDB = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case MATCHER_VIDEOS:
                qb.setTables(TABLE_VIDEOS);
                break;
            case MATCHER_VIDEO_ID:
            	qb.setTables(TABLE_VIDEOS);
                // Segment 0 is videos and segment 1 is the number the # pattern matched, which is
                // digits only, so the appended clause is a plain numeric comparison such as _id=7.
                qb.appendWhere(COL_ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDB.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, final String selection, final String[] selectionArgs) {
        int count = 0;
        try{
            SQLiteDatabase db = mDB.getWritableDatabase();
            values.put(COL_UPDATED_TIME, System.currentTimeMillis());
            switch (URI_MATCHER.match(uri)) {
                case MATCHER_VIDEOS:
                    count = db.update(TABLE_VIDEOS, values, selection, selectionArgs);
                    break;
                case MATCHER_VIDEO_ID:
                    count = db.update(TABLE_VIDEOS, values, COL_ID + "=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")), selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            mResolver.notifyChange(uri, null);
        }catch (SQLiteDiskIOException e){
            Logger.error("UploaderProvider","update",e);
        }

        return count;
    }
}
