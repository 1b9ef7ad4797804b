/*
 * Counts outstanding work, either per object or keyed by object and message id.
 */
package com.open.sdk;

public interface BusyCounter {
        void acquire(Object obj);

        void acquireForMessage(Object obj, int msgId);

        void release(Object obj);

        void releaseForMessage(Object obj, int msgId);
}
