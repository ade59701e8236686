package cfca.sadk.lib.crypto;

/**
 * One crypto device: its serial number and hardware version.
 */
public class DeviceInfo {

	private final String serialNumber;

	private final String hardwareVersion;

	/**
	 * The hardware version is empty when the device line has no comma.
	 */
	public DeviceInfo(String serialNumber, String hardwareVersion) {
		this.serialNumber = serialNumber;
		this.hardwareVersion = hardwareVersion;
	}

	@Override
	public String toString() {
		return "DeviceInfo[SN=" + serialNumber + ", HW=" + hardwareVersion + "]";
	}
}
