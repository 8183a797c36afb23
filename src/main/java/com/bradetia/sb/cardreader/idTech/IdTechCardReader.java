/*
 * Base class for reader wrappers that gives subclasses a shared swipe timeout and copies a raw XML
 * resource into private app storage so a reader library can load it by path.
 */
package com.bradetia.sb.cardreader.idTech;

import android.content.Context;

import com.bradetia.sb.cardreader.CardReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class IdTechCardReader extends CardReader {

    // -- cancel swipe in case nothing happened in this time
    protected final int CARD_SWIPER_TIMEOUT_SECONDS = 120; // 2 minutes

    public IdTechCardReader(Context context) {
        super(context);
    }

    protected String getConfigPath(int xmlResourceId, String configFileName) {
        String fileNameWithPath = null;

        try {
            InputStream in = getContext().getResources().openRawResource(xmlResourceId);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

            // Deleting first and writing with mode 0 (Context.MODE_PRIVATE) replaces any earlier
            // copy; any exception skips the rest and the method returns null.
            getContext().deleteFile(configFileName);
            FileOutputStream fou = getContext().openFileOutput(configFileName, 0);
            fou.write(buffer);
            fou.close();

            File file = getContext().getFilesDir();
            // Parent plus name rebuilds the files directory path, and the file name is appended to
            // it.
            String FilePath = file.getParent() + File.separator + file.getName();
            fileNameWithPath = FilePath + File.separator + configFileName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileNameWithPath;
    }

}
