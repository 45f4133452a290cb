package app.telemetry;

/**
 * Information elements of a Wi-Fi scan result.
 */
public class InfoElements {

    /**
     * One information element: its id, extension id and payload in Base64.
     */
    public static class InfoElement {
        public final int id;
        public final int idExt;
        public final String bytes;

        public InfoElement(int id, int idExt, String bytes) {
            this.id = id;
            this.idExt = idExt;
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            return "{\"id\":" + id + ",\"idExt\":" + idExt + ",\"bytes\":\"" + bytes + "\"}";
        }
    }
}
