// Stands in for the BeeCloud payment SDK's cn.beecloud.async.BCCallback (no registry serves it).
package cn.beecloud.async;

/** Receives the answer to a payment request, on a worker thread. */
public interface BCCallback {

    void done(BCResult result);
}
