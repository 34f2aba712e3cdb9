/*
 * Writes a string to a file on a ThreadPoolManager worker, and closes streams without throwing.
 * saveStringToFile returns before the write happens and reports failures only as printed stack
 * traces, so callers cannot tell whether a save succeeded.
 */
package com.syrerel.common.util;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
    public static final String TAG = "FileUtil";
    /**
     * 在后台线程中将字符串保存到指定的文件
     * @param filePath   保存的文件路径
     * @param content  文件中的内容
     * @param isAppend  是否以追加的模式写入
     */
    public static void saveStringToFile(final String filePath, final String content, final boolean isAppend){
        ThreadPoolManager.getInstance().addAsyncTask(new Runnable(){
              @Override
        		public synchronized void run() {
        			// Empty paths and paths beginning with the literal text null/ are skipped with
        			// a warning.
        			if (TextUtils.isEmpty(filePath) || filePath.matches("null\\/.*")) {
        				AILog.w(TAG,"The file to be saved is null!");
        				return;
        			}
        			FileWriter writeFile = null;
        			try {
        				File file = new File(filePath);

        				File parent = file.getParentFile();

        				if(parent != null && !parent.exists()){

        				    // The result of mkdirs is not checked; if it fails, opening the
        				    // FileWriter throws and is caught below.
        				    parent.mkdirs();

        				}
        				writeFile = new FileWriter(file,isAppend);

        				writeFile.write(content);
        			} catch (IOException e) {
        				e.printStackTrace();
        			}finally{
        				if(writeFile != null){
        					try {
        						writeFile.close();
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
        				}
        			}
              }
           });
    }

    /** Closes c if it is not null; a failure to close is only printed. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
