package app.upload;

import com.transsion.core.CoreUtil;

import java.io.File;

public class CachePaths {

    /** The upload folder under the app's files folder, made when missing. */
    public static String getUploadDir() {
        File dir = new File(CoreUtil.getContext().getFilesDir(), "upload");
        // The result is ignored: the path comes back even when creation fails.
        dir.mkdirs();
        return dir.getPath();
    }
}
