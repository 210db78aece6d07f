/*
 * Adapts FileDeleteTask's result to the service's deleteListener, reporting the one path this
 * instance was built with.
 */
package com.valrelio.roro;

/**
 * Delete callback that mergeCache passes to FileDeleteTask; it keeps the service and the merged
 * file's path.
 */
final class MergedFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    /**
     * Both fields are fixed at construction, so one instance reports for one file only.
     */
    final AudioCacheService service;
    final String path;

    MergedFileDeleteCallback(final AudioCacheService service, final String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(final boolean success) {
        // Reports like the service's own delete callback, with the path as the key.
        service.deleteListener.onDeleted(path, path, success);
    }
}
