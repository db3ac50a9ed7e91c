/*
 * Holds the service and file path used as the completion callback of the FileDeleteTask started by
 * a merge-and-delete load.
 */
package com.meldetec.acc;

final class FileDeleteCallback implements FileDeleteTask.TaskCallback {
    final AudioCacheService service;
    final String path;
    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }
    @Override
    public void onFinished(boolean ok) {
    }
}
