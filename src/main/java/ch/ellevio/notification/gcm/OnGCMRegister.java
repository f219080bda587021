package ch.ellevio.notification.gcm;

/**
 * Told on the UI thread once GCMRegister has a registration id and has sent it to the
 * notification server.
 */
public interface OnGCMRegister
{
	public void OnGCMRegisterIsRegistred(String DeviceRegistID);
}
