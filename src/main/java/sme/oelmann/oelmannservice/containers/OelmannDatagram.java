/*
 * Holder for one message: version, timestamp text, numeric source, destination and coordinates
 * text, plus a Type and a Message; the shown code sets the private fields only through
 * constructors.
 */
package sme.oelmann.oelmannservice.containers;

public class OelmannDatagram {

    private int version;
    private String dateTime;
    private int source;
    private String destination;
    private String coordinates;
    private Type type;
    private Message message;

    public OelmannDatagram(int version, String dateTime, int src, String dest, String coords, Type type, Message message) {

        this.version = version;
        this.dateTime = dateTime;
        this.source = src;
        this.destination = dest;
        this.coordinates = coords;
        this.type = type;
        this.message = message;
    }

    /**
     * Groups a signal string, an extension string and an optional Info.
     */
    public static class Type {
        private String signal;
        private String extension;
        private Type.Info info;

        public Type(String s, String e, Type.Info i) {
            this.signal = s;
            this.extension = e;
            this.info = i;
        }

        /**
         * Every constructor sets the alarm type; each fills one combination of the other fields
         * and leaves the rest at 0 or null, so a reader must know which constructor built the
         * object.
         */
        public static class Info {

            private String alarmtype;
            private int FKT;
            private int DAU_ID, Steuerung, DAU_Block;
            private String[] hexData;

            public Info(String alarmtype) {
                this.alarmtype = alarmtype;
            }

            public Info(String alarmtype, int FKT, int DAU_ID, int Steuerung, int DAU_Block) {
                this.alarmtype = alarmtype;
                this.FKT = FKT;
                this.DAU_ID = DAU_ID;
                this.Steuerung = Steuerung;
                this.DAU_Block = DAU_Block;
            }

            public Info(String alarmtype, String[] hexData) {
                this.alarmtype = alarmtype;
                this.hexData = hexData;
            }
        }
    }

    /**
     * Wraps the message text.
     */
    public static class Message {
        private String content;

        public Message(String content) {
            this.content = content;
        }
    }
}
