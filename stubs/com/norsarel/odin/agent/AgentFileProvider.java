// Stand-in for the Odin agent app's file provider (package com.norsarel.odin.agent on the
// device): serves the files of the packages' configuration, read-only, as
// content://com.norsarel.odin.agent.files/files/SHA256 (see AgentApiService.putConfigFile).
package com.norsarel.odin.agent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class AgentFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.norsarel.odin.agent.files";

    static File file(Context ctx, String hash) {
        return new File(new File(ctx.getFilesDir(), "odin_agent_files"), hash);
    }

    static Uri uri(String hash) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("files").appendPath(hash).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only: " + uri);
        if (path.size() != 2 || !"files".equals(path.get(0)) || !path.get(1).matches("[0-9a-f]{64}")) {
            throw new FileNotFoundException("no such file: " + uri);
        }
        File f = file(getContext(), path.get(1));
        if (!f.isFile()) throw new FileNotFoundException("no such file: " + uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
