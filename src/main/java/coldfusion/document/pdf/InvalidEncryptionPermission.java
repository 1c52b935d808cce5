package coldfusion.document.pdf;

/**
 * Permissions that the chosen encryption strength cannot hold (40-bit encryption knows only
 * printing, modifying, copying and annotating).
 */
public class InvalidEncryptionPermission extends Exception
{
	public InvalidEncryptionPermission()
	{
		super("The permissions are not allowed with 40-bit encryption");
	}
}
