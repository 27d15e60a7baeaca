/*
 * Gives the app a persistent random identifier: id() locates a file, creates it with "kiwi-" plus
 * a random UUID if it is absent, reads it back and caches the text in a static field for the rest
 * of the process. The file lives under Utility.getRootDir() when WRITE_EXTERNAL_STORAGE is
 * granted, otherwise in the app's private files directory, so the permission state decides which
 * copy is read.
 */
package com.draviria.publish;

import android.content.Context;
import android.content.pm.PackageManager;

import com.draviria.publish.events.EventManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class KiwiIdentifier {
    private static final String IDENTIFIER = "IDENTIFIER";
    // id memory cache
    private static String sID = null;

    /**
     * Synchronized on the class so two first calls cannot both create and write the file. If
     * writing or reading throws, the exception is logged and "unknown" is cached, so later calls
     * return it without trying the file again.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File identifier = getIdentifierFile(context);
            try {
                if (!identifier.exists())
                    writeIdentifierFile(identifier);
                sID = readIdentifierFile(identifier);
            }catch(Exception e){
                if(Config.DEBUG)
                    e.printStackTrace();
                EventManager.logExceptionEvent(e, false, 0);
            }
        }

        if(sID == null)
            sID = "unknown";

        return sID;
    }

    public static File getIdentifierFile(Context context){
        File identifier;
        if(checkWriteExternalPermission(context)) {
            File dirPath = Utility.getRootDir();
            identifier = new File(dirPath, IDENTIFIER);
        }
        else
            identifier = new File(context.getFilesDir(), IDENTIFIER);

        return identifier;
    }

    private static boolean checkWriteExternalPermission(Context context){
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private static String readIdentifierFile(File idfr) throws IOException {
        RandomAccessFile f = new RandomAccessFile(idfr, "r");
        // The whole file goes into one buffer sized from its length, and new String(bytes) decodes
        // it with the platform default charset.
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeIdentifierFile(File id) throws IOException {
        FileOutputStream out = new FileOutputStream(id);
        String identifier = "kiwi-" + UUID.randomUUID().toString();
        out.write(identifier.getBytes());
        out.close();
    }



}
