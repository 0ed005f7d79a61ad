import javax.microedition.rms.RecordStore;

/**
 * Phone and operator details for the SMS shop. Each value is read the way a MIDP phone gives it:
 * a system property of the phone, else an application property of the MIDlet; a value that
 * neither gives stays null.
 */
public final class GameMain {

    private final RPGMIDlet midlet;

    public GameMain(RPGMIDlet midlet) {
        this.midlet = midlet;
    }

    private String read(String key) {
        String value = System.getProperty(key);
        return value != null ? value : midlet.getAppProperty(key);
    }

    /** The subscriber id and the message centre of SIM slot sim (1 or 2). */
    public final String[] readPair(int sim) {
        String suffix = sim > 1 ? "." + sim : "";
        return new String[]{read("com.nokia.mid.imsi" + suffix), read("wireless.messaging.sms.smsc" + suffix)};
    }

    /** The reply code and address of shop item type, from the MIDlet's "SMS-type-channel" property "code,address". */
    public final String[] readPairAt(int type, int channel) {
        String value = read("SMS-" + type + "-" + channel);
        int comma = value == null ? -1 : value.indexOf(',');
        if (comma < 0) {
            return new String[]{value, null};
        }
        return new String[]{value.substring(0, comma), value.substring(comma + 1)};
    }

    public final String readSerial() {
        return read("com.nokia.mid.imei");
    }

    public final String readModel() {
        return read("microedition.platform");
    }

    public final String readDevice() {
        return read("microedition.profiles");
    }

    public final String readRegion() {
        return read("microedition.locale");
    }

    public final String readBrand() {
        return read("microedition.configuration");
    }

    /** Keeps the details just read in the record store "phone", for the shop stage. */
    public final void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("phone", true);
            byte[] data = (readSerial() + "|" + readModel()).getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 0: the shop sends its full order text; 1: it sends the reply code it was given. */
    public final int readShopStage() {
        String stage = read("Shop-Stage");
        return stage == null ? 0 : Integer.parseInt(stage.trim());
    }
}
