package com.open.sdk;

/**
 * Runs the pending downloads once; coreBusy is set on the caller's thread so a second request
 * that arrives meanwhile is not started twice.
 */
final class ServiceWorkerThread extends Thread {
    final ZTService service;

    ServiceWorkerThread(ZTService service) {
        this.service = service;
        // The flag is set here, before start(), so it is already up when the caller returns.
        service.coreBusy = true;
    }

    @Override
    public final void run() {
        try {
            CoreService.processPendingDownloads(service.coreService);
        } finally {
            // finally clears the flag even when processing throws.
            ZTService.clearCoreBusy(service);
        }
    }
}
