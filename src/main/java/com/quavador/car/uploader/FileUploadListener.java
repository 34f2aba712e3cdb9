/*
 * Callbacks an upload run reports to: start, each posted file, each batch's outcome, completion
 * and errors.
 */
package com.quavador.car.uploader;

import java.io.File;

public interface FileUploadListener {
	public void onUploadStart();
	public void onUploading(File file);
	public void onUploadSuccess(File[] file);
	public void onUploadFailed(File[] file);
	public void onUploadCompleted();
	public void onUploadError(String message);
}
