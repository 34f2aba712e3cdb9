/*
 * Provides small file helpers: an MD5 hex digest of a byte array, a byte-prefix comparison, file
 * creation and writing from a stream or a buffer, and lookup of the newest welcome picture in
 * app-specific external storage. saveAndXzip chains them together: writeFileFromBuf writes the
 * buffer to a fixed temp name, XZip.UnZipFolder unpacks it into the same directory, and the temp
 * file is then deleted. The instance methods share only the FILESIZE copy-buffer size, and the
 * static helpers keep no state.
 */
package com.syrerel.util;

import android.content.Context;
import android.os.Environment;

import com.syrerel.common.util.AILog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    private static final String TAG = "FileUtils";
    
    /**
     * createFile deletes any existing file first, so each saveAndXzip overwrites a leftover temp
     * zip of this name.
     */
    private static final String TMP_ZIP = "update.zip";
    
    /**
     * Copy buffer of 4096 bytes used by writeFileFromInput.
     */
    private int FILESIZE = 4 * 1024;  
      
    private static void removeFile(String filePath) {  
        File file = new File(filePath);  
          
        if (file.exists()) {  
            file.delete();  
        }  
    }  
      
    /**
     * Joins the parts with a single slash unless the text built so far already ends in one, and
     * the first part is taken as is. For example, ("a", "b") and ("a/", "b") both give "a/b",
     * while ("a/", "/b") gives "a//b" because leading slashes are kept.
     */
    private static String attachPath(String... pathes) {  
        String targetPath = "";  
          
        for (String path : pathes) {  
            if (targetPath.endsWith("/")) {  
                targetPath += path;  
            } else if (targetPath.length() > 0){  
                targetPath += ("/" + path);  
            } else {  
                targetPath = path;  
            }  
        }  
          
        return targetPath;  
    }  
    
    /**
     * Produces 32 lowercase hex characters for the whole buffer, or null if the runtime has no MD5
     * provider.
     */
    public static String getFileMD5String(byte[] buf) {

        String ret = null;
        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buf, 0, buf.length);
            byte[] md5 = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                // Masking to 0..255 stops negative bytes from sign-extending, and the zero pad
                // keeps two digits per byte: 0x0A becomes "0a", not "a".
                int v = md5[i] & 0x000000FF;
                if (v < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(v));
            }
            ret = sb.toString();

        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
          ret = null;
        }

        return ret;
    }
    
    /**
     * Compares only the first min(length) bytes, so {1,2} against {1,2,3} gives true. If either
     * array is empty the loop never runs and the result stays false.
     */
    public static boolean checkMD5(byte [] fmd5, byte [] smd5) {
        
        boolean eq = false;
        int len = (fmd5.length > smd5.length) ? smd5.length : fmd5.length;
        
        for (int i = 0; i < len; i++) {
            eq = (fmd5[i] == smd5[i]);
            if (!eq) {
                break;
            }
        }
        
        return eq;
    }
      
    /**
     * Any existing file at the path is removed first, so the returned file starts empty.
     */
    public File createFile(String filePath) throws IOException {  
        removeFile(filePath);  
          
        File file = new File(filePath);  
        file.createNewFile();  
          
        return file;  
    }  
      
    /**
     * mkdir creates only the last path element, so the parent directories must already exist.
     */
    public File createDir(String path) {  
        File dir = new File(path);  
        dir.mkdir();  
          
        return dir;  
    }  
      
    public boolean isFileExist(String path) {  
        File fileObj = new File (path);  
          
        return fileObj.exists();   
    }  
      
    /**
     * The path is built by plain concatenation, so directory must end with a separator, unlike
     * writeFileFromBuf, which uses attachPath. The input stream is not closed here; the caller
     * owns it. On an exception the file reference, possibly partly written, is still returned.
     */
    public File writeFileFromInput(String directory, String fileName, InputStream inputStream) {  
        File file = null;  
        OutputStream output = null;  
          
        try {  
            createDir(directory);  
              
            file = createFile(directory+fileName);  
            output = new FileOutputStream(file);  
              
            byte[] buffer = new byte [FILESIZE];
            int length = 0;  
            
            // Copying stops when read returns -1 at end of stream, and also on a 0-byte read.
            while ((length = inputStream.read(buffer)) > 0) {  
                output.write(buffer, 0, length);  
            }  
              
            output.flush();  
              
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            try {  
                if (output != null) {
                    output.close();  
                }
            } catch (IOException ex) {  
                ex.printStackTrace();  
            }  
        }  
          
        return file;  
    }  
      
    public File writeFileFromBuf(String directory, String fileName, byte[] buf) {  
        File file = null;  
        OutputStream output = null;  
          
        try {  
            createDir(directory);  
              
            file = createFile(attachPath(directory,fileName));  
            output = new FileOutputStream(file);  
              
            AILog.d(TAG, "file:"+file);
            output.write(buf, 0, buf.length);
            output.flush();  
              
        } catch (Exception e) {  
            e.printStackTrace();  
            // Returning null signals that the write failed, rather than handing back a partial
            // file.
            file = null;
        } finally {  
            try {  
                if (output != null) {
                    output.close();  
                }
            } catch (IOException ex) {  
                ex.printStackTrace();  
            }  
        }  
          
        return file;  
    } 
    
    public void saveAndXzip(String directory, byte[] buf) {
        
        // If the write fails, zip is null, and the resulting NullPointerException is caught below,
        // so nothing is unpacked. If unpacking throws, the delete is skipped and the temp zip
        // stays in the directory.
        File zip = writeFileFromBuf(directory, TMP_ZIP, buf);
        try {
        AILog.d(TAG, "zip file:" + zip.getAbsolutePath());
        XZip.UnZipFolder(zip.getAbsolutePath(), directory);
        zip.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null unless external storage is mounted and the platform gives an app-specific
     * directory; the directory is created if it is missing.
     */
    public static File getExternalDir(Context ctx, String subDir) {
        
        String sdStatus = Environment.getExternalStorageState(); 

        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) { 

            File wdir = ctx.getExternalFilesDir(subDir);
            if (wdir != null) {
                if (!wdir.exists()) {
                    wdir.mkdirs();
                }
                return wdir;
            }
        }
        
        return null;
    }
    
    public static File getWelcomeDir(Context ctx) {
        return getExternalDir(ctx, Environment.DIRECTORY_PICTURES);
    }
    
    private static boolean acceptFile(String filename) {
        // Matches names that end in ten digits, any single character (the dot is unescaped) and
        // then "welcome", so "x1234567890.welcome" also matches. The pattern is recompiled on
        // every call.
        Pattern pat = Pattern.compile("([0-9]{10}.welcome)$");
        Matcher matcher = pat.matcher(filename);
        return matcher.find();
    }
    
    private static class WelcomeFilenameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            return acceptFile(filename);
        }
        
    }
    
    /**
     * Picks the matching file with the latest lastModified time. Ties keep the first one listed,
     * and a file whose time is 0 is never chosen because the comparison is strict. Returns null
     * when the directory is unavailable or nothing matches.
     */
    public static File getWelcomePicture(Context ctx) {
        
        WelcomeFilenameFilter wfilter = new WelcomeFilenameFilter();
        
        long lastModify = 0;
        File retFile = null;
        File wdir = getWelcomeDir(ctx);
        if (wdir == null) {
            return retFile;
        }
        
        for (File file : wdir.listFiles(wfilter)) {
            long time = file.lastModified();
            if (time > lastModify) {
                lastModify = time;
                retFile = file;
            }
        }
        
        return retFile;
        
    }
}
