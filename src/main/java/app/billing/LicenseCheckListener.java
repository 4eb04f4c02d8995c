package app.billing;

/**
 * Receiver of sign-in and licence results; MainActivity.LicenseCallback implements it.
 */
public interface LicenseCheckListener {
}
