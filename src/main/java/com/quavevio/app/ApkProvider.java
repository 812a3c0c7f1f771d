package com.quavevio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把下载好的安装包交给系统安装器读。
 * 只认 dir() 里的文件,只读,地址是 content://<包名>.apk/<文件名>。
 */
public class ApkProvider extends ContentProvider {

    /**
     * getType reports this type for every URI, whatever file it names.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** 安装包放在应用私有目录下,用到的地方自己建目录。 */
    public static File dir(Context context) {
        return new File(context.getFilesDir(), "apk");
    }

    /**
     * Only the file name goes into the URI and its parent directory is dropped. A file outside
     * dir() therefore gets a URI that fileFor resolves inside dir().
     */
    public static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content")
            .authority(context.getPackageName() + ".apk")
            .appendPath(file.getName())
            .build();
    }

    /** 只取最后一段当文件名,挡住跳出目录。 */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // new File(name).getName() keeps only the last name component, so a segment like a/b.apk
        // resolves to b.apk inside dir(). A segment of .. resolves to a directory, which the
        // isFile check rejects.
        File file = name == null ? null : new File(dir(getContext()), new File(name).getName());
        // A null name, a missing file and a directory all end in FileNotFoundException, and query
        // turns that into a null cursor.
        if (file == null || !file.isFile()) throw new FileNotFoundException("没有这个安装包");
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try { file = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // Only name and size are offered, whatever projection asks for, so a 1000-byte app.apk
        // gives the single row (app.apk, 1000).
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
