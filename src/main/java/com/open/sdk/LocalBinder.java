package com.open.sdk;

/**
 * The binder ZTService hands to the launcher; runComponent runs the pending downloads.
 */
final class LocalBinder extends ComponentStub {
    final ZTService service;

    LocalBinder(ZTService service) {
        this.service = service;
    }

    @Override
    public final void runComponent() {
        // A call that arrives while a worker runs is dropped, not queued.
        if (!service.coreBusy) {
            ZTService.startServiceThread(service);
        }
    }
}
