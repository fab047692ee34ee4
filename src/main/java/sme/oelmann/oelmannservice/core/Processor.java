package sme.oelmann.oelmannservice.core;

public interface Processor {
    /**
     * Used to receive data from the external device.
     *
     * @param data from external device connected to the standard cable
     */
    public void receiveFromDevice(String data);

    /**
     * Used to send data to the external device.
     */
    public void sendToDevice();

    /**
     * Used to receive data from embedded apps.
     *
     * @param data from apps running on the same device than the service
     */
    public void receiveFromApps(String data);

    /**
     * Used to send data to apps.
     *
     * @param data sent to embedded apps and other apps
     */
    public void sendToApps(String data);

    /**
     * Used to unregister all receivers.
     */
    public void destroy();
}
