/*
 * Uploads files to one URL in batches, probing the server first and relaying events to a listener
 * that may be null. Each batch goes out as one multipart request through the shared HttpPostFile
 * instance, and cancel, called from another thread, stops the run before the next batch.
 */
package com.quavador.car.uploader;

import java.io.File;

public class FileUploader {
	  static final int DEFAULT_CHUNK_SIZE=100;
	  /**
	   * Volatile so a cancel from another thread is seen by the upload loop; it is reset at the
	   * start of each uploadFiles call.
	   */
	  volatile boolean isCnacel=false;
	  public void uploadFiles(File[] files, final String serverDir,String url,int chunkSize,final FileUploadListener listener){
		  isCnacel = false;
		  if(listener!=null){
			  listener.onUploadStart();
		  }
			if(files==null||files.length<1){
				if(listener!=null){
					listener.onUploadError("invalid files");
				}
				return;
			}
			//如果没有检测到服务器，返回上传失败状态
			if(!HttpPostFile.testConnection(url)){//test connection
				if(listener!=null){
					listener.onUploadError("It seems that the server not response,please check the url is correct or check the Internet is ok!");
				}
				return;
			}
			
			HttpPostFile.getInstance().setListener(new HttpPostFile.PostFileListener() {
				
				@Override
				public void onPosting(File file) {
					if(listener!=null)
						listener.onUploading(file);
				}
				
				@Override
				public void onError(String message) {
					if(listener!=null)
						listener.onUploadError(message);
				}
			});
			//按chunkSize把文件分批上传
            int fileNum=files.length;
			// Ceiling division: 250 files with chunkSize 100 gives 2 + 1 = 3 batches; a chunkSize
			// of 0 throws ArithmeticException here.
			int chunk=(fileNum)/chunkSize+(((fileNum)%chunkSize)==0?0:1);
			
            int count=0;
			for (int i = 0; i < chunk; i++) {
				if(isCnacel)
					break;
				// Only the last batch can be short: in the example above it holds 250 - 200 = 50
				// files.
				int buffSize=((i==(chunk-1))?(fileNum-(i*chunkSize)):chunkSize);
				File[] bufferFiles=new File[buffSize];
				for (int j = 0; j < chunkSize; j++) {
					count=i*chunkSize+j;
					if(count<fileNum)//防止越界
						bufferFiles[j]=files[count];
					else
						break;
				}
				boolean flag=HttpPostFile.getInstance().atomPost(bufferFiles, url,serverDir);
				if(flag){
					if(listener!=null){
						listener.onUploadSuccess(bufferFiles);
					}
				}else{
					if(listener!=null){
						listener.onUploadFailed(bufferFiles);
					}
				}
			}
              if(listener!=null){
                	listener.onUploadCompleted();
              }
		}
	  public void cancel(){
		  isCnacel=true;
	  }

}
