/*
 * Stand-in for the TV's own platform API (android.innoapi.InnoControlApi), which can't be had outside the device.
 * It hands a package to Android's own installer.
 */
package android.innoapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class InnoControlApi {

    private final Context mContext;

    public InnoControlApi(Context context) {
        mContext = context;
    }

    public void installApplication(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
