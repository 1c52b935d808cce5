package coldfusion.runtime;

/**
 * Something that describes itself with a metadata struct: components (NAME, PATH, TYPE,
 * EXTENDS, FUNCTIONS, ...) and functions (NAME, ACCESS, RETURNTYPE, PARAMETERS, ...).
 */
public interface Metadata {

    Object getMetadata();
}
