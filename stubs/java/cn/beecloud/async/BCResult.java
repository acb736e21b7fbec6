// Stands in for the BeeCloud payment SDK's cn.beecloud.async.BCResult (no registry serves it).
package cn.beecloud.async;

/** The answer to a BeeCloud request; a payment's answer is a BCPayResult. */
public interface BCResult {
}
