/*
 * Implements Processor with empty bodies, so every call, destroy included, returns immediately.
 */
package sme.oelmann.oelmannservice.core;

public class BeaconProcessor implements Processor {
    @Override
    public void receiveFromDevice(String buffer) {

    }

    @Override
    public void receiveFromApps(String buffer) {

    }

    @Override
    public void sendToDevice() {

    }

    @Override
    public void sendToApps(String buffer) {

    }

    @Override
    public void destroy() {

    }
}
