package coldfusion.featurerouter.edition;

/**
 * Builds the ServerEdition for a name FeatureRouter asks for. The developer edition has the
 * enterprise features; its own limits come from the license service.
 */
public class ServerEditionFactory {

	public static final String ENTERPRISE = "enterprise";
	public static final String STANDARD = "standard";
	public static final String DEVELOPER = "developer";

	private ServerEditionFactory() {
	}

	public static ServerEdition createServerEdition(String name) throws Exception {
		if (name == null) {
			throw new IllegalArgumentException("No server edition name given");
		}
		String edition = name.trim().toLowerCase();
		if (edition.equals(ENTERPRISE)) {
			return new EnterpriseServerEdition(ENTERPRISE);
		}
		if (edition.equals(STANDARD)) {
			return new StandardServerEdition(STANDARD);
		}
		if (edition.equals(DEVELOPER)) {
			return new EnterpriseServerEdition(DEVELOPER);
		}
		throw new IllegalArgumentException("Unknown server edition: " + name);
	}
}
