/*
 * Replaces parts of Robolectric's DownloadManager, its Request and Environment so downloads behave
 * as the overview above says. The three shadows are registered together in a test's Config: the
 * request's public folder comes from the Environment shadow, and the manager's answers come from
 * what the test has set on the stored request. A test therefore writes the file, sets the
 * request's MIME type and status, and only then broadcasts completion.
 */
package dr.android.ez.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test shadow: DownloadManager as a legacy-storage device (targetSdkVersion 23) has it, where
 * Robolectric's is stricter. A public folder is a folder of external storage, whatever its name,
 * and a request's is made; the downloaded file's MIME type is its request's (a test sets the one
 * the server sent); its URI is the file:// URI of the request's destination once it has succeeded.
 */
@Implements(DownloadManager.class)
public class LegacyDownloadManager extends ShadowDownloadManager {

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        return request == null ? null : String.valueOf(shadowOf(request).getMimeType());
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null || shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
            return null;
        }
        return shadowOf(request).getDestination();
    }

    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowRequest {
        /**
         * The real Request being shadowed, returned so that calls can be chained as on the real
         * class.
         */
        @RealObject
        DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    @Implements(Environment.class)
    public static class LegacyEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }
}
