/*
 * Carries the service and file path for an asynchronous delete started by AudioCacheService;
 * onDeleteResult receives the outcome without acting on it.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

final class DeletedFileCallback
        implements FileDeleteTask.DeleteCallback
{
    final AudioCacheService service;
    final String path;

    DeletedFileCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean result)
    {
    }
}
